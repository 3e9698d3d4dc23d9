/*
 * Callback delivering an array of StoricoDTO records on success, or an error code.
 */
package it.eng.catalogoverde.backend.listeners;

import it.eng.catalogoverde.dto.StoricoDTO;

public interface ListaStoricoCompletionListener extends CompletionListener {

	public void onSuccess(StoricoDTO[] listaStorico);
	
}
