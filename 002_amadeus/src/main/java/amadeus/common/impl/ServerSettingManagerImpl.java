/*
 * Reads and writes key/value server settings in the ServerSettings table through the master
 * persistency session from ApplicationController, returning each one as a ServerSettingImpl.
 * getServerSettings loops over getServerSetting, so each key opens and closes its own session.
 * setServerSetting tries an insert first and falls back to an update when the insert throws, then
 * records the value in a WeakHashMap cache. removeServerSetting deletes the row and drops the
 * cache entry. A single shared instance is created eagerly and handed out by getInstance.
 */
package amadeus.common.impl;

import amadeus.common.ApplicationController;
import amadeus.common.ServerSetting;
import amadeus.common.ServerSettingManager;
import amadeus.persistency.PersistencySessionV2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.persistence.NoResultException;
import javax.persistence.PersistenceException;

public final class ServerSettingManagerImpl implements ServerSettingManager {

    private static ServerSettingManager instance = new ServerSettingManagerImpl();

    private ServerSettingManagerImpl() {
        // singleton, so private constructor
    }

    /**
     * WeakHashMap entries can disappear once the key string is no longer strongly referenced
     * elsewhere, so an entry is not guaranteed to stay after put.
     */
    private final Map<String, String> cache = new WeakHashMap<String,String>();

    public static ServerSettingManager getInstance() {
        return instance;
    }

    @Override
    public ServerSetting getServerSetting( String key) {

        // use master session
        PersistencySessionV2 session = ApplicationController.getInstance().getMasterPersistencySession();

        try {
            // A missing row and any other persistence failure both produce a ServerSettingImpl
            // with a null value instead of an exception, so callers cannot tell an absent setting
            // from a failed read.
            String value = ( String )session.createNativeQuery( "select value from ServerSettings where id=:key", false )
                                               .setParameter( "key", key )
                                               .uniqueResult();

            return new ServerSettingImpl( key, value );
        }
        catch( NoResultException exc ) {

            return new ServerSettingImpl( key, null );
        }
        catch( PersistenceException exc ) {

            return new ServerSettingImpl( key, null );
        }
        finally {
            // The finally block closes the master session on every path, including both catch
            // branches.
            ApplicationController.getInstance().closeMasterPersistencySession( session );
        }
    }

    @Override
    public List<ServerSetting> getServerSettings(String[] keys) {

        List<ServerSetting> settings = new ArrayList<ServerSetting>();

        for (String s : keys) {
            // The result keeps the order of keys; duplicate keys give duplicate entries, and an
            // empty array gives an empty list.
            settings.add(getServerSetting(s)); 
        }

        return settings;
    }

    @Override
    public boolean setServerSetting(String key, String value) {

        // use master session
        PersistencySessionV2 session = ApplicationController.getInstance().getMasterPersistencySession();        

        // The transaction is begun before the insert so the catch block can roll it back.
        session.beginTransaction();

        try {

            // Any PersistenceException from the insert, not only one caused by an existing key,
            // leads to the update path.
            session.createNativeQuery( "insert into ServerSettings (id, value) values(:key, :value)" )
                    .setParameter( "key", key )
                    .setParameter( "value", value )
                    .executeUpdate();

        }
        catch (PersistenceException exc) {
            // setting already exists, so update it instead
            session.rollbackTransaction();
            // A fresh transaction is begun because the rolled-back one can no longer carry the
            // update.
            session.beginTransaction();

            session.createNativeQuery( "update ServerSettings set value = :value where id = :key" )
                    .setParameter( "key", key )
                    .setParameter( "value", value )
                    .executeUpdate();
        }

        // If the update itself throws, the exception propagates, so the commit, the session close
        // and the cache put are all skipped.
        session.commitTransaction();

        ApplicationController.getInstance().closeMasterPersistencySession( session );

        cache.put(key, value);

        // Returns true whenever it gets this far; failures surface only as exceptions.
        return true;
    }

    @Override
    public boolean removeServerSetting(String key) {
        // use master session
        PersistencySessionV2 session = ApplicationController.getInstance().getMasterPersistencySession();
        session.beginTransaction();

        session.createNativeQuery( "delete from ServerSettings where id = :key" )
                .setParameter( "key", key )
                .executeUpdate();

        session.commitTransaction();

        ApplicationController.getInstance().closeMasterPersistencySession( session );

        // The cache entry is removed after the commit, and true is returned even when no row
        // matched the key.
        cache.remove( key );

        return true;
    }
}
