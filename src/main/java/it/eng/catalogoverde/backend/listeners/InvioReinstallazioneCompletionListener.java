/*
 * Callback returning an esito string and an appKey on success, or an error.
 */
package it.eng.catalogoverde.backend.listeners;

public interface InvioReinstallazioneCompletionListener extends CompletionListener {
	
	public void onSuccessInvioDatiReinstallazione(String esito, String appKey);

}
