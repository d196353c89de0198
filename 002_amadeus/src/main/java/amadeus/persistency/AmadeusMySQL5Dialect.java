/*
 * Subclasses Hibernate's MySQL5Dialect without adding or overriding anything.
 */
package amadeus.persistency;

import org.hibernate.dialect.MySQL5Dialect;

public class AmadeusMySQL5Dialect extends MySQL5Dialect {
	
}
