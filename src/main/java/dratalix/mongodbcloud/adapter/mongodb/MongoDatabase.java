package dratalix.mongodbcloud.adapter.mongodb;

/**
 * The database a session names in its options: the session and the database name, nothing more.
 */
public class MongoDatabase {
    static String revision = "$Revision: #1 $";

    private final MongoDbSession session;

    private final String name;

    public MongoDatabase(MongoDbSession session, String name) {
        this.session = session;
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
