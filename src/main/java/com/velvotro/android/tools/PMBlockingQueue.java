package com.velvotro.android.tools;

import java.util.Vector;

/**
 * Unbounded FIFO queue where push never blocks.
 */
public class PMBlockingQueue {
	
	private Vector queue = new Vector();	        	        
	public PMBlockingQueue()
	{

	}
	/**
	* Pops an item from the queue. If the queue is empty, this
	* method blocks until there is an item.
	*/        
	public Object pop() throws InterruptedException
	{
	        synchronized(queue) 
	        {
	                // Rechecks after waking because notifyAll wakes every waiter and only one gets
	                // the item.
	                while(queue.isEmpty()) 
	                {
	                        queue.wait();
	                }
	                Object item = queue.elementAt(0);
	                queue.removeElementAt(0);
	                return item;
	        }
	}
	/**
	* Pushes and item to the queue.
	*/
	public void push(Object item)
	{
	        synchronized(queue) 
	        {
	                queue.addElement(item);
	                queue.notifyAll();
	        }
	}

}
