package dratalix.mongodbcloud.sql.lib;

/**
 * A list of objects in an array that grows as needed; push adds at the end, so it also serves as
 * a stack whose top is the last index.
 */
public class ObjectStack implements ObjectStackSource {

   static String revision = "$Revision: #1 $";

   private final int initialCapacity;
   /**
    * When set, the array shrinks again once removals leave it less than a quarter full.
    */
   private final boolean minimize;
   private Object[] elements;
   private int count;

   public ObjectStack() {
      this(8, false);
   }

   public ObjectStack(int initialCapacity, boolean minimize) {
      this.initialCapacity = initialCapacity;
      this.minimize = minimize;
      this.elements = new Object[initialCapacity];
   }

   public void push(Object element) {
      if (count == elements.length) {
         Object[] grown = new Object[Math.max(8, elements.length * 2)];
         System.arraycopy(elements, 0, grown, 0, count);
         elements = grown;
      }
      elements[count++] = element;
   }

   public Object get(int index) {
      checkIndex(index);
      return elements[index];
   }

   /**
    * Removes the element at index, moving the later ones down, and returns it.
    */
   public Object remove(int index) {
      checkIndex(index);
      Object removed = elements[index];
      System.arraycopy(elements, index + 1, elements, index, count - index - 1);
      elements[--count] = null;
      if (minimize && elements.length > initialCapacity && count < elements.length / 4) {
         Object[] shrunk = new Object[Math.max(initialCapacity, elements.length / 2)];
         System.arraycopy(elements, 0, shrunk, 0, count);
         elements = shrunk;
      }
      return removed;
   }

   public int size() {
      return count;
   }

   public void clear() {
      for (int i = 0; i < count; i++) {
         elements[i] = null;
      }
      count = 0;
   }

   @Override
   public void addAll(ObjectStack other) {
      for (int i = 0; i < other.count; i++) {
         push(other.elements[i]);
      }
   }

   private void checkIndex(int index) {
      if (index < 0 || index >= count) {
         throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + count);
      }
   }
}
