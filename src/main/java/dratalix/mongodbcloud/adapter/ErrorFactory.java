/*
 * Builds DriverException objects for adapter errors. Each method maps one situation to a fixed
 * message number and packs its arguments into an array for the inherited builders errorFor,
 * errorWithArgs, errorWithText and errorWithCause. Static and instance methods sit side by side:
 * the static ones need no factory, and an instance also carries the Logger it was made with. Every
 * method returns the exception and none throws it, so callers decide whether to throw or record
 * it.
 */
package dratalix.mongodbcloud.adapter;

import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;

import dratalix.mongodbcloud.sql.DriverException;

public class ErrorFactory extends dratalix.mongodbcloud.sql.error.ErrorFactory
{
    static String revision = "$Revision: #11 $";


    /**
     * Given at construction and exposed as is; no method here writes to it.
     */
    public final Logger logger;


    public ErrorFactory(Logger logger)
    {
        this.logger = logger;
    }

    public DriverException invalidRange(int min, int max)
    {
        // Arguments keep their order, so invalidRange(1, 10) passes the array {1, 10} with message
        // 9518.
        return errorWithArgs(9518, new Object[]{min, max});
    }

    public DriverException invalidIndex(int index)
    {
        return errorWithArgs(9501, new Object[]{index});
    }

    public DriverException unknownName(String value) {
        return errorWithArgs(9502, new Object[]{value});
    }

    public DriverException duplicateName(String value) {
        return errorWithArgs(9503, new Object[]{value});
    }

    public DriverException mismatch(String t1, String t2)
    {
        return errorWithArgs(9551, new Object[]{t1, t2});
    }

    public DriverException invalidValueRange (String name, int min, int max)
    {
        return errorWithArgs(9514, new Object[]{name, min, max});
    }

    public DriverException missingName(String value)
    {
        return errorWithArgs(9504, new Object[]{value});
    }

    public DriverException notSupported()
    {
        return errorFor(9553);
    }

    public DriverException closedError()
    {
        return errorFor(9505);
    }

    public DriverException noConnection()
    {
        return errorFor(9506);
    }

    public DriverException wrapException(Exception e)
    {
        // Only the message is kept, not the exception, and a null message gives an array holding
        // null; xmlError, by contrast, also passes its exception as the cause.
        String msg = e.getMessage();
        return errorWithArgs(9513, new Object[]{msg});
    }


    public DriverException invalidState()
    {
        return errorFor(9516);
    }


    /**
     * A reply of the server that does not fit the request.
     */
    public static DriverException unexpectedReply(int code)
    {
        // Takes the message number from the caller, as wireError does, and both just call
        // errorFor.
        return errorFor(code);
    }

    /**
     * A failure of the wire connection, by message number.
     */
    public static DriverException wireError(int code)
    {
        return errorFor(code);
    }

    public static DriverException noResults()
    {
        return errorFor(9515);
    }

    public static DriverException xmlError(XMLStreamException e)
    {
        String msg = e.getMessage();
        // Passes the exception as the cause together with its message; the 0 argument is handed on
        // unchanged.
        return errorWithCause(e, 9517, 0, new Object[]{msg});
    }


    public DriverException unexpectedEnd()
    {
        return errorFor(9508);
    }

    public DriverException invalidCount(int count)
    {
        return errorWithArgs(9509, new Object[]{count});
    }

    public DriverException invalidValue(String val)
    {
        // Passes the value as plain text rather than in an argument array.
        return errorWithText(9510, val);
    }

    public DriverException incompatibleTypes(String t1, String t2)
    {
        return errorWithArgs(9511, new Object[]{t1, t2});
    }


    public DriverException emptyInput()
    {
        return errorFor(9512);
    }

    public DriverException unsupportedFeature()
    {
        return errorFor(9519);
    }


    public DriverException readOnlyError()
    {
        return errorFor(9520);
    }


    public DriverException timeoutError()
    {
        return errorFor(9521);
    }

    public DriverException notInitialized()
    {
        return errorFor(9522);
    }

    public DriverException nameConflict(String name1, String name2)
    {
        return errorWithArgs(9523, new Object[]{name1, name2});
    }

    public DriverException invalidPair(String t1, String t2)
    {
        return errorWithArgs(9524, new Object[]{t1, t2});
    }

    public static DriverException invalidRangeFor(String tag, int min, int max)
    {
        return errorWithArgs(9525, new Object[]{tag, min, max});
    }

    public static DriverException badObject(Object obj)
    {
        return errorWithArgs(9526, new Object[]{obj});
    }

    public DriverException badObjectPair(Object obj1, Object obj2)
    {
        return errorWithArgs(9527, new Object[]{obj1, obj2});
    }

    public static DriverException notAllowed()
    {
        return errorFor(9528);
    }

    public static DriverException noData()
    {
        return errorFor(9529);
    }

    public static DriverException relationPackageNotFound(String objectName, String relationName, String packageName)
    {
        // Arguments go in the order object, relation, package; the two relation methods below also
        // put the object and relation first.
        return errorWithArgs(9544, new Object[]{objectName, relationName, packageName});
    }

    public static DriverException relationObjectNotFound(String objectName, String relationName, String targetName)
    {
        return errorWithArgs(9530, new Object[]{objectName, relationName, targetName});
    }

    public static DriverException relationKeyPartNotFound(String objectName, String relationName, String keyPart)
    {
        return errorWithArgs(9531, new Object[]{objectName, relationName, keyPart});
    }

    public static DriverException unknownPair(String t1, String t2)
    {
        return errorWithArgs(9537, new Object[]{t1, t2});
    }

    public DriverException invalidOrdinal(int index)
    {
        return errorWithArgs(9532, new Object[]{index});
    }

    public static DriverException notSupportedHere()
    {
        return errorFor(9533);
    }


    public DriverException invalidIndexValue(int index)
    {
        return errorWithArgs(9534, new Object[]{index});
    }

    public DriverException noSuchElement()
    {
        return errorFor(9535);
    }

    public DriverException unknownType (String type)
    {
        return errorWithArgs(9536, new Object[]{type});
    }

    public DriverException invalidSize(int size)
    {
        return errorWithArgs(9538, new Object[]{size});
    }


    public DriverException duplicateEntry() {
        return errorFor(9539);
    }

    public DriverException invalidKeyword(String value) {
        return errorWithArgs(9540, new Object[]{value});
    }

    public static DriverException invalidLiteral(String value) {
        return errorWithArgs(9541, new Object[]{value});
    }


    public DriverException unsupportedOperation()
    {
        return errorFor(9542);
    }



    public static DriverException lookupFailed(String s)
    {
        // lookupFailed and lookupMissing both use message 9270 with the name and an empty second
        // argument, so their exceptions look alike.
        return errorWithArgs(9270, new String[]{s, ""});
    }

    public static DriverException lookupMissing(String name)
    {
        return errorWithArgs(9270, new String[]{name, ""});
    }

    public static DriverException invalidDimensions(int dim1, int dim2)
    {
        return errorWithArgs(9545, new Object[]{dim1, dim2});
    }

    public static DriverException closedStatement()
    {
        return errorFor(9552);
    }

    public static DriverException argumentMismatch(String name, Object arg1, Object arg2)
    {
        // The name goes in twice, as the first and third argument: argumentMismatch("x", 1, 2)
        // passes {"x", 1, "x", 2}.
        return errorWithArgs(9554, new Object[]{name, arg1, name, arg2});
    }

}
