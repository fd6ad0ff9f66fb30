package dratalix.mongodbcloud.sql;

import java.util.HashMap;

import dratalix.mongodbcloud.sql.error.ErrorFactory;
import dratalix.mongodbcloud.sql.lib.FileSink;

/**
 * The engine's registry of its stores, one per schema-map location, and of the open server
 * sessions by id; a client in this process reaches its session through create.
 */
public class ConnectionFactory
{
    static String revision = "$Revision: #1 $";

    private static final HashMap<String, CloudStore> stores = new HashMap<String, CloudStore>();
    private static final HashMap<Long, Connection2> sessions = new HashMap<Long, Connection2>();
    private static long lastId;

    /**
     * The session that a connect reply named; store is the name of its store.
     */
    public static synchronized Connection2 create(long id, String store)
    {
        Connection2 session = sessions.get(id);
        if (session == null || !session.session.getName().equals(store))
            throw ErrorFactory.forCode(1301);
        return session;
    }

    static synchronized long register(Connection2 session)
    {
        sessions.put(++lastId, session);
        return lastId;
    }

    static synchronized void remove(long id)
    {
        sessions.remove(id);
    }

    /**
     * The store of a schema-map location (the configuration file's path without ".config"),
     * created on first use with its files on the local file system.
     */
    static synchronized CloudStore getStore(String location)
    {
        CloudStore store = stores.get(location);
        if (store == null)
        {
            store = new CloudStore(location, "file:", FileSink.getInstance());
            stores.put(location, store);
        }
        return store;
    }
}
