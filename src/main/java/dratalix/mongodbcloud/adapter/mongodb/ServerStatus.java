package dratalix.mongodbcloud.adapter.mongodb;

import dratalix.mongodbcloud.adapter.mongodb.wireprotocol.WireConnection;
import dratalix.mongodbcloud.sql.SqlException;

/**
 * What one server said about itself: its role in a replica set and the members it knows (from
 * isMaster), its size limits and wire version, and its version (from buildInfo), packed as
 * major*10000 + minor*100 + revision, e.g. "3.6.2" gives 30602.
 */
public class ServerStatus {
    static String revision = "$Revision: #1 $";

    /** The BSON limit of servers that do not report one. */
    public static final int DEFAULT_MAX_DOCUMENT_SIZE = 16 * 1024 * 1024;

    private boolean primary;
    private boolean secondary;
    private String primaryHost;
    private String secondaryHost;
    /**
     * This holds the default until the server reports its own limit.
     */
    private int maxDocumentSize = DEFAULT_MAX_DOCUMENT_SIZE;
    private int maxWireVersion;
    private String versionText;
    private long versionNumber;

    public ServerStatus() {
    }

    /**
     * Asks the server for its status (isMaster) over the connection.
     */
    public void load(WireConnection wire) throws SqlException {
        wire.readStatus(this);
    }

    /**
     * Asks the server for its version (buildInfo) over the connection, unless the status already
     * holds it.
     */
    public void loadDetails(WireConnection wire) throws SqlException {
        // A null text means no version has been loaded. After setVersion(null) the text is still
        // null, so the next call asks the server again.
        if (null == versionText) {
            setVersion(wire.getServerVersion());
        }
    }

    /** The packed version number, as getVersionNumber. */
    public long getVersion() {
        return versionNumber;
    }

    public long getVersionNumber() {
        return versionNumber;
    }

    /**
     * Parts missing from the text count 0, and a part that is not a number ends the parse, so
     * "4.2" gives 40200 and "4.0.1-rc0" gives 40000.
     */
    public void setVersion(String version) {
        versionText = version;
        // The number is reset first, so a null or unparsable text leaves 0.
        versionNumber = 0;
        if (null == version) {
            return;
        }
        int[] parts = ConnectionSettings.parseVersion(version);
        // parseVersion must return at least three parts. For example "3.6.2" gives 3*10000 + 6*100
        // + 2 = 30602, computed in long arithmetic.
        versionNumber = parts[0] * 10000L + parts[1] * 100L + parts[2];
    }

    public int getMaxDocumentSize() {
        return maxDocumentSize;
    }

    public void setMaxDocumentSize(int size) {
        maxDocumentSize = size;
    }

    public int getMaxWireVersion() {
        return maxWireVersion;
    }

    public void setMaxWireVersion(int version) {
        maxWireVersion = version;
    }

    /** True when the server accepts writes: a standalone server, a primary or a router. */
    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean value) {
        primary = value;
    }

    public boolean isSecondary() {
        return secondary;
    }

    public void setSecondary(boolean value) {
        secondary = value;
    }

    /** The primary as "host:port", or null when the server does not know one. */
    public String getPrimaryHost() {
        return primaryHost;
    }

    public void setPrimaryHost(String hostPort) {
        primaryHost = hostPort;
    }

    /** A member of the replica set other than the primary, as "host:port", or null. */
    public String getSecondaryHost() {
        return secondaryHost;
    }

    public void setSecondaryHost(String hostPort) {
        secondaryHost = hostPort;
    }

    /**
     * Only a member of a replica set, which names a primary or another member, is sent a
     * $readPreference; a standalone server is sent none.
     */
    public boolean needsReadPreference() {
        return null != primaryHost || null != secondaryHost;
    }
}
