/*
 * Keeps a registry of BaseDependent objects through weak references, so being listed here does not
 * keep a dependent from being garbage collected. Every method except markDirty is synchronized on
 * the list. add and remove first call purge, which drops cleared references only after markDirty
 * has flagged the list. Lookup, key listing and invalidateAll skip cleared entries without
 * removing them.
 */
package dratalix.jdbcx.mongodbbase;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

public class DependentList
{
    private static String footprint = "$Revision: #1 $";
    private LinkedList dependents;
    /**
     * Set by markDirty and cleared by purge; while false, purge leaves cleared references in
     * place.
     */
    private boolean dirty;

    public DependentList()
    {
        dependents = new LinkedList();
    }

    public void markDirty()
    {
        dirty = true;
    }

    public synchronized void add(BaseDependent basedependent)
    {
        purge();
        if(basedependent == null)
            return;
        // A null dependent is ignored, but purge has already run by then.
        dependents.add(new WeakReference(basedependent));
    }

    public synchronized void remove(BaseDependent basedependent)
    {
        purge();
        Iterator iterator = dependents.iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            // Cleared references met during the scan are removed too. The scan stops at the first
            // entry that is the same object, so a dependent added twice needs two remove calls.
            BaseDependent current = (BaseDependent)((WeakReference)iterator.next()).get();
            if(current == null)
                iterator.remove();
            else
            if(current == basedependent)
            {
                iterator.remove();
                break;
            }
        } while(true);
    }

    public synchronized void invalidateAll()
    {
        for(Iterator iterator = dependents.iterator(); iterator.hasNext();)
        {
            WeakReference weakreference = (WeakReference)iterator.next();
            BaseDependent basedependent = (BaseDependent)weakreference.get();
            // Cleared entries are skipped here but stay in the list until the next flagged purge.
            if(basedependent != null)
                basedependent.invalidate();
        }

    }

    public synchronized BaseDependent findDependent(Object key)
    {
        for(Iterator iterator = dependents.iterator(); iterator.hasNext();)
        {
            WeakReference weakreference = (WeakReference)iterator.next();
            BaseDependent basedependent = (BaseDependent)weakreference.get();
            // Keys are matched by reference identity, not equals, so an equal but distinct key
            // object finds nothing.
            if(basedependent != null && basedependent.getKey() == key)
                return basedependent;
        }

        return null;
    }

    public synchronized LinkedList getKeys()
    {
        LinkedList linkedlist = new LinkedList();
        BaseDependent basedependent;
        for(Iterator iterator = dependents.iterator(); iterator.hasNext(); basedependent = null)
        {
            WeakReference weakreference = (WeakReference)iterator.next();
            basedependent = (BaseDependent)weakreference.get();
            if(basedependent == null)
                continue;
            // Keys come out in insertion order, and a dependent with a null key contributes a null
            // entry.
            linkedlist.add(basedependent.getKey());
        }

        return linkedlist;
    }

    private final void purge()
    {
        if(dirty)
        {
            for(Iterator iterator = dependents.iterator(); iterator.hasNext();)
                if(((WeakReference)iterator.next()).get() == null)
                    iterator.remove();

        }
        // Reset even when no sweep happened, so only a later markDirty triggers the next sweep.
        dirty = false;
    }
}
