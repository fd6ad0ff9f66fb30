package dratalix.mongodbcloud.sql.result;

/**
 * How a reply hands over its rows. A reply whose rows stay on the server carries the size of the
 * blocks the client fetches in its fetchSize; a reply that carries all of its rows carries 0.
 */
public final class ResultModes {
    static String revision = "$Revision: #1 $";

    private ResultModes() {}

    public static boolean isServerSide(int fetchSize) {
        // A size of zero or less means all the rows came with the reply.
        return fetchSize > 0;
    }
}
