/*
 * Turns SQL text of the form CAST_TO_NATIVE('value','kind') into a BSON element of the named
 * native type for a field. splitCast pulls the two quoted parts out with a regex, and createCast
 * looks the kind up by name so that the matching enum constant builds the element.
 */
package dratalix.mongodbcloud.adapter.mongodb;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dratalix.mongodbcloud.adapter.mongodb.wireprotocol.BsonElement;
import dratalix.mongodbcloud.adapter.mongodb.wireprotocol.ObjectIdElement;
import dratalix.mongodbcloud.sql.error.ErrorFactory;

/**
 * Builds the element of a CAST_TO_NATIVE('value','kind') expression: the value as the native BSON
 * type the kind names (objectid is the only one).
 */
public class NativeCastFactory {
    static String revision = "$Revision: #1 $";

    static String[] splitCast(String value) {
        String[] results=null;
        Matcher m = (CastKind.castPattern.matcher(value));
        // The whole text must match. The pair is reordered to {kind, value}, so
        // "CAST_TO_NATIVE('abc','objectid')" gives {"objectid", "abc"}. Text that doesn't match
        // yields null, which create returns as its element.
        if (m.matches()) {
            results=new String[2];
            results[0]=m.group(2);
            results[1]=m.group(1);
        }
        return results;
    }

    public static BsonElement create(String fieldName, String sql){
        String[] params = splitCast(sql);
        return params!=null?createCast(fieldName, params[0], params[1]):null;
    }
    
    public static BsonElement createCast(String fieldName, String kindName, String value){
        CastKind kind = CastKind.fromName(kindName);
        return kind.create(fieldName, value);
    }
    
    private enum CastKind {
        // Add new cast functions to this enum.
        OBJECT_ID("objectid") { @Override public BsonElement create(String f, String v){return new ObjectIdElement(f,v);}};
        private final String typeName;
        private static Map<String, CastKind> byName = new HashMap<String, CastKind>();
        static {
            // A constant added to the enum also needs an entry here, or fromName rejects its name;
            // the lookup is case-sensitive.
            byName.put( OBJECT_ID.typeName, OBJECT_ID );
        }
        CastKind(String name){
            typeName = name;
        }
        public BsonElement create(String f, String v){return null;}
        static CastKind fromName(String name){
            CastKind result = byName.get(name);
            if (result == null) {
                throw ErrorFactory.create(9280, name);
            }
            return result;
        }
        static Pattern castPattern = Pattern.compile("CAST_TO_NATIVE\\('(.+)','(.+)'\\)");
    }
}
