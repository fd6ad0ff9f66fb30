package dratalix.mongodbcloud.sql;

import java.util.HashMap;

import dratalix.mongodbcloud.sql.error.ErrorFactory;
import dratalix.mongodbcloud.sql.lib.FileSink;
import dratalix.mongodbcloud.sql.persist.PersistentProperties;

/**
 * The engine's registry of its stores, one per schema-map location (with, for a store kept in a
 * database, that database and the persistence id), and of the open server sessions by id; a
 * client in this process reaches its session through create.
 */
public class ConnectionFactory
{
    static String revision = "$Revision: #1 $";

    private static final HashMap<String, CloudStore> stores = new HashMap<String, CloudStore>();
    private static final HashMap<Long, EngineSession> sessions = new HashMap<Long, EngineSession>();
    private static long lastId;

    /**
     * The session that a connect reply named; store is the name of its store.
     */
    public static synchronized EngineSession create(long id, String store)
    {
        EngineSession session = sessions.get(id);
        // An id alone is not enough: the store name must match too. An unknown id, or one from
        // another store's reply, gives error 1301.
        if (session == null || !session.store.getName().equals(store))
            throw ErrorFactory.forCode(1301);
        return session;
    }

    static synchronized long register(EngineSession session)
    {
        // Ids start at 1 and are never reused in the process, so 0 is never a session's id.
        sessions.put(++lastId, session);
        return lastId;
    }

    /**
     * Forgets a closed session. A store opened with shutdown=true is forgotten with its last
     * session, so the next connect to its location reads its map again.
     */
    static synchronized void remove(long id)
    {
        EngineSession session = sessions.remove(id);
        // store.config holds the properties of the latest connect to the store, so the latest
        // connect decides whether the store goes with its last session.
        if (session != null && session.store.config.getBoolean("shutdown"))
            release(session.store);
    }

    /**
     * Forgets a store that no session holds: after its last session, or a connect to it that
     * failed.
     */
    static synchronized void release(CloudStore store)
    {
        for (EngineSession other : sessions.values())
            if (other.store == store)
                return;
        // This removes the one entry that maps to the store; a store is kept under a single key.
        stores.values().remove(store);
    }

    /**
     * The store of a schema-map location (the configuration file's path without ".config"),
     * created on first use: with its files in table CloudDB_File of the database that
     * cloudpersistenceinfo names, under the id cloudpersistenceid, when that is set, else on the
     * local file system.
     */
    static synchronized CloudStore getStore(String location, PersistentProperties props)
    {
        String info = props.getProperty(CloudSession.PERSISTENCE_INFO_KEY);
        String id = props.getProperty(CloudSession.PERSISTENCE_ID_KEY);
        boolean local = info == null || info.length() == 0;
        // Example: location loc, info inf and id 3 give the key "loc\ninf\n3". The same location
        // with another database or id gets a store of its own.
        String key = local ? location : location + '\n' + info + '\n' + id;
        CloudStore store = stores.get(key);
        if (store == null)
        {
            if (local)
                store = new CloudStore(location, "file:", FileSink.getInstance());
            else
            {
                try
                {
                    store = new CloudStore(location, info, Integer.parseInt(id));
                }
                catch (NumberFormatException e)
                {
                    // A persistence id that is not a whole number gives error 9740 with the id as
                    // detail, and no store is kept.
                    throw ErrorFactory.failWith(9740, id);
                }
            }
            stores.put(key, store);
        }
        return store;
    }
}
