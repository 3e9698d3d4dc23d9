/*
 * Serializable holder of five configuration settings, each stored as a public String field, so the
 * reader must convert any numeric text.
 */
package it.eng.catalogoverde.dto;

import java.io.Serializable;

public class ConfigurazioneDTO implements Serializable {
	
	public String deltaAfterTUfficiale;
	
	public String deltaBeforeTUfficiale;
	
	public String geoLocationAccuracy;
	
	public String geoLocationDetectionPeriod;
	
	public String timeoutInOreComunicazioneVisita;

}
