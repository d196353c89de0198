package amadeus.common;

/**
 * The basic Interface every Business Service has to implement.
 *
 */
public interface BusinessService {

}
