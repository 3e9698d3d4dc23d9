/*
 * Callback delivering a ConfigurazioneDTO on success; failures arrive through the inherited
 * onError.
 */
package it.eng.catalogoverde.backend.listeners;

import it.eng.catalogoverde.dto.ConfigurazioneDTO;

public interface ConfigurazioneListener extends CompletionListener {
	public void onSuccessConfigurazione(ConfigurazioneDTO configurazioneDTO);

}
