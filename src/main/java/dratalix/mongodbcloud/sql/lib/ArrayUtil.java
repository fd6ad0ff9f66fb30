package dratalix.mongodbcloud.sql.lib;

import java.lang.reflect.Array;

/**
 * Copies and resizes arrays of any component type.
 */
public class ArrayUtil {

   static String revision = "$Revision: #1 $";

   /**
    * Returns a new array of the same component type with newSize elements, holding the first
    * elements of source that fit.
    */
   public static Object resize(Object source, int newSize) {
      // Component type comes from source, so an int[] stays an int[]; source must be an array.
      Object target = Array.newInstance(source.getClass().getComponentType(), newSize);
      // Copies min(old length, newSize): growing 4 to 6 leaves two default elements, and shrinking
      // 6 to 4 drops the last two.
      System.arraycopy(source, 0, target, 0, Math.min(Array.getLength(source), newSize));
      return target;
   }

   /**
    * Copies the first count elements of source to the start of target.
    */
   public static void copy(Object source, Object target, int count) {
      System.arraycopy(source, 0, target, 0, count);
   }
}
