package it.eng.catalogoverde.dto;

import java.io.Serializable;

public class VersioneDTO implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public String aggiornamento;
	
	public String downloadUrl;

	public String ultimaVersioneDisponibile;
	
}
