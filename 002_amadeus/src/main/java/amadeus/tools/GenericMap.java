/*
 * Declares a Map type that adds no members of its own.
 */
package amadeus.tools;

import java.util.Map;

public interface GenericMap<K, V> extends Map<K, V> {}
