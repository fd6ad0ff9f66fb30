/*
 * Answers JDBC DatabaseMetaData for one connection, and reads the driver side (impl) for the
 * answers that depend on the driver. Each catalog method passes a SELECT, an ORDER BY and pairs of
 * conditions and values to query. query adds a filter only for each value that is not null, binds
 * the values in order, and prepares the statement on the public connection. The caller gets a
 * result set that closes its statement when it is closed. Keys and procedures read the union of an
 * INFORMATION_SCHEMA view and the session's table of the same name. The flag and limit methods
 * return constants, or ask impl and its public connection, so impl.baseConnection must be set
 * before any catalog method runs.
 */
package dratalix.jdbc.mongodbbase;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import dratalix.jdbc.extensions.ExtDatabaseMetaData;

/**
 * The DatabaseMetaData of a connection. The catalog methods run queries with parameters on the
 * engine's INFORMATION_SCHEMA views (HSQLDB's SYSTEM_* views have the JDBC column layouts) through
 * the connection itself; keys and procedures add the rows of the session's tables that the
 * engine fills from the schema map and the adapters. The other methods answer what the engine
 * and the driver do. A driver gives the names and versions of its product and driver.
 * <p>
 * The engine holds each mapped table as a GLOBAL TEMPORARY table, which the metadata reports as
 * a TABLE.
 */
public abstract class BaseDatabaseMetaData implements DatabaseMetaData, ExtDatabaseMetaData
{
    static String revision = "$Revision: #1 $";

    /**
     * The longest value of a client information field: BaseConnection keeps the values as they
     * are given, without a limit.
     */
    static final int CLIENT_INFO_LENGTH = Integer.MAX_VALUE;

    /** A pattern condition, with the escape of getSearchStringEscape. */
    private static final String LIKE = " LIKE ? ESCAPE '\\'";

    /** The type of a table as the metadata reports it. */
    private static final String TABLE_TYPE = "CASE TABLE_TYPE WHEN 'GLOBAL TEMPORARY' THEN 'TABLE' ELSE TABLE_TYPE END";

    /**
     * The driver side this metadata reads. Queries are prepared through impl.baseConnection, the
     * user comes from impl.properties and the unwrap error comes from impl.exceptionFactory, so
     * all three must be set by the time those methods run.
     */
    protected final BaseConnectionImpl impl;

    /**
     * Only keeps the reference; nothing is read from impl here.
     */
    public BaseDatabaseMetaData(BaseConnectionImpl impl)
    {
        this.impl = impl;
    }

    /**
     * The rows of a catalog query: select (which ends in a WHERE clause), then for each pair of
     * conditions (a condition and its value) whose value is not null, " AND " and the condition
     * with the value as its parameter; an array value fills "(?, ...)" after its condition, and
     * a null condition's value is a parameter of select itself. Then order. The statement closes
     * with its result set, or at once when it fails.
     */
    protected ResultSet query(String select, String order, Object... conditions) throws SQLException
    {
        // select already ends in a WHERE clause (mostly "WHERE TRUE"), so every filter can be
        // added as " AND ..." without checking whether it is the first.
        StringBuilder sql = new StringBuilder(select);
        // Holds the parameter values in the same order as the "?" marks are appended, so the index
        // of each value plus one is its parameter number.
        List<Object> values = new ArrayList<Object>();
        // conditions must come in pairs, condition then value; an odd count reads past the end of
        // the array at conditions[i + 1].
        for (int i = 0; i < conditions.length; i += 2)
        {
            // For example, getTables(null, null, "EMP%", null) passes the pairs (TABLE_CAT, null),
            // (TABLE_SCHEM LIKE, null), (TABLE_NAME LIKE, "EMP%") and (type IN, null). Only the
            // third survives, giving "... WHERE TRUE AND TABLE_NAME LIKE ? ESCAPE '\' ORDER BY 4,
            // 1, 2, 3" with the one parameter "EMP%".
            Object value = conditions[i + 1];
            // A null value drops both its condition and its parameter, so a null pattern or name
            // means no filter on that column.
            if (value == null)
                continue;
            // A null condition adds no SQL: its value binds to a "?" already written in select, as
            // in getClientInfoProperties.
            if (conditions[i] != null)
                sql.append(" AND ").append(conditions[i]);
            // An Object[] value becomes a list of parameters. For example, types {"TABLE", "VIEW"}
            // after "... IN" gives " IN (?, ?)" and adds two values. A primitive array such as
            // int[] is not an Object[], so it would be bound as one value.
            if (value instanceof Object[])
            {
                Object[] list = (Object[]) value;
                for (int k = 0; k < list.length; k++)
                {
                    // The first element opens the parenthesis and each later element adds a comma
                    // before its "?".
                    sql.append(k == 0 ? " (?" : ", ?");
                    values.add(list[k]);
                }
                sql.append(')');
            }
            else
                values.add(value);
        }
        // Prepared on the public connection, so the query runs in the connection's own session,
        // where the SESSION tables read by withSession live.
        PreparedStatement statement = impl.baseConnection.prepareStatement(sql.append(order).toString());
        try
        {
            // JDBC parameters are numbered from 1, hence i + 1.
            for (int i = 0; i < values.size(); i++)
                statement.setObject(i + 1, values.get(i));
            // With closeOnCompletion, closing the returned result set also closes the statement.
            // The caller never sees the statement, so this is the only way it gets closed.
            statement.closeOnCompletion();
            return statement.executeQuery();
        }
        catch (SQLException e)
        {
            // When binding or executing fails, no result set exists to close the statement later,
            // so it is closed here before the original exception is rethrown.
            statement.close();
            throw e;
        }
    }

    /**
     * The rows of the view INFORMATION_SCHEMA.SYSTEM_&lt;name&gt; and of the session's table
     * &lt;name&gt;, which has the same columns.
     */
    private static String withSession(String name)
    {
        // For example, "PRIMARYKEYS" gives "(SELECT * FROM INFORMATION_SCHEMA.SYSTEM_PRIMARYKEYS
        // UNION ALL SELECT * FROM SESSION.PRIMARYKEYS)". UNION ALL keeps every row of both sides,
        // and SELECT * requires the two to match in column count, order and type.
        return "(SELECT * FROM INFORMATION_SCHEMA.SYSTEM_" + name + " UNION ALL SELECT * FROM SESSION." + name + ")";
    }

    /** The catalog condition's value: the connection's own empty catalog name means every catalog. */
    private static String catalog(String catalog)
    {
        // Both null and "" map to null, which makes query leave out the catalog filter. Any other
        // name is matched exactly.
        return catalog == null || catalog.length() == 0 ? null : catalog;
    }

    @Override
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException
    {
        // The type filter compares the mapped type, so asking for "TABLE" also returns the GLOBAL
        // TEMPORARY tables. Column 4 in ORDER BY is the TABLE_TYPE alias, which gives the JDBC
        // order: type, catalog, schema, name.
        return query("SELECT TABLE_CAT, TABLE_SCHEM, TABLE_NAME, " + TABLE_TYPE + " AS TABLE_TYPE, REMARKS, TYPE_CAT, TYPE_SCHEM,"
            + " TYPE_NAME, SELF_REFERENCING_COL_NAME, REF_GENERATION FROM INFORMATION_SCHEMA.SYSTEM_TABLES WHERE TRUE",
            " ORDER BY 4, 1, 2, 3", "TABLE_CAT = ?", catalog(catalog), "TABLE_SCHEM" + LIKE, schemaPattern,
            "TABLE_NAME" + LIKE, tableNamePattern, TABLE_TYPE + " IN", types);
    }

    @Override
    public ResultSet getTableTypes() throws SQLException
    {
        // GLOBAL TEMPORARY is left out because getTables reports those tables as TABLE.
        return query("SELECT TABLE_TYPE FROM INFORMATION_SCHEMA.SYSTEM_TABLETYPES WHERE TABLE_TYPE <> 'GLOBAL TEMPORARY'", " ORDER BY 1");
    }

    @Override
    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException
    {
        // Column 17 of the JDBC getColumns layout is ORDINAL_POSITION, so the columns of each
        // table come in their declared order.
        return query("SELECT * FROM INFORMATION_SCHEMA.SYSTEM_COLUMNS WHERE TRUE", " ORDER BY 1, 2, 3, 17",
            "TABLE_CAT = ?", catalog(catalog), "TABLE_SCHEM" + LIKE, schemaPattern, "TABLE_NAME" + LIKE, tableNamePattern,
            "COLUMN_NAME" + LIKE, columnNamePattern);
    }

    @Override
    public ResultSet getSchemas() throws SQLException
    {
        // Two null arguments add no filters, so every schema of every catalog is listed.
        return getSchemas(null, null);
    }

    @Override
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException
    {
        // Sorted by catalog (column 2) first and then by schema.
        return query("SELECT TABLE_SCHEM, TABLE_CATALOG FROM INFORMATION_SCHEMA.SYSTEM_SCHEMAS WHERE TRUE", " ORDER BY 2, 1",
            "TABLE_CATALOG = ?", catalog(catalog), "TABLE_SCHEM" + LIKE, schemaPattern);
    }

    @Override
    public ResultSet getCatalogs() throws SQLException
    {
        // Renamed to TABLE_CAT, the column name JDBC gives this result.
        return query("SELECT CATALOG_NAME AS TABLE_CAT FROM INFORMATION_SCHEMA.INFORMATION_SCHEMA_CATALOG_NAME WHERE TRUE", " ORDER BY 1");
    }

    @Override
    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException
    {
        // Schema and table are matched exactly, not as patterns, and column 4 is COLUMN_NAME.
        return query("SELECT * FROM " + withSession("PRIMARYKEYS") + " WHERE TRUE", " ORDER BY 4",
            "TABLE_CAT = ?", catalog(catalog), "TABLE_SCHEM = ?", schema, "TABLE_NAME = ?", table);
    }

    @Override
    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException
    {
        // Imported keys are the cross references with no parent filter. Because parentTable is
        // null, getCrossReference sorts by the parent table columns (1, 2, 3) and then by KEY_SEQ
        // (9).
        return getCrossReference(null, null, null, catalog, schema, table);
    }

    @Override
    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException
    {
        // Filters on the parent (primary key) side, then sorts by the foreign key table's catalog,
        // schema and name (5, 6, 7) and KEY_SEQ.
        return query("SELECT * FROM " + withSession("CROSSREFERENCE") + " WHERE TRUE", " ORDER BY 5, 6, 7, 9",
            "PKTABLE_CAT = ?", catalog(catalog), "PKTABLE_SCHEM = ?", schema, "PKTABLE_NAME = ?", table);
    }

    @Override
    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog,
        String foreignSchema, String foreignTable) throws SQLException
    {
        // The sort order depends on the parent table. With no parent table, as from
        // getImportedKeys, rows sort by the parent columns 1, 2 and 3. With one, as in
        // getCrossReference(null, "S", "P", null, "S", "F"), they sort by the foreign table
        // columns 5, 6 and 7. KEY_SEQ (9) always comes last.
        return query("SELECT * FROM " + withSession("CROSSREFERENCE") + " WHERE TRUE",
            parentTable == null ? " ORDER BY 1, 2, 3, 9" : " ORDER BY 5, 6, 7, 9",
            "PKTABLE_CAT = ?", catalog(parentCatalog), "PKTABLE_SCHEM = ?", parentSchema, "PKTABLE_NAME = ?", parentTable,
            "FKTABLE_CAT = ?", catalog(foreignCatalog), "FKTABLE_SCHEM = ?", foreignSchema, "FKTABLE_NAME = ?", foreignTable);
    }

    @Override
    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException
    {
        // With unique set, the base condition becomes NOT NON_UNIQUE, so only unique indexes
        // remain. The sort is NON_UNIQUE, TYPE, INDEX_NAME, ORDINAL_POSITION (4, 7, 6, 8).
        return query("SELECT TABLE_CAT, TABLE_SCHEM, TABLE_NAME, NON_UNIQUE, INDEX_QUALIFIER, INDEX_NAME, TYPE, ORDINAL_POSITION,"
            + " COLUMN_NAME, ASC_OR_DESC, CARDINALITY, PAGES, FILTER_CONDITION FROM INFORMATION_SCHEMA.SYSTEM_INDEXINFO WHERE "
            + (unique ? "NOT NON_UNIQUE" : "TRUE"), " ORDER BY 4, 7, 6, 8",
            "TABLE_CAT = ?", catalog(catalog), "TABLE_SCHEM = ?", schema, "TABLE_NAME = ?", table);
    }

    @Override
    public ResultSet getTypeInfo() throws SQLException
    {
        // No conditions and an empty ORDER BY string, so the SQL is the select alone and the rows
        // come in the view's own order.
        return query("SELECT TYPE_NAME, DATA_TYPE, PRECISION, LITERAL_PREFIX, LITERAL_SUFFIX, CREATE_PARAMS, NULLABLE, CASE_SENSITIVE,"
            + " SEARCHABLE, UNSIGNED_ATTRIBUTE, FIXED_PREC_SCALE, AUTO_INCREMENT, LOCAL_TYPE_NAME, MINIMUM_SCALE, MAXIMUM_SCALE,"
            + " SQL_DATA_TYPE, SQL_DATETIME_SUB, NUM_PREC_RADIX FROM INFORMATION_SCHEMA.SYSTEM_TYPEINFO", "");
    }

    @Override
    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException
    {
        // COL_4, COL_5 and COL_6 fill the three reserved positions of the JDBC getProcedures
        // layout, and column 9 in the sort is SPECIFIC_NAME.
        return query("SELECT PROCEDURE_CAT, PROCEDURE_SCHEM, PROCEDURE_NAME, COL_4, COL_5, COL_6, REMARKS, PROCEDURE_TYPE, SPECIFIC_NAME"
            + " FROM " + withSession("PROCEDURES") + " WHERE TRUE", " ORDER BY 1, 2, 3, 9",
            "PROCEDURE_CAT = ?", catalog(catalog), "PROCEDURE_SCHEM" + LIKE, schemaPattern, "PROCEDURE_NAME" + LIKE, procedureNamePattern);
    }

    @Override
    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern)
        throws SQLException
    {
        // In the JDBC layout column 20 is SPECIFIC_NAME and column 18 is ORDINAL_POSITION, so the
        // parameters of each overload stay together and in order.
        return query("SELECT * FROM INFORMATION_SCHEMA.SYSTEM_PROCEDURECOLUMNS WHERE TRUE", " ORDER BY 1, 2, 3, 20, 18",
            "PROCEDURE_CAT = ?", catalog(catalog), "PROCEDURE_SCHEM" + LIKE, schemaPattern, "PROCEDURE_NAME" + LIKE, procedureNamePattern,
            "COLUMN_NAME" + LIKE, columnNamePattern);
    }

    /** The routines that return a value (PROCEDURE_TYPE 2). */
    @Override
    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException
    {
        // Column 6 in ORDER BY is SPECIFIC_NAME, which separates overloads that share a name.
        return query("SELECT PROCEDURE_CAT AS FUNCTION_CAT, PROCEDURE_SCHEM AS FUNCTION_SCHEM, PROCEDURE_NAME AS FUNCTION_NAME, REMARKS,"
            + " FUNCTION_TYPE, SPECIFIC_NAME FROM INFORMATION_SCHEMA.SYSTEM_PROCEDURES WHERE PROCEDURE_TYPE = 2", " ORDER BY 1, 2, 3, 6",
            "PROCEDURE_CAT = ?", catalog(catalog), "PROCEDURE_SCHEM" + LIKE, schemaPattern, "PROCEDURE_NAME" + LIKE, functionNamePattern);
    }

    /** The parameters of the functions, with the procedure column types as function column types. */
    @Override
    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern)
        throws SQLException
    {
        // The CASE maps the JDBC procedure column codes to the function column codes: result 3
        // becomes 5, out 4 becomes 3, and return 5 becomes 4, while unknown, in and in-out (0 to
        // 2) stay as they are. The sort columns 17 and 15 are SPECIFIC_NAME and ORDINAL_POSITION
        // in this select.
        return query("SELECT PROCEDURE_CAT AS FUNCTION_CAT, PROCEDURE_SCHEM AS FUNCTION_SCHEM, PROCEDURE_NAME AS FUNCTION_NAME,"
            + " COLUMN_NAME, CASE COLUMN_TYPE WHEN 3 THEN 5 WHEN 4 THEN 3 WHEN 5 THEN 4 ELSE COLUMN_TYPE END AS COLUMN_TYPE, DATA_TYPE,"
            + " TYPE_NAME, PRECISION, LENGTH, SCALE, RADIX, NULLABLE, REMARKS, CHAR_OCTET_LENGTH, ORDINAL_POSITION, IS_NULLABLE,"
            + " SPECIFIC_NAME FROM INFORMATION_SCHEMA.SYSTEM_PROCEDURECOLUMNS WHERE SPECIFIC_NAME IN"
            + " (SELECT SPECIFIC_NAME FROM INFORMATION_SCHEMA.SYSTEM_PROCEDURES WHERE PROCEDURE_TYPE = 2)", " ORDER BY 1, 2, 3, 17, 15",
            "PROCEDURE_CAT = ?", catalog(catalog), "PROCEDURE_SCHEM" + LIKE, schemaPattern, "PROCEDURE_NAME" + LIKE, functionNamePattern,
            "COLUMN_NAME" + LIKE, columnNamePattern);
    }

    @Override
    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException
    {
        // When nullable is false, only columns with NULLABLE = 0 are kept. scope is boxed and
        // never null, so its filter is always added, and "SCOPE >= ?" keeps rows whose scope lasts
        // at least as long. For example, scope 1 keeps rows of scope 1 and 2.
        return query("SELECT SCOPE, COLUMN_NAME, DATA_TYPE, TYPE_NAME, COLUMN_SIZE, BUFFER_LENGTH, DECIMAL_DIGITS, PSEUDO_COLUMN"
            + " FROM INFORMATION_SCHEMA.SYSTEM_BESTROWIDENTIFIER WHERE " + (nullable ? "TRUE" : "NULLABLE = 0"), " ORDER BY 1",
            "TABLE_CAT = ?", catalog(catalog), "TABLE_SCHEM = ?", schema, "TABLE_NAME = ?", table, "SCOPE >= ?", scope);
    }

    @Override
    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException
    {
        // The empty order string leaves the rows in the view's order.
        return query("SELECT SCOPE, COLUMN_NAME, DATA_TYPE, TYPE_NAME, COLUMN_SIZE, BUFFER_LENGTH, DECIMAL_DIGITS, PSEUDO_COLUMN"
            + " FROM INFORMATION_SCHEMA.SYSTEM_VERSIONCOLUMNS WHERE TRUE", "",
            "TABLE_CAT = ?", catalog(catalog), "TABLE_SCHEM = ?", schema, "TABLE_NAME = ?", table);
    }

    @Override
    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException
    {
        // Renames the INFORMATION_SCHEMA columns to their JDBC names. The table is matched exactly
        // and the column name as a pattern, and rows sort by COLUMN_NAME and then PRIVILEGE (4,
        // 7).
        return query("SELECT TABLE_CATALOG AS TABLE_CAT, TABLE_SCHEMA AS TABLE_SCHEM, TABLE_NAME, COLUMN_NAME, GRANTOR, GRANTEE,"
            + " PRIVILEGE_TYPE AS PRIVILEGE, IS_GRANTABLE FROM INFORMATION_SCHEMA.COLUMN_PRIVILEGES WHERE TRUE", " ORDER BY 4, 7",
            "TABLE_CATALOG = ?", catalog(catalog), "TABLE_SCHEMA = ?", schema, "TABLE_NAME = ?", table, "COLUMN_NAME" + LIKE, columnNamePattern);
    }

    @Override
    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException
    {
        // Sorted by catalog, schema, table and PRIVILEGE (column 6).
        return query("SELECT TABLE_CATALOG AS TABLE_CAT, TABLE_SCHEMA AS TABLE_SCHEM, TABLE_NAME, GRANTOR, GRANTEE,"
            + " PRIVILEGE_TYPE AS PRIVILEGE, IS_GRANTABLE FROM INFORMATION_SCHEMA.TABLE_PRIVILEGES WHERE TRUE", " ORDER BY 1, 2, 3, 6",
            "TABLE_CATALOG = ?", catalog(catalog), "TABLE_SCHEMA" + LIKE, schemaPattern, "TABLE_NAME" + LIKE, tableNamePattern);
    }

    @Override
    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException
    {
        // Stays null when types is null, and query then drops the DATA_TYPE filter.
        Integer[] typeList = null;
        if (types != null)
        {
            // The ints are boxed into an Integer[] because query expands only an Object[] into an
            // IN list. For example, {2000, 2002} becomes "DATA_TYPE IN (?, ?)".
            typeList = new Integer[types.length];
            for (int i = 0; i < types.length; i++)
                typeList[i] = types[i];
        }
        // Column 5 is DATA_TYPE, so the sort is type first, then catalog, schema and name.
        return query("SELECT * FROM INFORMATION_SCHEMA.SYSTEM_UDTS WHERE TRUE", " ORDER BY 5, 1, 2, 3",
            "TYPE_CAT = ?", catalog(catalog), "TYPE_SCHEM" + LIKE, schemaPattern, "TYPE_NAME" + LIKE, typeNamePattern, "DATA_TYPE IN", typeList);
    }

    /** The engine's types have no super types: no rows. */
    @Override
    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException
    {
        // WHERE FALSE still gives a result set whose columns carry the JDBC names and the view's
        // types. The arguments are not applied, since no row could match them.
        return query("SELECT TYPE_CAT, TYPE_SCHEM, TYPE_NAME, TYPE_CAT AS SUPERTYPE_CAT, TYPE_SCHEM AS SUPERTYPE_SCHEM,"
            + " TYPE_NAME AS SUPERTYPE_NAME FROM INFORMATION_SCHEMA.SYSTEM_UDTS WHERE FALSE", "");
    }

    /** The engine's tables have no super tables: no rows. */
    @Override
    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException
    {
        // Same empty pattern as getSuperTypes, with SUPERTABLE_NAME aliased from TABLE_NAME for
        // its type.
        return query("SELECT TABLE_CAT, TABLE_SCHEM, TABLE_NAME, TABLE_NAME AS SUPERTABLE_NAME FROM INFORMATION_SCHEMA.SYSTEM_TABLES"
            + " WHERE FALSE", "");
    }

    @Override
    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern)
        throws SQLException
    {
        // Column 16 of the JDBC getAttributes layout is ORDINAL_POSITION.
        return query("SELECT * FROM INFORMATION_SCHEMA.SYSTEM_UDTATTRIBUTES WHERE TRUE", " ORDER BY 1, 2, 3, 16",
            "TYPE_CAT = ?", catalog(catalog), "TYPE_SCHEM" + LIKE, schemaPattern, "TYPE_NAME" + LIKE, typeNamePattern,
            "ATTR_NAME" + LIKE, attributeNamePattern);
    }

    /** The engine has no pseudo columns: no rows. */
    @Override
    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern)
        throws SQLException
    {
        // COLUMN_USAGE takes its type from TYPE_NAME. The select only has to name and type the
        // columns, because WHERE FALSE returns no rows.
        return query("SELECT TABLE_CAT, TABLE_SCHEM, TABLE_NAME, COLUMN_NAME, DATA_TYPE, COLUMN_SIZE, DECIMAL_DIGITS, NUM_PREC_RADIX,"
            + " TYPE_NAME AS COLUMN_USAGE, REMARKS, CHAR_OCTET_LENGTH, IS_NULLABLE FROM INFORMATION_SCHEMA.SYSTEM_COLUMNS WHERE FALSE", "");
    }

    /** The client information fields that BaseConnection keeps. */
    @Override
    public ResultSet getClientInfoProperties() throws SQLException
    {
        // The casts give each "?" and the NULL a type, which bare parameters inside VALUES lack.
        // Each row takes three parameters: name, maximum length and description.
        String row = "(CAST(? AS VARCHAR(128)), CAST(? AS INTEGER), CAST(NULL AS VARCHAR(128)), CAST(? AS VARCHAR(256)))";
        // Every pair has a null condition, so its value binds to the next "?" of the five rows in
        // turn, 15 parameters in all. Values and rows must stay in the same order, and ORDER BY 1
        // sorts the rows by NAME.
        return query("SELECT * FROM (VALUES " + row + ", " + row + ", " + row + ", " + row + ", " + row
            + ") AS CLIENT_INFO(NAME, MAX_LEN, DEFAULT_VALUE, DESCRIPTION)", " ORDER BY 1",
            null, "ApplicationName", null, CLIENT_INFO_LENGTH, null, "The name of the application",
            null, "ClientAccountingInfo", null, CLIENT_INFO_LENGTH, null, "Accounting information",
            null, "ClientHostname", null, CLIENT_INFO_LENGTH, null, "The host name of the client",
            null, "ClientProgramID", null, CLIENT_INFO_LENGTH, null, "The program identifier of the client",
            null, "ClientUser", null, CLIENT_INFO_LENGTH, null, "The user of the application");
    }

    /**
     * Returns the public connection that holds impl, not impl itself.
     */
    @Override public Connection getConnection() throws SQLException { return impl.baseConnection; }
    /**
     * Read from the connection's properties under the key "user".
     */
    @Override public String getUserName() throws SQLException { return impl.properties.get("user"); }
    /**
     * Asks the public connection rather than impl.isReadOnly.
     */
    @Override public boolean isReadOnly() throws SQLException { return impl.baseConnection.isReadOnly(); }
    @Override public String getIdentifierQuoteString() throws SQLException { return "\""; }
    /**
     * Must stay the same as the escape written into LIKE, or escaped patterns given by callers
     * would not match.
     */
    @Override public String getSearchStringEscape() throws SQLException { return "\\"; }
    @Override public String getExtraNameCharacters() throws SQLException { return ""; }
    @Override public String getSQLKeywords() throws SQLException { return ""; }
    @Override public String getNumericFunctions() throws SQLException { return "ABS,ACOS,ASIN,ATAN,ATAN2,BITAND,BITOR,BITXOR,CEILING,COS,COT,DEGREES,EXP,FLOOR,LOG,LOG10,MOD,PI,POWER,RADIANS,RAND,ROUND,ROUNDMAGIC,SIGN,SIN,SQRT,TAN,TRUNCATE"; }
    @Override public String getStringFunctions() throws SQLException { return "ASCII,CHAR,CONCAT,DIFFERENCE,HEXTORAW,INSERT,LCASE,LEFT,LENGTH,LOCATE,LTRIM,RAWTOHEX,REPEAT,REPLACE,RIGHT,RTRIM,SOUNDEX,SPACE,SUBSTR,UCASE"; }
    @Override public String getSystemFunctions() throws SQLException { return "DATABASE,IFNULL,USER"; }
    @Override public String getTimeDateFunctions() throws SQLException { return "CURDATE,CURTIME,DATEDIFF,DAYNAME,DAYOFMONTH,DAYOFWEEK,DAYOFYEAR,HOUR,MINUTE,MONTH,MONTHNAME,NOW,QUARTER,SECOND,SECONDS_SINCE_MIDNIGHT,TIMESTAMPADD,TIMESTAMPDIFF,TO_CHAR,WEEK,YEAR"; }
    @Override public String getSchemaTerm() throws SQLException { return "SCHEMA"; }
    @Override public String getProcedureTerm() throws SQLException { return "PROCEDURE"; }
    @Override public String getCatalogTerm() throws SQLException { return "CATALOG"; }
    @Override public String getCatalogSeparator() throws SQLException { return "."; }
    @Override public boolean isCatalogAtStart() throws SQLException { return true; }
    @Override public int getJDBCMajorVersion() throws SQLException { return 4; }
    @Override public int getJDBCMinorVersion() throws SQLException { return 2; }
    /**
     * sqlStateSQL is the DatabaseMetaData constant for SQL-standard SQLState codes.
     */
    @Override public int getSQLStateType() throws SQLException { return sqlStateSQL; }
    @Override public RowIdLifetime getRowIdLifetime() throws SQLException { return RowIdLifetime.ROWID_UNSUPPORTED; }

    @Override public boolean allProceduresAreCallable() throws SQLException { return false; }
    @Override public boolean allTablesAreSelectable() throws SQLException { return true; }
    @Override public boolean nullsAreSortedHigh() throws SQLException { return false; }
    @Override public boolean nullsAreSortedLow() throws SQLException { return false; }
    @Override public boolean nullsAreSortedAtStart() throws SQLException { return true; }
    @Override public boolean nullsAreSortedAtEnd() throws SQLException { return false; }
    @Override public boolean usesLocalFiles() throws SQLException { return false; }
    @Override public boolean usesLocalFilePerTable() throws SQLException { return false; }
    @Override public boolean supportsMixedCaseIdentifiers() throws SQLException { return false; }
    @Override public boolean storesUpperCaseIdentifiers() throws SQLException { return true; }
    @Override public boolean storesLowerCaseIdentifiers() throws SQLException { return false; }
    @Override public boolean storesMixedCaseIdentifiers() throws SQLException { return false; }
    @Override public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { return true; }
    @Override public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { return false; }
    @Override public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { return false; }
    @Override public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { return false; }
    @Override public boolean supportsAlterTableWithAddColumn() throws SQLException { return false; }
    @Override public boolean supportsAlterTableWithDropColumn() throws SQLException { return false; }
    @Override public boolean supportsColumnAliasing() throws SQLException { return true; }
    @Override public boolean nullPlusNonNullIsNull() throws SQLException { return true; }
    @Override public boolean supportsConvert() throws SQLException { return true; }
    /**
     * Claims support for every pair of types, without looking at either argument.
     */
    @Override public boolean supportsConvert(int fromType, int toType) throws SQLException { return true; }
    @Override public boolean supportsTableCorrelationNames() throws SQLException { return true; }
    @Override public boolean supportsDifferentTableCorrelationNames() throws SQLException { return false; }
    @Override public boolean supportsExpressionsInOrderBy() throws SQLException { return true; }
    @Override public boolean supportsOrderByUnrelated() throws SQLException { return true; }
    @Override public boolean supportsGroupBy() throws SQLException { return true; }
    @Override public boolean supportsGroupByUnrelated() throws SQLException { return true; }
    @Override public boolean supportsGroupByBeyondSelect() throws SQLException { return true; }
    @Override public boolean supportsLikeEscapeClause() throws SQLException { return true; }
    @Override public boolean supportsMultipleResultSets() throws SQLException { return false; }
    @Override public boolean supportsMultipleTransactions() throws SQLException { return true; }
    @Override public boolean supportsNonNullableColumns() throws SQLException { return true; }
    @Override public boolean supportsMinimumSQLGrammar() throws SQLException { return true; }
    @Override public boolean supportsCoreSQLGrammar() throws SQLException { return true; }
    @Override public boolean supportsExtendedSQLGrammar() throws SQLException { return false; }
    @Override public boolean supportsANSI92EntryLevelSQL() throws SQLException { return true; }
    @Override public boolean supportsANSI92IntermediateSQL() throws SQLException { return false; }
    @Override public boolean supportsANSI92FullSQL() throws SQLException { return false; }
    @Override public boolean supportsIntegrityEnhancementFacility() throws SQLException { return false; }
    @Override public boolean supportsOuterJoins() throws SQLException { return true; }
    @Override public boolean supportsFullOuterJoins() throws SQLException { return true; }
    @Override public boolean supportsLimitedOuterJoins() throws SQLException { return true; }
    @Override public boolean supportsSchemasInDataManipulation() throws SQLException { return true; }
    @Override public boolean supportsSchemasInProcedureCalls() throws SQLException { return false; }
    @Override public boolean supportsSchemasInTableDefinitions() throws SQLException { return false; }
    @Override public boolean supportsSchemasInIndexDefinitions() throws SQLException { return false; }
    @Override public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { return false; }
    @Override public boolean supportsCatalogsInDataManipulation() throws SQLException { return false; }
    @Override public boolean supportsCatalogsInProcedureCalls() throws SQLException { return false; }
    @Override public boolean supportsCatalogsInTableDefinitions() throws SQLException { return false; }
    @Override public boolean supportsCatalogsInIndexDefinitions() throws SQLException { return false; }
    @Override public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { return false; }
    /**
     * Positioned updates and deletes need named cursors, so both follow impl.supportsCursorNames.
     */
    @Override public boolean supportsPositionedDelete() throws SQLException { return impl.supportsCursorNames(); }
    @Override public boolean supportsPositionedUpdate() throws SQLException { return impl.supportsCursorNames(); }
    @Override public boolean supportsSelectForUpdate() throws SQLException { return false; }
    @Override public boolean supportsStoredProcedures() throws SQLException { return true; }
    @Override public boolean supportsSubqueriesInComparisons() throws SQLException { return true; }
    @Override public boolean supportsSubqueriesInExists() throws SQLException { return true; }
    @Override public boolean supportsSubqueriesInIns() throws SQLException { return true; }
    @Override public boolean supportsSubqueriesInQuantifieds() throws SQLException { return true; }
    @Override public boolean supportsCorrelatedSubqueries() throws SQLException { return true; }
    @Override public boolean supportsUnion() throws SQLException { return true; }
    @Override public boolean supportsUnionAll() throws SQLException { return true; }
    @Override public boolean supportsOpenCursorsAcrossCommit() throws SQLException { return true; }
    @Override public boolean supportsOpenCursorsAcrossRollback() throws SQLException { return false; }
    @Override public boolean supportsOpenStatementsAcrossCommit() throws SQLException { return true; }
    @Override public boolean supportsOpenStatementsAcrossRollback() throws SQLException { return true; }

    /**
     * In these limit methods, 0 means no limit or not known, as JDBC defines it; 128 is the
     * longest name of that kind.
     */
    @Override public int getMaxBinaryLiteralLength() throws SQLException { return 0; }
    @Override public int getMaxCharLiteralLength() throws SQLException { return 0; }
    @Override public int getMaxColumnNameLength() throws SQLException { return 128; }
    @Override public int getMaxColumnsInGroupBy() throws SQLException { return 0; }
    @Override public int getMaxColumnsInIndex() throws SQLException { return 0; }
    @Override public int getMaxColumnsInOrderBy() throws SQLException { return 0; }
    @Override public int getMaxColumnsInSelect() throws SQLException { return 0; }
    @Override public int getMaxColumnsInTable() throws SQLException { return 0; }
    @Override public int getMaxConnections() throws SQLException { return 0; }
    @Override public int getMaxCursorNameLength() throws SQLException { return 0; }
    @Override public int getMaxIndexLength() throws SQLException { return 0; }
    @Override public int getMaxSchemaNameLength() throws SQLException { return 128; }
    @Override public int getMaxProcedureNameLength() throws SQLException { return 128; }
    @Override public int getMaxCatalogNameLength() throws SQLException { return 128; }
    @Override public int getMaxRowSize() throws SQLException { return 0; }
    @Override public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { return true; }
    @Override public int getMaxStatementLength() throws SQLException { return 0; }
    @Override public int getMaxStatements() throws SQLException { return 0; }
    @Override public int getMaxTableNameLength() throws SQLException { return 128; }
    @Override public int getMaxTablesInSelect() throws SQLException { return 0; }
    @Override public int getMaxUserNameLength() throws SQLException { return 128; }

    /** BaseConnection runs at read committed, the one level it takes. */
    @Override public int getDefaultTransactionIsolation() throws SQLException { return Connection.TRANSACTION_READ_COMMITTED; }
    /**
     * True only for READ_COMMITTED.
     */
    @Override public boolean supportsTransactionIsolationLevel(int level) throws SQLException { return level == getDefaultTransactionIsolation(); }
    @Override public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { return false; }
    @Override public boolean supportsDataManipulationTransactionsOnly() throws SQLException { return supportsTransactions(); }
    /**
     * Data definition statements commit the open transaction.
     */
    @Override public boolean dataDefinitionCausesTransactionCommit() throws SQLException { return true; }
    @Override public boolean dataDefinitionIgnoredInTransactions() throws SQLException { return false; }
    @Override public boolean supportsSavepoints() throws SQLException { return false; }
    @Override public boolean autoCommitFailureClosesAllResultSets() throws SQLException { return false; }

    /**
     * && binds tighter than ||, so TYPE_FORWARD_ONLY is always accepted, TYPE_SCROLL_INSENSITIVE
     * only when impl supports scrollable result sets, and TYPE_SCROLL_SENSITIVE never.
     */
    @Override public boolean supportsResultSetType(int type) throws SQLException { return type == ResultSet.TYPE_FORWARD_ONLY || type == ResultSet.TYPE_SCROLL_INSENSITIVE && impl.supportsScrollableResultSets(); }
    /**
     * Only CONCUR_READ_ONLY, and only with a result set type that supportsResultSetType accepts.
     */
    @Override public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException { return supportsResultSetType(type) && concurrency == ResultSet.CONCUR_READ_ONLY; }
    @Override public boolean ownUpdatesAreVisible(int type) throws SQLException { return false; }
    @Override public boolean ownDeletesAreVisible(int type) throws SQLException { return false; }
    @Override public boolean ownInsertsAreVisible(int type) throws SQLException { return false; }
    @Override public boolean othersUpdatesAreVisible(int type) throws SQLException { return false; }
    @Override public boolean othersDeletesAreVisible(int type) throws SQLException { return false; }
    @Override public boolean othersInsertsAreVisible(int type) throws SQLException { return false; }
    @Override public boolean updatesAreDetected(int type) throws SQLException { return false; }
    @Override public boolean deletesAreDetected(int type) throws SQLException { return false; }
    @Override public boolean insertsAreDetected(int type) throws SQLException { return false; }
    @Override public boolean supportsBatchUpdates() throws SQLException { return impl.supportsBatchExecution(); }
    /**
     * Only the one holdability held in impl's ResultSetProperties is accepted.
     */
    @Override public boolean supportsResultSetHoldability(int holdability) throws SQLException { return holdability == getResultSetHoldability(); }
    @Override public int getResultSetHoldability() throws SQLException { return impl.getResultSetProperties().holdability; }
    @Override public boolean locatorsUpdateCopy() throws SQLException { return false; }
    /** True when the connection has a statement pool (MaxPooledStatements above 0). */
    @Override public boolean supportsStatementPooling() throws SQLException { return impl.baseConnection.getStatementPoolMonitor() != null; }
    @Override public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { return false; }
    @Override public boolean supportsNamedParameters() throws SQLException { return false; }
    @Override public boolean supportsMultipleOpenResults() throws SQLException { return false; }
    @Override public boolean supportsGetGeneratedKeys() throws SQLException { return false; }
    @Override public boolean generatedKeyAlwaysReturned() throws SQLException { return false; }

    /**
     * Every client information length comes from CLIENT_INFO_LENGTH, the same value
     * getClientInfoProperties reports as MAX_LEN.
     */
    @Override public int getClientApplicationNameLength() throws SQLException { return CLIENT_INFO_LENGTH; }
    @Override public int getClientHostNameLength() throws SQLException { return CLIENT_INFO_LENGTH; }
    @Override public int getClientUserLength() throws SQLException { return CLIENT_INFO_LENGTH; }
    @Override public int getClientAccountingInfoLength() throws SQLException { return CLIENT_INFO_LENGTH; }
    @Override public int getClientProgramIDLength() throws SQLException { return CLIENT_INFO_LENGTH; }
    @Override public int getClientActionLength() throws SQLException { return CLIENT_INFO_LENGTH; }
    @Override public int getClientIDLength() throws SQLException { return CLIENT_INFO_LENGTH; }
    @Override public int getClientModuleLength() throws SQLException { return CLIENT_INFO_LENGTH; }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        // Succeeds for any class or interface this object is an instance of, such as
        // DatabaseMetaData or ExtDatabaseMetaData.
        if (iface.isInstance(this))
            return iface.cast(this);
        // Any other target raises error 6011 with SQLState 0A000, the standard class for a feature
        // that is not supported.
        throw impl.exceptionFactory.createException(6011, new String[] { "unwrap to " + iface.getName() }, "0A000");
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        // Uses the same test as unwrap, so it is true exactly when unwrap would succeed.
        return iface.isInstance(this);
    }
}
