/*
 * Serializable wrapper around a single appKey string with a fixed serialVersionUID.
 */
package it.eng.catalogoverde.dto;

import java.io.Serializable;

public class RegistrazioneDTO implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public String appKey;
	
}
