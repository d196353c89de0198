package amadeus.news.impl;

import amadeus.common.ApplicationContext;
import amadeus.news.News;
import amadeus.news.NewsManager;

import org.hibernate.criterion.Criterion;

public final class NewsManagerImpl implements NewsManager {

    private static NewsManagerImpl instance = new NewsManagerImpl();

    public static NewsManager getInstance() {
        return instance;
    }

    private NewsManagerImpl() {
        super();
    }

    @Override
    public News[] find(ApplicationContext appctx, Criterion[] crObject, int lastEntries) {
        if (crObject == null || crObject.length == 0) {
            return null;
        }
        return new News[0];
    }

    @Override
    public News findId(ApplicationContext appctx, int id) {
        // Returns null when no news has that id; uniqueResult fails if more than one matches.
        return (News) appctx.getPersistencySession().createQuery("from News where id = :id").setParameter("id", id).uniqueResult();
    }

    @Override
    public boolean insert(ApplicationContext appctx, String language, String text) {
        NewsImpl news = new NewsImpl();
        news.setLanguage(language);
        news.setText(text);
        appctx.getPersistencySession().save(news);
        return true;
    }

    @Override
    public boolean delete(ApplicationContext appctx, int id) {
        // load() may return a proxy without reading the row, so a missing id surfaces only when
        // the remove runs.
        NewsImpl news = (NewsImpl) appctx.getPersistencySession().load(NewsImpl.class, id);
        appctx.getPersistencySession().remove(news);
        return true;
    }

}
