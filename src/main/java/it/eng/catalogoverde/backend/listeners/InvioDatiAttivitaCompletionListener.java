/*
 * Callback receiving a VisiteDTO on success, or an error through the inherited onError method.
 */
package it.eng.catalogoverde.backend.listeners;

import it.eng.catalogoverde.dto.VisiteDTO;

public interface InvioDatiAttivitaCompletionListener extends CompletionListener {
	
	public void onSuccessInvioDati(VisiteDTO visiteDTO);

}
