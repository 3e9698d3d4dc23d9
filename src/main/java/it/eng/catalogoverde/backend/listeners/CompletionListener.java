/*
 * Base callback that all the listeners here extend, reporting a failure as a code and a message.
 */
package it.eng.catalogoverde.backend.listeners;

public interface CompletionListener {
	public void onError(int errorCode, String errorMessage);
	
}
