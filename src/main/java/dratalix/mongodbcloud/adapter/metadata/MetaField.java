/*
 * Describes one column of a MetaObject: its native type, nullability and write flags, size
 * attributes, primary-key ordinal, an optional OptionSet, and a bit mask of the filter operators
 * it supports. Each attribute read from or written to a Field XML element is measured against a
 * per-native-type default field fetched from the owner's schema metadata. Only values that differ
 * from that default reach the XML, and absent ones fall back to it on reading. The SQL type is
 * assigned later through setSqlType and checked by checkHsqlType when the owning object validates.
 */
package dratalix.mongodbcloud.adapter.metadata;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import dratalix.mongodbcloud.adapter.query.Expression;
import dratalix.mongodbcloud.sql.error.ErrorFactory;
import dratalix.mongodbcloud.sql.types.SqlType;

/**
 * Subclasses supply getJdbcType and may override writeExtra to add their own attributes to the
 * Field element.
 */
public abstract class MetaField extends MetadataElement
{
    static String revision = "$Revision: #6 $";

    //-- Static values for filterable attribute

    public static final int	FLAG_NONE	= 0;
	/**
	 * Each filter flag is a distinct bit, so the filterable mask can combine them; isFilterableBy
	 * maps one Expression operator code to one of these bits.
	 */
	public static final int	FLAG_EQUAL	= 0x001;
	public static final int	FLAG_NOT_EQUAL	= 0x002;
	public static final int	FLAG_GREATER_EQUAL	= 0x004;
	public static final int	FLAG_GREATER	= 0x008;
	public static final int	FLAG_LESS_EQUAL	= 0x010;
	public static final int	FLAG_LESS	= 0x020;
	public static final int	FLAG_IS_NULL	= 0x040;
	public static final int	FLAG_IN	= 0x080;
	public static final int	FLAG_EXISTS	= 0x100;
	public static final int	FLAG_NOT	= 0x200;

    /**
     * The OR of the ten bits 0x001 through 0x200, allowing every operator that isFilterableBy
     * maps.
     */
    public static final int	FLAG_ALL = 0x3FF;

    //-- Member variables

	protected final MetaObject owner;
	/**
	 * Set once at construction; MetaObject.readFields passes the field's position in its Fields
	 * list here (0, 1, 2 and so on).
	 */
	protected final int type;
	/**
	 * Key used to look up this field's per-type defaults in the schema metadata; writeXml always
	 * writes it as the nativeType attribute.
	 */
	protected final String nativeType;

    /**
     * These initial values only hold until readAttributes replaces every flag with the XML value
     * or the per-type default.
     */
    protected boolean nullable = true;
    protected boolean unique;
    protected boolean updateable = true;
    protected boolean createable = true;
    protected boolean generated;
    protected boolean refid;
    protected boolean rowid;
    protected boolean caseSensitive;
    protected boolean externalId;
	protected int length;
	protected int precision;
	protected int scale;
	/**
	 * Bit mask of the FLAG_ constants, tested by isFilterableBy.
	 */
	protected int filterable;
    /**
     * Stays -1 unless read or set otherwise; readAttributes turns -1 into 0 for a rowid field.
     */
    protected int primaryKeyOrdinal = -1;

    /**
     * The copy constructor and copyNameFrom take the same OptionSet reference, so copied fields
     * share one set.
     */
    protected OptionSet optionSet;

	protected String defaultValue;
    protected String label;
	protected String tag;

    /**
     * Null until setSqlType is called; getHsqlTypeCode dereferences it, and checkHsqlType requires
     * it to be set.
     */
    protected SqlType hsqlType;

    //-----------------------------------------------------------------------
    // Construction
    //-----------------------------------------------------------------------

    protected MetaField(MetaObject owner, String nativeType, int type)
    {
        this.owner = owner;
        this.type = type;
        this.nativeType = nativeType;
    }

    /**
     * Copies every attribute except tag from source into a field owned by the given object, so a
     * field can be cloned into another owner; type and nativeType are final, so they can only be
     * taken over here.
     */
    protected MetaField(MetaObject owner, MetaField source)
    {
        this.owner = owner;
        this.name = source.name;
        this.type = source.type;
        this.nativeType = source.nativeType;
        this.nullable = source.nullable;
        this.unique = source.unique;
        this.updateable = source.updateable;
        this.createable = source.createable;
        this.refid = source.refid;
        this.rowid = source.rowid;
        this.caseSensitive = source.caseSensitive;
        this.externalId = source.externalId;
        this.length = source.length;
        this.precision = source.precision;
        this.scale = source.scale;
        this.filterable = source.filterable;
        this.primaryKeyOrdinal = source.primaryKeyOrdinal;
        this.defaultValue = source.defaultValue;
        this.label = source.label;
        this.generated = source.generated;
        this.optionSet = source.optionSet;
        this.hsqlType = source.hsqlType;
    }

    /**
     * Compares name, nativeType, every boolean flag, the size attributes and filterable, plus
     * defaultValue and label with null-tolerant equality; type, primaryKeyOrdinal, optionSet and
     * hsqlType are not compared, so fields differing only there still count as the same. name and
     * nativeType must be non-null on this field.
     */
    public boolean isSameAs(MetaField source)
    {
        if (!this.name.equals(source.name)) return false;
        if (!this.nativeType.equals(source.nativeType)) return false;
        if (this.nullable != source.nullable) return false;
        if (this.unique != source.unique) return false;
        if (this.updateable != source.updateable) return false;
        if (this.generated != source.generated) return false;
        if (this.createable != source.createable) return false;
        if (this.refid != source.refid) return false;
        if (this.rowid != source.rowid) return false;
        if (this.caseSensitive != source.caseSensitive) return false;
        if (this.externalId != source.externalId) return false;
        if (this.length != source.length) return false;
        if (this.precision != source.precision) return false;
        if (this.scale != source.scale) return false;
        if (this.filterable != source.filterable) return false;

		if (!equalsNullable(this.defaultValue, source.defaultValue)) return false;
		if (!equalsNullable(this.label, source.label)) return false;

        return true;
    }

    /**
     * Two nulls count as equal and a single null as unequal: (null, null) gives true, (null, "x")
     * gives false.
     */
    protected static boolean equalsNullable(String a, String b)
    {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return a.equals(b);
    }

    //-----------------------------------------------------------------------
    // Copying
    //-----------------------------------------------------------------------

    @Override
    protected void copyNameFrom(MetadataElement source)
    {
        super.copyNameFrom(source);

        // The source must be a MetaField or this cast throws ClassCastException; type and
        // nativeType stay as this field's own because they are final.
        MetaField sourceField = (MetaField)source;
        this.nullable = sourceField.nullable;
        this.unique = sourceField.unique;
        this.generated = sourceField.generated;
        this.updateable = sourceField.updateable;
        this.createable = sourceField.createable;
        this.refid = sourceField.refid;
        this.rowid = sourceField.rowid;
        this.caseSensitive = sourceField.caseSensitive;
        this.externalId = sourceField.externalId;
        this.length = sourceField.length;
        this.precision = sourceField.precision;
        this.scale = sourceField.scale;
        this.filterable = sourceField.filterable;
        this.primaryKeyOrdinal = sourceField.primaryKeyOrdinal;
        this.optionSet = sourceField.optionSet;
        this.defaultValue = sourceField.defaultValue;
        this.label = sourceField.label;
        this.hsqlType = sourceField.hsqlType;
    }

    //-----------------------------------------------------------------------
    // XML I/O
    //-----------------------------------------------------------------------

	protected void readAttributes(XMLStreamReader reader)
	throws XMLStreamException
	{
		this.name = reader.getAttributeValue(null, "name");
        // The default field for this native type supplies the fallback for every attribute absent
        // from the element; writeXml compares against the same object, so omitted attributes come
        // back unchanged.
        MetaField defaults = this.owner.schema.metadata.getObject(this.nativeType);
		this.nullable = readBooleanAttribute(reader, null, "nullable", defaults.nullable);
		this.unique = readBooleanAttribute(reader, null, "unique", defaults.unique);
        this.generated = readBooleanAttribute(reader, null, "generated", defaults.generated);
		this.updateable = readBooleanAttribute(reader, null, "updateable", defaults.updateable);
		this.createable = readBooleanAttribute(reader, null, "createable", defaults.createable);
		this.refid = readBooleanAttribute(reader, null, "refid", defaults.refid);
		this.rowid = readBooleanAttribute(reader, null, "rowid", defaults.rowid);
		this.caseSensitive = readBooleanAttribute(reader, null, "caseSensitive", defaults.caseSensitive);
		this.externalId = readBooleanAttribute(reader, null, "externalId", defaults.externalId);
		this.length = readIntAttribute(reader, null, "length", defaults.length);
		this.precision = readIntAttribute(reader, null, "precision", defaults.precision);
		this.scale = readIntAttribute(reader, null, "scale", defaults.scale);
		this.filterable = readIntAttribute(reader, null, "filterable", defaults.filterable);
        this.primaryKeyOrdinal = readIntAttribute(reader, null, "primaryKeyOrdinal", defaults.primaryKeyOrdinal);
		// A rowid field whose ordinal is still -1 becomes key part 0: rowid="true" with no
		// primaryKeyOrdinal and a default of -1 gives 0, while primaryKeyOrdinal="2" is kept as 2.
		if ((this.primaryKeyOrdinal == -1) && (this.rowid)) this.primaryKeyOrdinal = 0;
        String value = reader.getAttributeValue(null, "optionSet");
        // Only the set's name is stored in XML; the OptionSet object comes from the owner's
        // context by that name, and an absent attribute leaves the field's current value, null for
        // a new field.
        if (value != null) this.optionSet = this.owner.getContext().getOptionSet(value);
		// defaultValue and label have no per-type fallback: an absent attribute means null.
		this.defaultValue = reader.getAttributeValue(null, "defaultValue");
        this.label = reader.getAttributeValue(null, "label");
		// Skips forward to this element's END_ELEMENT so the caller resumes after the Field
		// element, ignoring any nested content: depth counts the elements still open.
		for (int e = reader.getEventType(), depth = 0;
                (e != XMLStreamConstants.END_ELEMENT) || (--depth > 0);
                e = reader.next())
			if (e == XMLStreamConstants.START_ELEMENT) depth++;
	}

	final void writeXml(XMLStreamWriter writer)
	throws XMLStreamException
	{
		// writeEmptyElement keeps the element open for attributes until the next element is
		// written, so every attribute, including those from writeExtra, must follow it here.
		writer.writeEmptyElement("Field");
        writer.writeAttribute("name", this.name);
        writer.writeAttribute("nativeType", this.nativeType);
        // Same defaults lookup as readAttributes; each attribute below is written only when it
        // differs, keeping the XML minimal.
        MetaField defaults = this.owner.schema.metadata.getObject(this.nativeType);
        if (this.nullable != defaults.nullable)
			writer.writeAttribute("nullable", Boolean.toString(this.nullable));
        if (this.unique != defaults.unique)
			writer.writeAttribute("unique", Boolean.toString(this.unique));
        if (this.generated != defaults.generated)
			writer.writeAttribute("generated", Boolean.toString(this.generated));
        if (this.updateable != defaults.updateable)
			writer.writeAttribute("updateable", Boolean.toString(this.updateable));
        if (this.createable != defaults.createable)
			writer.writeAttribute("createable", Boolean.toString(this.createable));
        if (this.refid != defaults.refid)
			writer.writeAttribute("refid", Boolean.toString(this.refid));
        // primaryKeyOrdinal is written only when rowid equals its default; when rowid differs,
        // readAttributes derives the ordinal, setting 0 if it comes out -1.
        if (this.rowid != defaults.rowid)
			writer.writeAttribute("rowid", Boolean.toString(this.rowid));
        else if (this.primaryKeyOrdinal != defaults.primaryKeyOrdinal)
			writer.writeAttribute("primaryKeyOrdinal", Integer.toString(this.primaryKeyOrdinal));
        if (this.externalId != defaults.externalId)
			writer.writeAttribute("externalId", Boolean.toString(this.externalId));
        if (this.caseSensitive != defaults.caseSensitive)
			writer.writeAttribute("caseSensitive", Boolean.toString(this.caseSensitive));
		if (this.length != defaults.length)
			writer.writeAttribute("length", Integer.toString(this.length));
		if (this.precision != defaults.precision)
			writer.writeAttribute("precision", Integer.toString(this.precision));
		if (this.scale != defaults.scale)
			writer.writeAttribute("scale", Integer.toString(this.scale));
		if (this.filterable != defaults.filterable)
			writer.writeAttribute("filterable", Integer.toString(this.filterable));
        // These three are compared with null rather than the defaults, mirroring readAttributes,
        // which has no fallback for them.
        if (this.optionSet != null)
            writer.writeAttribute("optionSet", this.optionSet.name);
		if (this.defaultValue != null)
			writer.writeAttribute("defaultValue", this.defaultValue);
        if (this.label != null)
			writer.writeAttribute("label", this.label);

// Runs last, while the empty Field element still accepts attributes.
writeExtra(writer);
	}

    /**
     * Hook that does nothing here; an override may add attributes, but writing an element would
     * close the empty Field first and make the new element its sibling.
     */
    protected void writeExtra(XMLStreamWriter writer)
    throws XMLStreamException { }

    //-----------------------------------------------------------------------
    // Validation and object linking
    //-----------------------------------------------------------------------

    protected void checkHsqlType()
    {
        // The native driver must have assigned an SQL type to this field
        ErrorFactory.isTrue(this.hsqlType != null, "expecting native driver to set hsqlType");
    }

	/**
	 * Accepts only an element named Child through requireElement and reads nothing from it.
	 */
	protected void readChild(XMLStreamReader reader)
	throws XMLStreamException
	{
        requireElement(reader, "Child");
	}

    //-----------------------------------------------------------------------
    // Getters and setters
    //-----------------------------------------------------------------------

	public int getType()				{ return this.type; }
    public MetaObject getOwner()        { return this.owner; }
    public OptionSet getOptionSet()     { return this.optionSet; }

	public String getNativeType()		{ return this.nativeType; }
    public String getNativeTypeName()   { return this.nativeType; }
	public abstract int getJdbcType();
	/**
	 * Requires setSqlType to have been called; while hsqlType is null this throws
	 * NullPointerException.
	 */
	public int getHsqlTypeCode()		{ return this.hsqlType.typeCode; }

	public boolean isNullable()						{ return this.nullable; }
	public void setNullable(boolean flag)			{ this.nullable = flag; }

	public boolean isUnique()						{ return this.unique; }
	public void setUnique(boolean unique)			{ this.unique = unique; }

	public boolean isGenerated()					{ return this.generated; }
	public void setGenerated(boolean generated)		{ this.generated = generated; }

	public boolean isUpdateable()					{ return this.updateable; }
	public void setUpdateable(boolean flag)			{ this.updateable = flag; }

	public boolean isRefid()						{ return this.refid; }
	public void setRefid(boolean refid)				{ this.refid = refid; }

	public boolean isRowid()						{ return this.rowid; }
	public void setRowid(boolean flag)				{ this.rowid = flag; }

	public boolean isCaseSensitive()				{ return this.caseSensitive; }
	public void setCaseSensitive(boolean flag)		{ this.caseSensitive = flag; }

	public boolean isExternalId()					{ return this.externalId; }
	public void setExternalId(boolean flag)			{ this.externalId = flag; }

	public int getLength()							{ return this.length; }
	public void setLength(int length)				{ this.length = length; }

	public int getPrecision()						{ return this.precision; }
	public void setPrecision(int precision)			{ this.precision = precision; }

	public int getScale()							{ return this.scale; }
	public void setScale(int scale)					{ this.scale = scale; }

	public int getFilterable()						{ return this.filterable; }
	public boolean hasFilterFlag(int flag)           { return false; }

    // Maps an operator code to its filter flag and tests that flag against the filterable mask
	public boolean isFilterableBy(int operator)
	{
        int mask;
        switch (operator)
        {
            case Expression.TYPE_EQUAL: mask = FLAG_EQUAL; break;
            case Expression.TYPE_GREATER_EQUAL: mask = FLAG_GREATER_EQUAL; break;
            case Expression.TYPE_GREATER: mask = FLAG_GREATER; break;
            case Expression.TYPE_LESS: mask = FLAG_LESS; break;
            case Expression.TYPE_LESS_EQUAL: mask = FLAG_LESS_EQUAL; break;
            case Expression.TYPE_NOT_EQUAL: mask = FLAG_NOT_EQUAL; break;
            case Expression.TYPE_IS_NULL: mask = FLAG_IS_NULL; break;
            // A tuple condition is the IN test, so it maps to FLAG_IN.
            case Expression.TYPE_TUPLE_CONDITION: mask = FLAG_IN; break;
            case Expression.TYPE_EXISTS: mask = FLAG_EXISTS; break;
            case Expression.TYPE_NOT: mask = FLAG_NOT; break;
            default: mask = FLAG_NONE; break;
        }
        // Every bit of the mask must be set: filterable 0x081 (EQUAL and IN) with
        // TYPE_TUPLE_CONDITION gives mask 0x080, and 0x081 & 0x080 == 0x080 is true; with
        // TYPE_LESS the mask 0x020 ANDs to 0, so the result is false.
        return (this.filterable & mask) == mask;
	}

	public void setFilterable(int flags)			{ this.filterable = flags; }

	public String getDefaultValue()					{ return this.defaultValue; }
	public void setDefaultValue(String value)		{ this.defaultValue = value; }

	public String getLabel()						{ return this.label; }
	public void setLabel(String value)				{ this.label = value; }

    public int getPrimaryKeyOrdinal()					{ return this.primaryKeyOrdinal; }
    public void setPrimaryKeyOrdinal(int ord)	{ this.primaryKeyOrdinal = ord; }

    public SqlType getSqlType()	{ return this.hsqlType; }
    /**
     * Must be called before the owner's validate, whose checkHsqlType step requires a non-null
     * type.
     */
    public void setSqlType(SqlType type)    		{ this.hsqlType = type; }

	public String getTag()					        { return this.tag; }

}
