/*
 * Supplies one shared ClassProvider whose getAnnotatedClasses() always returns an empty,
 * fixed-size list wrapped around a zero-length array.
 */
package amadeus.persistency;

import java.util.Arrays;
import java.util.List;

public final class ShmClassProvider extends AbstractClassProvider {

	private static ClassProvider instance = new ShmClassProvider();
	
	private ShmClassProvider() { }
	
	public static ClassProvider getInstance() { return instance; }
	
	@Override
	public List<Class> getAnnotatedClasses() {
		return Arrays.asList(new Class[0]);
	}

}
