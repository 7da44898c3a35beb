/*
 * Callback for a finished request, passing its type tag and result string.
 */
package com.ixtator.interfaces;

public interface WebInterfaceComplete {
	public void onTaskComplete(Object requestType, String res);
}
