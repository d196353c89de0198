/*
 * Local interface for a web session; it declares no methods.
 */
package amadeus.biz.session;

public interface WebSessionLocal
{
}
