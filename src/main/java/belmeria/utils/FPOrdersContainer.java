/*
 * Process-wide store of FPOrder objects keyed by id, with every method synchronized on the class.
 */
package belmeria.utils;

import java.util.Hashtable;

public class FPOrdersContainer 
{
	
	private static Hashtable<String, FPOrder> list = new Hashtable<String, FPOrder>();
	
	public static synchronized void add(FPOrder order)
	{
		// Adding an order whose id is already present replaces the older entry; Hashtable throws
		// on a null id.
		list.put(order.id, order);
	}
	
	public static synchronized FPOrder get(String id)
	{
		if (list.containsKey(id))
			return list.get(id);
		return null;		
	}
	
	public static synchronized void remove(String id)
	{
		if (list.containsKey(id))
			list.remove(id);
	}
	
	public static synchronized Hashtable<String, FPOrder> getList()
	{
		// Returns the live table, not a copy, so changes made through it bypass the class lock.
		return list;
	}
	
	public static synchronized void clear()
	{
		list.clear();
	}
	
	public static synchronized boolean isEmpty()
	{
		if (list.size() == 0)
			return true;
		else
			return false;
	}
}
