/*
 * Callback delivering a RegistrazioneDTO, which carries an appKey, on success; errors go to
 * onError.
 */
package it.eng.catalogoverde.backend.listeners;

import it.eng.catalogoverde.dto.RegistrazioneDTO;

public interface GetTokenCompletionListener extends CompletionListener {
	
	public void onSuccess(RegistrazioneDTO registrazioneDTO);

}
