/*
 * Maps int keys to objects by wrapping a Hashtable whose keys are MutableInt objects. put creates
 * a fresh MutableInt for each entry. get, containsKey and remove instead reuse the single
 * mutableKey probe, setting its value right before the table call. Those methods are synchronized
 * so another thread cannot change the shared probe in the middle of a lookup.
 */
package com.pelvaro.client.util;

import java.util.Enumeration;
import java.util.Hashtable;

public class IntHashtable 
implements Cloneable 
{
	/**
	 * The probe key reused by lookups and removals; it is never stored in the table.
	 */
	private transient MutableInt mutableKey = new MutableInt(-1);

    private Hashtable table;
    
    public IntHashtable()
    {
        table = new Hashtable(); 
    }

    public IntHashtable(int initialSize)
    {
        table = new Hashtable(initialSize);
    }

    public IntHashtable(int initialSize, float loadFactor)
    {
        table = new Hashtable(initialSize, loadFactor);
    }
    
    public synchronized void clear()
    {
    	table.clear();
    }
    
    public synchronized Object clone()
    {
    	IntHashtable ih = new IntHashtable();
        // Gives the copy its own probe, so the original and the clone never share mutable lookup
        // state.
        ih.mutableKey = new MutableInt(mutableKey.intValue());
        ih.table = (Hashtable)table.clone();
        return ih;
    }

	public synchronized boolean contains(Object obj)
	{
		return table.contains(obj);
	}
	
    public synchronized boolean containsKey(int key)
	{
        mutableKey.setIntValue(key);
		return table.containsKey(mutableKey);
	}

    public synchronized Enumeration elements()
    {
        return table.elements();
    }
	
	public synchronized Object get(int key)
	{
		mutableKey.setIntValue(key);
		return table.get(mutableKey);
	}
	
	public boolean isEmpty()
	{
        return table.isEmpty();
    }
	
	public synchronized Enumeration keys()
	{
		return table.keys();
	}

	public synchronized Object put(int key, Object elem)
	{
		// Each entry gets its own key object, because the probe changes on every lookup and must
		// not end up inside the table.
		MutableInt keyOb = new MutableInt(key);
		return table.put(keyOb, elem);
	}
	
	public synchronized Object remove(int key)
	{
		mutableKey.setIntValue(key);
		return table.remove(mutableKey);
	}
	
    public int size()
    {
        return table.size();
    }
	
    public String toString()
	{
		// Return a bit of information.
		return "IntHashtable - " + table.toString();
	}
}
