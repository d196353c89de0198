package amadeus.news.impl;

import amadeus.common.ApplicationContext;
import amadeus.news.News;
import amadeus.news.NewsManager;

import org.hibernate.criterion.Criterion;

/**
 * Implements news access as an eagerly created singleton backed by the context's Hibernate
 * session. findId queries by id and insert saves a new entity. delete loads a reference and
 * removes it. find does not query at all.
 */
public final class NewsManagerImpl implements NewsManager {

    private static NewsManagerImpl instance = new NewsManagerImpl();

    public static NewsManager getInstance() {
        return instance;
    }

    private NewsManagerImpl() {

    }

    @Override
    public News[] find(ApplicationContext appctx, Criterion[] crObject, int lastEntries) {

        // A null or empty criteria array gives null, and any other array gives an empty result.
        if (crObject == null || crObject.length == 0) {
            return null;
        } else return new News[0];
    }

    @Override
    public News findId(ApplicationContext appctx, int newsId) {
        // Returns null when no entry has that id.
        return (News) appctx.getPersistencySession().createQuery("from News where id = :id").setParameter("id", newsId).uniqueResult();
    }

    @Override
    public boolean insert(ApplicationContext appctx, String language, String text) {
        NewsImpl entity = new NewsImpl();
        entity.setLanguage(language);
        entity.setText(text);

        appctx.getPersistencySession().save(entity);

        // Reports true once save returns. Failures surface only as exceptions from the session.
        return true;
    }

    @Override
    public boolean delete(ApplicationContext appctx, int newsId) {

        // load may return an uninitialized proxy, so a missing id surfaces when the entity is
        // accessed or removed, not here.
        NewsImpl news = (NewsImpl) appctx.getPersistencySession().load(NewsImpl.class, newsId);
        appctx.getPersistencySession().remove(news);

        return true;
    }

}
