/*
 * Serves as the abstract base for a data source's native model: packages of objects read from or
 * written to an XML map, named option sets, and a cache of MetaField entries for the source's
 * objects. Subclasses supply the source-specific parts: package creation, object counts and
 * attributes, the native version, and the discovery run in bindObject. A saved map goes through
 * load, which checks the format and native versions before readBody parses options and packages.
 * prepareSchema then validates options and resolves each package's relationships, and write emits
 * the same XML shape that load accepts. Several concrete methods are default hooks for subclasses
 * to override.
 */
package dratalix.mongodbcloud.adapter.metadata;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import dratalix.mongodbcloud.adapter.DataAdapter;
import dratalix.mongodbcloud.adapter.ErrorFactory;
import dratalix.mongodbcloud.adapter.schematool.Schema;
import dratalix.mongodbcloud.sql.SqlException;
import dratalix.mongodbcloud.sql.map.NumberMapper;
import dratalix.mongodbcloud.sql.types.TypeChecks;

public abstract class NativeMetadata extends MetadataElement {
    static String REVISION = "$Revision: #14 $";
    final MetaDatabase context;

    /**
     * Set only by setPackages, which readPackages also calls. Until then it is null, so
     * setPackages or a successful load must come before prepareSchema, write, getPackageAt or
     * getPackageCount.
     */
    private MetaPackage[] packages;
    /**
     * This map is only ever added to, so after a second setPackages the names of earlier packages
     * still resolve. A repeated name keeps the later package.
     */
    private final HashMap<String, MetaPackage> packagesByName;
    /**
     * Written out as the version attribute, and load returns false for a map whose version
     * differs.
     */
    private final int FORMAT_VERSION = 11;

    private final HashMap<String, OptionSet> optionSets;

    protected MetaPackage currentPackage;
    /**
     * Serves as a factory for MetaField entries. It belongs to currentPackage, which the
     * constructor creates but does not place in packages.
     */
    MetaObject objectFactory;
    /**
     * Keyed by object name and filled by populateFields, or on demand by getObject.
     */
    HashMap<String, MetaField> objectCache;
    private boolean loaded;
    protected DataAdapter database;

    protected NativeMetadata(final MetaDatabase context) {
        packagesByName = new HashMap<String, MetaPackage>();
        optionSets = new HashMap<String, OptionSet>();
        this.context = context;
        // createPackage is abstract and called from this constructor, so an override runs before
        // the subclass's own field initializers and must not rely on them.
        this.currentPackage = createPackage();
        this.objectFactory = this.currentPackage.createObject();
        this.objectCache = new HashMap<String, MetaField>();
    }

    public void populateFields(final DataAdapter source) {
        final int count = getObjectCount();
        // Creates one field per object index, passing the index along. An object whose name
        // repeats replaces the earlier cache entry.
        for (int i = 0; i < count; i++) {
            final String objectName = getObjectName(i);
            final MetaField field = objectFactory.createField(objectName, i);
            objectCache.put(objectName, field);
        }

    }

    /**
     * The node the model is built for and read through.
     */
    public void setDatabase(final DataAdapter database) {
        this.database = database;
    }

    public MetaDatabase getContext() {
        return context;
    }

    final MetaField getObject(final String name) {
        // A name populateFields did not see gets a field created on first request with index 0.
        // Later calls return that same cached field.
        MetaField field = objectCache.get(name);
        if (null == field) {
            field = objectFactory.createField(name, 0);
            objectCache.put(name, field);
        }
        return field;
    }

    protected abstract MetaPackage createPackage();

    public OptionSet getOptionSet(final String optionSetName) {
        return optionSets.get(optionSetName);
    }

    public void addOptionSet(final OptionSet optionSet) {
        optionSets.put(optionSet.getName(), optionSet);
    }

    public MetaPackage getPackage(final String name) {
        return packagesByName.get(name);
    }

    public boolean load(
            final String nativeVersion,
            final InputStream content,
            final String docBase) throws SqlException {
        final XMLInputFactory factory = DataAdapter.getXmlInputFactory();
        XMLStreamReader reader;

        int event;

        try {
            reader = factory.createXMLStreamReader(content, "UTF-8");
            event = reader.next();
            while (event != XMLStreamReader.END_DOCUMENT) {
                if (event == XMLStreamReader.START_ELEMENT) {
                    requireElement(reader, "Native");
                    final int version = readIntAttribute(reader, null, "version", 0);
                    final int resourceVersion = readIntAttribute(reader, null, "nativeVersion", 0);
                    // The nativeVersion check comes first, so a map lacking that attribute, which
                    // reads as 0, raises error 9547 even when its format version would also
                    // mismatch.
                    if (0 == resourceVersion) {
                        throw ErrorFactory.messageError(9547, new Object[] { docBase, docBase });
                    }

                    // A version mismatch is not an error: load returns false without reading the
                    // body.
                    if (version != FORMAT_VERSION) {
                        return false;
                    }

                    if (getNativeVersion() != resourceVersion) {
                        return false;
                    }

                    readBody(reader);
                }
                event = reader.next();
            }
            reader.close();
        } catch (final XMLStreamException xse) {
            throw ErrorFactory.xmlError(xse);
        }

        return true;
    }

    public void prepareSchema(final DataAdapter source, final ArrayList<Schema> definedSchemas) {
        // Options are validated before any relationship is resolved. validateOptions declares
        // SqlException while prepareSchema declares nothing, so SqlException must be unchecked.
        validateOptions(definedSchemas);
        final int count = packages.length;
        for (int i = 0; i < count; i++) {
            packages[i].resolveRelationships();
        }
    }

    public void readBody(final XMLStreamReader reader) throws XMLStreamException {
        int event = reader.next();
        // Reads the children of Native until its end tag. This works only if readOptions and
        // readPackages each return on the end tag of the element they were given. Any element
        // other than Options must be Packages.
        while (event != XMLStreamReader.END_ELEMENT) {
            if (event == XMLStreamReader.START_ELEMENT) {
                if ("Options".equals(reader.getLocalName())) {
                    readOptions(reader);
                } else {
                    requireElement(reader, "Packages");
                    readPackages(reader);
                }
            }
            event = reader.next();
        }
    }

    protected void readOptions(final XMLStreamReader reader) throws XMLStreamException {
        int event = reader.next();
        while (event != XMLStreamReader.END_ELEMENT) {
            if (event == XMLStreamReader.START_ELEMENT) {
                requireElement(reader, "OptionSet");
                final OptionSet optionSet = new OptionSet();
                optionSet.readAttributes(reader);
                // A repeated option set name replaces the earlier set.
                optionSets.put(optionSet.name, optionSet);
            }
            event = reader.next();
        }
    }

    protected void readPackages(final XMLStreamReader reader) throws XMLStreamException {
        final ArrayList<MetaPackage> packageList = new ArrayList<MetaPackage>();
        int event = reader.next();
        // Packages are collected in document order, which getPackageAt and writeNative later
        // follow.
        while (event != XMLStreamReader.END_ELEMENT) {
            if (event == XMLStreamReader.START_ELEMENT) {
                requireElement(reader, "Package");
                final MetaPackage packageRef = createPackage();
                packageRef.readXml(reader);
                packageList.add(packageRef);
            }
            event = reader.next();
        }
        setPackages(packageList);
    }

    public void setPackages(final ArrayList<MetaPackage> packageList) {
        // The array keeps every package, duplicates included, while the name map holds one per
        // name.
        packages = new MetaPackage[packageList.size()];
        packageList.toArray(packages);
        for(final MetaPackage pack : packages) {
            packagesByName.put(pack.getName(), pack);
        }
    }

    public void write(final OutputStream output) {
        try {
            final XMLStreamWriter rawWriter = DataAdapter.getXmlOutputFactory().createXMLStreamWriter(output, "UTF-8");
            final XMLStreamWriter writer = new IndentingXmlWriter(rawWriter);
            writer.writeStartDocument();
            writeNative(writer);
            writer.writeEndDocument();
            writer.flush();
            writer.close();
        } catch (final XMLStreamException xse) {
            // write declares no exceptions, so the exception ErrorFactory.xmlError returns must be
            // unchecked.
            throw ErrorFactory.xmlError(xse);
        }
    }

    final void writeNative(final XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartElement("Native");
        writer.writeNamespace(null, "http://datadirect.com/cloud/native");
        writer.writeAttribute("version", Integer.toString(FORMAT_VERSION));
        // These are the two values load compares, so a written map reloads only into an instance
        // with the same getNativeVersion.
        writer.writeAttribute("nativeVersion", Integer.toString(getNativeVersion()));

        // The hook runs while the Native start tag is still open, so an override may add
        // attributes. readBody accepts only Options and Packages children, though.
        writeExtra(writer);

        // The Options element is left out when there are none, and readBody accepts its absence.
        // Option sets come out in HashMap order.
        if (!optionSets.isEmpty()) {
            writer.writeStartElement("Options");
            for (final OptionSet optionSet : optionSets.values()) {
                optionSet.writeXml(writer);
            }
            writer.writeEndElement(); // Options
        }

        // Packages is written even when empty, but packages must already be set.
        writer.writeStartElement("Packages");
        for (final MetaPackage packageRef : packages) {
            packageRef.writeXml(writer);
        }
        writer.writeEndElement(); // Packages

        writer.writeEndElement(); // Native
    }

    protected void writeExtra(final XMLStreamWriter writer) throws XMLStreamException {/*OVERRIDE*/}

    public MetaPackage getPackageAt(final int index) {
        return packages[index];
    }

    public int getPackageCount() {
        return packages.length;
    }

    public MetaPackage findPackage(final String packageName) {
        return packagesByName.get(packageName);
    }

    /**
     * This default accepts any options.
     */
    protected void validateOptions(final ArrayList<Schema> definedSchemas) throws SqlException {/*OVERRIDE*/}

    public boolean supportsFeatureE() {
        return true;
    }

    public int getDefaultFlags() {
        return 0;
    }

    public void validateRefreshMode(final int mode) throws SqlException {
        // Accepts refresh modes 0 to 4. Any other value leaves the switch and raises error 9087
        // naming REFRESH_MODE.
        switch (mode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                return;
            default:
        }
        throw ErrorFactory.messageError(9087, new Object[] { "REFRESH_MODE" });
    }

    public boolean checkAccess(final TableMetadata object) throws SqlException {
        // This default allows access to every object.
        return true;
    }

    public boolean supportsFeatureG() {
        return true;
    }

    public boolean supportsFeatureH() {
        return true;
    }

    public boolean supportsFeatureI() {
        return false;
    }

    public abstract int getObjectCount();

    public abstract String getObjectName(int index);

    public abstract int getPartCount();

    public abstract int getObjectType(int index);

    public abstract String getObjectLabel(int index);

    public abstract int getObjectFlags(int index);

    public abstract Integer getObjectSize(int index);

    public abstract Integer getObjectScale(int index);

    public abstract String getObjectOwner(int index);

    public abstract Boolean isObjectNullable(int index);

    public abstract Boolean isObjectUnique(int index);

    public abstract Boolean isObjectIndexed(int index);

    public abstract Boolean isObjectReadOnly(int index);

    public abstract String getObjectComment(int index);

    public abstract Integer getObjectPrecision(int index);

    public abstract Integer getObjectRadix(int index);

    public abstract Integer getObjectOrdinal(int index);

    public abstract Integer getObjectDefault(int index);

    public abstract Integer getColumnSize(MetaField field);
    
    public abstract Integer getDecimalDigits(MetaField field);

    public abstract int getNativeVersion(); // Used in load/save of metadata

    public abstract String getNativeName();

    /**
     * Builds the native model from the data source (the discovery run when no saved map is used).
     */
    protected abstract void bindObject(DataAdapter source);

    /**
     * Builds the native model like bindObject; includeEmpty also keeps objects that have no data.
     */
    protected void initializeNativeMetaData(final DataAdapter source,
                                final boolean includeEmpty) {
        // This default passes only source to bindObject, so includeEmpty matters only to a
        // subclass that overrides this method.
        bindObject(source);
    }

    public abstract String getVendorName();

    public abstract String getProductName();

    public Integer getTypeInfo(final int index) {
        // Returns 3 when TypeChecks.isNumericType accepts the object's flags and 0 otherwise, both
        // boxed through NumberMapper.toInteger.
        if (TypeChecks.isNumericType(getObjectFlags(index))) {
            return NumberMapper.toInteger(3);
        }
        return NumberMapper.toInteger(0);
    }

}
