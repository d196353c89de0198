/*
 * Declares lookup, creation and deletion of news entries within an application context.
 */
package amadeus.news;

import amadeus.common.ApplicationContext;
import amadeus.common.BusinessService;

import org.hibernate.criterion.Criterion;

public interface NewsManager extends BusinessService {

    /**
     * Takes Hibernate criteria and a count argument.
     */
    News[] find(ApplicationContext ctx, Criterion[] crObject, int lastEntries);

    News findId(ApplicationContext ctx, int newsId);

    boolean insert(ApplicationContext ctx, String language, String text);

    boolean delete(ApplicationContext ctx, int newsId);
}
