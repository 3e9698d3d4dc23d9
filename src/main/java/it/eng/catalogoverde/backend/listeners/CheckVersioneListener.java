/*
 * Callback that receives a version-check result, or an error through onError.
 */
package it.eng.catalogoverde.backend.listeners;

import it.eng.catalogoverde.dto.VersioneDTO;

public interface CheckVersioneListener extends CompletionListener {
	public void onSuccessCheckVersione(VersioneDTO versioneDTO);

}
