/*
 * Maps each key to a small insertion-ordered map of named values. One key can then carry two
 * values, readable by name or by 1-based position.
 */
package amadeus.tools;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class GenericMapImpl<K, V1, V2> extends HashMap<K, Map<String, Object>> {
    

    /** Needed for serialization */
    private static final long serialVersionUID = 1L;
        
    
    public GenericMapImpl() {
        super();
    }
    
    public GenericMapImpl(K key, V1 value1, V2 value2) {
            
    }
    
    @SuppressWarnings("unchecked")
    public Object get(K key, int number) {
        // An unknown key gives null before the position is checked.
        if (!containsKey(key)) return null;
        
        if (number == 0) 
            throw new IndexOutOfBoundsException("Index must be greaten then 0");
        
        Map<String, Object> values = get(key);
        Collection<Object> va = values.values();
        // Positions are 1-based, and any position past the stored count gives null; e.g. a key
        // stored with two values answers position 3 with null.
        if (va.size() < number) return null;            
        // Order follows the stored map's iteration; maps built by the put methods keep insertion order.
        Object[] ret = va.toArray(new Object[va.size()]);
        return ret[number-1];
    }

    @SuppressWarnings("unchecked")
    public Object get(K key, String name) {
        if (!containsKey(key)) return null;
        
        Map<String, Object> values = get(key);        
        return values.get(name);
    }
   
    /**
     * The values are stored under the names V1 and V2, so get(key, "V1") reads the first one.
     */
    public void put(K key, V1 value1, V2 value2) {
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        values.put("V1", value1);
        values.put("V2", value2);
        put(key, values);
    }
        
    /**
     * If both names are equal, the second value replaces the first and only one entry remains. A
     * later put for the same key replaces the whole value map.
     */
    public void put(K key, V1 value1, String name1, V2 value2, String name2) {
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        values.put(name1, value1);
        values.put(name2, value2);
        put(key, values);
    }
        
}
