package dratalix.mongodbcloud.sql.lib;

/**
 * A list of objects in an array that grows as needed, with removal from the front.
 */
public class ObjectList {

   static String revision = "$Revision: #1 $";

   private Object[] elements = new Object[8];
   private int count;

   public void add(Object element) {
      if (count == elements.length) {
         Object[] grown = new Object[elements.length * 2];
         System.arraycopy(elements, 0, grown, 0, count);
         elements = grown;
      }
      elements[count++] = element;
   }

   /**
    * Removes the element at index, moving the later ones down, and returns it.
    */
   public Object remove(int index) {
      if (index < 0 || index >= count) {
         throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + count);
      }
      Object removed = elements[index];
      System.arraycopy(elements, index + 1, elements, index, count - index - 1);
      elements[--count] = null;
      return removed;
   }

   public Object removeFirst() {
      return remove(0);
   }

   /**
    * The index of the first element equal to element, or -1.
    */
   public int indexOf(Object element) {
      for (int i = 0; i < count; i++) {
         if (element == null ? elements[i] == null : element.equals(elements[i])) {
            return i;
         }
      }
      return -1;
   }

   public int size() {
      return count;
   }

   /**
    * Copies the elements into the start of array, which must hold them all.
    */
   public void toArray(Object[] array) {
      System.arraycopy(elements, 0, array, 0, count);
   }

   public void clear() {
      for (int i = 0; i < count; i++) {
         elements[i] = null;
      }
      count = 0;
   }
}
