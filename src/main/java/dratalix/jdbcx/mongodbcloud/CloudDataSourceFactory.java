/*
 * Rebuilds a CloudDataSource's settings from the addresses of a JNDI Reference, given a data
 * source of that class. A name that is absent leaves the constructor default in place, and integer
 * settings are parsed from their stored strings.
 */
package dratalix.jdbcx.mongodbcloud;

import javax.naming.RefAddr;
import javax.naming.Reference;

import dratalix.jdbcx.mongodbbase.BaseDataSource;
import dratalix.jdbcx.mongodbbase.ReferenceDataSourceFactory;

public class CloudDataSourceFactory extends ReferenceDataSourceFactory
{
  public CloudDataSourceFactory()
  {
  }

  @Override
  protected void implLoadProperties(Reference ref, BaseDataSource bds)
  {
    // Any data source that is not a CloudDataSource throws ClassCastException here.
    CloudDataSource mds = (CloudDataSource) bds;
    // A NullPointerException ends loading quietly, keeping whatever was assigned before it.
    try
    {
      RefAddr addr;
      if((addr = ref.get("stmtcalllimit")) != null)
        mds.stmtCallLimit = Integer.parseInt((String) addr.getContent());
      if((addr = ref.get("stmtcalllimitbehavior")) != null)
        mds.stmtCallLimitBehavior = (String) addr.getContent();
      if((addr = ref.get("readonly")) != null)
        mds.readOnly = Boolean.parseBoolean((String) addr.getContent());
      if((addr = ref.get("configoptions")) != null)
        mds.setConfigOptions((String)addr.getContent());
      // createdb is read only when createmap is absent.
      if((addr = ref.get("createmap")) != null)
        mds.createMap = (String) addr.getContent();
      else
       if((addr = ref.get("createdb")) != null)
        mds.createMap = (String) addr.getContent();
      if((addr = ref.get("fetchsize")) != null)
        mds.fetchSize = Integer.parseInt((String) addr.getContent());
      if((addr = ref.get("refreshdirtycache")) != null)
        mds.refreshDirtyCache = Integer.parseInt((String) addr.getContent());
      if((addr = ref.get("transactionmode")) != null)
        mds.transactionMode = (String) addr.getContent();
      if((addr = ref.get("logconfigfile")) != null)
        mds.logConfigFile = (String) addr.getContent();
      if((addr = ref.get("resultmemorysize")) != null)
        mds.resultMemorySize = Integer.parseInt((String) addr.getContent());
      // schemadefinition is read only when schemamap is absent.
      if((addr = ref.get("schemamap")) != null)
        mds.schemaMap = (String) addr.getContent();
      else
      if((addr = ref.get("schemadefinition")) != null)
        mds.schemaMap = (String) addr.getContent();
    }
    catch(NullPointerException e)
    {
    }
  }

  static String revision = "$Revision: #6 $";
}
