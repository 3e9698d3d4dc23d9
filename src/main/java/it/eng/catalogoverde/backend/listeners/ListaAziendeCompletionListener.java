/*
 * Callback delivering a list of Azienda entities on success; failures arrive through the inherited
 * onError.
 */
package it.eng.catalogoverde.backend.listeners;

import it.eng.catalogoverde.entity.Azienda;

import java.util.List;

public interface ListaAziendeCompletionListener extends CompletionListener {

	public void onSuccess(List<Azienda> listaAziende);
}
