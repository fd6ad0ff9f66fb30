package dratalix.mongodbcloud.sql.lib;

/**
 * The parameter values of one session scope. SessionContext makes a fresh one for each scope it
 * opens and keeps the outer one on its save stack until the scope closes.
 */
public class ParameterList {

   /**
    * Holds no fields; one instance per scope is what SessionContext keeps.
    */
   static String revision = "$Revision: #1 $";
}
