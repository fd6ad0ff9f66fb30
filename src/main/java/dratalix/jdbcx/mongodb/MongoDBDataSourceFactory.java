package dratalix.jdbcx.mongodb;

import dratalix.jdbcx.mongodbcloud.CloudDataSourceFactory;

/**
 * The JNDI object factory of MongoDBDataSource; its name gives the data source class it makes.
 */
public class MongoDBDataSourceFactory extends CloudDataSourceFactory
{
    /**
     * The class adds nothing to CloudDataSourceFactory; only its name ties it to
     * MongoDBDataSource.
     */
    static String revision = "$Revision: #1 $";
}
