package com.velvotro.android.lcf.tools;

import java.util.Vector;

/**
 * Class to make list : can ideally block
 *
 *
 */
public class PMBlockingQueue
{
	private Vector queue = new Vector();

	/**
	 * Adds a new object into the Queue
	 * 
	 * @param object
	 */
	public void push(Object object)
	{
		// Each push wakes at most one thread blocked in pop, which matches one new element.
		synchronized (queue)
		{
			queue.addElement(object);
			queue.notify();
		}
	}

	/**
	 * Returns and removes the first element from the queue.
	 * 
	 * @return Returns the first object on the queue
	 * @throws InterruptedException
	 */
	public Object pop() throws InterruptedException
	{
		synchronized (queue)
		{
			// The emptiness test is re-checked after every wake-up, since wait can return
			// spuriously or another pop may have taken the element first.
			while (queue.isEmpty())
				queue.wait();
			Object obj = queue.elementAt(0);
			queue.removeElementAt(0);
			return obj;
		}
	}
}
