/*
 * Gson-mapped payload for one visit: domanda and company identifiers, a single geolocation fix,
 * three timestamps and a code for how the visit was sent. Each field's JSON name matches its Java
 * name. The timestamps are strings. The constants supply a timestamp pattern, placeholders for
 * missing geodata and four send-mode codes.
 */
package it.eng.catalogoverde.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VisiteDTO implements Serializable {
	
	public static final String TIMESTAMP_FORMAT_YYYY_MM_DD_HH_MM_SS_SSS="yyyy-MM-dd HH:mm:ss.SSS";
	
	/**
	 * Marks a missing coordinate; -999 lies outside the valid latitude range (-90 to 90) and the
	 * longitude range (-180 to 180).
	 */
	public static final double DATO_GEOLOCALIZZATO_ASSENTE=-999;
	
	public static final String PROVIDER_GEOLOCALIZZAZIONE_ASSENTE="np";
	
	public static final int VISITA_INVIATA_REGOLARMENTE_DAL_CONSULENTE=1;

	public static final int VISITA_STORICIZZATA_INVIATA_DAL_CONSULENTE=2;

	public static final int VISITA_STORICIZZATA_INVIATA_AUTOMATICAMENTE_DALL_APP=3;

	public static final int FINE_VISITA_ASSENTE_INVIATA_AUTOMATICAMENTE_DALL_APP=4;
	
	@SerializedName("display")
	public String display;
	
	@SerializedName("idDomandaEsterna")
	public String idDomandaEsterna;
	
	@SerializedName("cuaa")
	public String cuaa;
	
	@SerializedName("ragioneSociale")
	public String ragioneSociale;
	
	@SerializedName("settoreDescrBreve")
	public String settoreDescrBreve;
	
	/**
	 * A primitive long, so an instance that never gets a value here keeps 0 rather than null.
	 */
	@SerializedName("idVisita")
	public long idVisita;
	
	/**
	 * The coordinates are primitive doubles that start at 0, so DATO_GEOLOCALIZZATO_ASSENTE is
	 * what tells a missing fix apart from a real 0,0 position.
	 */
	@SerializedName("latitudine")
	public double latitudine;
	
	@SerializedName("longitudine")
	public double longitudine;
	
	@SerializedName("altitudine")
	public double altitudine;
	
	@SerializedName("precisione")
	public float precisione;
	
	@SerializedName("provider")
	public String provider;
	
	@SerializedName("numeroSatelliti")
	public int numeroSatelliti;
	
	@SerializedName("tUfficiale")
	public String tUfficiale;
	
	@SerializedName("tLocation")
	public String tLocation;
	
	@SerializedName("tInvio")
	public String tInvio;
	
	/**
	 * Plain int, defaulting to 0, while the named send-mode constants above run from 1 to 4.
	 */
	@SerializedName("modalitaInvioVisita")
	public int modalitaInvioVisita;


}
