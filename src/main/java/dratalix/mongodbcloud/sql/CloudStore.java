package dratalix.mongodbcloud.sql;

import java.util.logging.Logger;

import dratalix.mongodbcloud.sql.lib.FileAccess;

/**
 * One engine store: the files of a catalog (its schema map and local-store files, reached through
 * a FileAccess), the URL prefix the store was opened with ("jdbc:" when the files are kept in a
 * database table rather than on the local file system), and the identifier case of its map.
 */
public class CloudStore
{
    static String revision = "$Revision: #1 $";

    public final Logger logger;

    private final String name;
    private final String urlPrefix;
    private final FileAccess files;
    private int identCase;

    public CloudStore(String name, String urlPrefix, FileAccess files)
    {
        this.name = name;
        this.urlPrefix = urlPrefix;
        this.files = files;
        this.logger = Logger.getLogger("dratalix.mongodbcloud.sql.store");
    }

    public String getName()
    {
        return name;
    }

    public FileAccess getFiles()
    {
        return files;
    }

    public String getUrlPrefix()
    {
        return urlPrefix;
    }

    /**
     * The identifier case of the map (ConnectionOptions.IDENT_CASE_UPPER or IDENT_CASE_LOWER).
     */
    public void setIdentCase(int identCase)
    {
        this.identCase = identCase;
    }

    public int getIdentCase()
    {
        return identCase;
    }
}
