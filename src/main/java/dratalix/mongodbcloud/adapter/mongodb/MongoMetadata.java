package dratalix.mongodbcloud.adapter.mongodb;

import dratalix.mongodbcloud.adapter.mongodb.schemainfo.MongoColumn;

/**
 * The session settings that sampled columns read while their SQL types and names are resolved,
 * and the factory of new sampled columns.
 */
public interface MongoMetadata {
    public static String revision = "$Revision: #1 $";

    /** Observed string sizes above this limit make a column LONGVARCHAR. */
    int getVarcharLimit();

    /** The VARCHAR length, or the factor applied to the observed size when isStringLengthFactor. */
    double getStringLength();

    /**
     * When true, getStringLength is a factor applied to the observed size rather than a fixed
     * length.
     */
    boolean isStringLengthFactor();

    int getMaxStringLength();

    int getMinStringLength();

    /** The NameNormalizer style of column and table names. */
    int getNameStyle();

    boolean isUpperCaseNames();

    /** A new sampled column for the field at the dotted path, with the field's own name. */
    MongoColumn createColumn(String path, String fieldName);
}
