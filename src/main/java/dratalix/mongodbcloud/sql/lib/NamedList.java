package dratalix.mongodbcloud.sql.lib;

import java.util.HashMap;

/**
 * Values kept in the order they were added, each under a unique name, reachable by name or by
 * position.
 */
public class NamedList {

   static String revision = "$Revision: #1 $";

   private final HashMap<String, Integer> positions;
   private String[] names;
   private Object[] values;
   private int count;

   public NamedList() {
      this(8);
   }

   public NamedList(int initialCapacity) {
      // Twice the capacity, so initialCapacity names fit under the default load factor of 0.75
      // without a rehash: 8 names in 16 buckets, threshold 12.
      positions = new HashMap<String, Integer>(initialCapacity * 2);
      names = new String[initialCapacity];
      values = new Object[initialCapacity];
   }

   /**
    * Adds value at the end under name; returns false and changes nothing when the name is
    * already there.
    */
   public boolean put(String name, Object value) {
      // A duplicate name is rejected, so each name keeps one position.
      if (positions.containsKey(name)) {
         return false;
      }
      if (count == names.length) {
         // Doubles, but to at least 8: a capacity of 0 grows to 8, and 8 grows to 16.
         int size = Math.max(8, names.length * 2);
         String[] grownNames = new String[size];
         Object[] grownValues = new Object[size];
         System.arraycopy(names, 0, grownNames, 0, count);
         System.arraycopy(values, 0, grownValues, 0, count);
         names = grownNames;
         values = grownValues;
      }
      names[count] = name;
      values[count] = value;
      // positions must always hold each name's array index; the arrays and the map change
      // together.
      positions.put(name, Integer.valueOf(count));
      count++;
      return true;
   }

   /**
    * The value under name, or null.
    */
   public Object get(String name) {
      Integer index = positions.get(name);
      return index == null ? null : values[index.intValue()];
   }

   public Object get(int index) {
      // Checked against count, not the array length, so the empty slots past the last entry are
      // never read.
      if (index < 0 || index >= count) {
         throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + count);
      }
      return values[index];
   }

   /**
    * The position of name, or -1.
    */
   public int indexOf(String name) {
      Integer index = positions.get(name);
      return index == null ? -1 : index.intValue();
   }

   public boolean containsKey(String name) {
      return positions.containsKey(name);
   }

   /**
    * Removes name and its value, moving the later entries down one position; returns the value,
    * or null when the name is not there.
    */
   public Object remove(String name) {
      Integer position = positions.remove(name);
      if (position == null) {
         return null;
      }
      int index = position.intValue();
      Object removed = values[index];
      // Moves count-index-1 entries down: removing index 1 of 4 moves entries 2 and 3 to 1 and 2.
      System.arraycopy(names, index + 1, names, index, count - index - 1);
      System.arraycopy(values, index + 1, values, index, count - index - 1);
      count--;
      // Clears the vacated last slot, so the arrays keep no reference to a removed value.
      names[count] = null;
      values[count] = null;
      // Each moved name gets its new index; the cost grows with the entries after the removed one.
      for (int i = index; i < count; i++) {
         positions.put(names[i], Integer.valueOf(i));
      }
      return removed;
   }

   public int size() {
      return count;
   }
}
