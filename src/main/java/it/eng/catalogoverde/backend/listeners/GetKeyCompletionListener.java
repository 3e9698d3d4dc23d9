/*
 * Callback delivering a String array on success, or an error code and a message.
 */
package it.eng.catalogoverde.backend.listeners;

public interface GetKeyCompletionListener extends CompletionListener {

	public void onSuccess(String[] key);

}
