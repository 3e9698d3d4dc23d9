/*
 * Consultation record holding start and end coordinates, timestamps, accuracy and provider
 * details, a send state for each end, and company, domanda and visit ids. All values except id and
 * id_visita are Strings, so numbers and coordinates are stored as text. The record travels through
 * Android Parcels, and the Parcel constructor and writeToParcel must keep the same field order.
 */
package it.eng.catalogoverde.entity;

import android.os.Parcel;
import android.os.Parcelable;

import it.eng.catalogoverde.util.StatoInvioGeoposizioneVisita;

import java.io.Serializable;

public class Consulenza implements Parcelable, Serializable {
	/**
	 * A per-instance final field rather than a static one; writeToParcel skips it, and every
	 * instance gets the same literal.
	 */
	public final String ACTIVITY = "CatalogoVerde";
	public long id;
	/**
	 * The default constructor stores the codice string of NON_INVIATO here, not the enum itself,
	 * so the send states compare as strings.
	 */
	public String stato_invio_geoposizione_inizio_att;
	public String stato_invio_geoposizione_fine_att;
	public String cuaa;
	public String consulente;
	public String timestamp_inizio;
	/**
	 * Coordinates and altitude are text, so they can hold the np placeholder as well as a number.
	 */
	public String lat_inizio;
	public String lon_inizio;
	public String alt_inizio;
	public String timestamp_fine;
	public String lat_fine;
	public String lon_fine;
	public String alt_fine;
	public String satelliti;
	public String precisione;
	public String provider;
	/**
	 * End-suffixed counterparts of precisione and provider; satelliti has no such counterpart.
	 */
	public String precisioneEnd;
	public String providerEnd;
	public String fixLocStart;
	public String fixLocEnd;
	public String id_domanda;
	public String settDescBreve;
	/**
	 * Separate from id: the default constructor sets it to -1 while id stays 0.
	 */
	public long id_visita;
	public String timestamp_inizio_tlocation;
	public String timestamp_inizio_tinvio;
	public String timestamp_fine_tlocation;
	public String timestamp_fine_tinvio;


	/**
	 * Fills unknown text with np but sets id_domanda and settDescBreve to empty strings. For
	 * example, a fresh instance has lat_inizio equal to np and id_visita equal to -1.
	 */
	public Consulenza() {
		stato_invio_geoposizione_inizio_att = StatoInvioGeoposizioneVisita.NON_INVIATO
				.codice;
		stato_invio_geoposizione_fine_att = StatoInvioGeoposizioneVisita.NON_INVIATO
				.codice;
		cuaa = "np";
		consulente = "np";
		timestamp_inizio =  "np";
		lat_inizio = "np";
		lon_inizio = "np";
		alt_inizio = "np";
		timestamp_fine =  "np";
		lat_fine = "np";
		lon_fine = "np";
		alt_fine = "np";
		satelliti = "np";
		precisione = "np";
		provider = "np";
		precisioneEnd = "np";
		providerEnd = "np";
		fixLocStart = "np";
		fixLocEnd = "np";
		id_domanda = "";
		settDescBreve = "";
		id_visita = -1;
		timestamp_inizio_tlocation =  "np";
		timestamp_inizio_tinvio =  "np";
		timestamp_fine_tlocation =  "np";
		timestamp_fine_tinvio =  "np";
	}

	/**
	 * Copies each argument into its field with no defaults or checks, so null arguments stay null.
	 * The invio_dati_* parameters fill the stato_invio_geoposizione_* fields, and fixLocStart and
	 * fixLocEnd come after id_visita.
	 */
	public Consulenza(long id, String invio_dati_inizio_att,
			String invio_dati_fine_att, String cuaa, String consulente,
			String timestamp_inizio, String lat_inizio, String lon_inizio,
			String alt_inizio, String timestamp_fine, String lat_fine,
			String lon_fine, String alt_fine, String satelliti,
			String precisione, String provider, String precisioneEnd,
			String providerEnd, String id_domanda, String settDescBreve,
			long id_visita, String fixLocStart, String fixLocEnd, String timestamp_inizio_tlocation, String timestamp_inizio_tinvio, String timestamp_fine_tlocation, String timestamp_fine_tinvio) {
		super();
		this.id = id;
		this.stato_invio_geoposizione_inizio_att = invio_dati_inizio_att;
		this.stato_invio_geoposizione_fine_att = invio_dati_fine_att;
		this.cuaa = cuaa;
		this.consulente = consulente;
		this.timestamp_inizio = timestamp_inizio;
		this.lat_inizio = lat_inizio;
		this.lon_inizio = lon_inizio;
		this.alt_inizio = alt_inizio;
		this.timestamp_fine = timestamp_fine;
		this.lat_fine = lat_fine;
		this.lon_fine = lon_fine;
		this.alt_fine = alt_fine;
		this.satelliti = satelliti;
		this.precisione = precisione;
		this.provider = provider;
		this.precisioneEnd = precisioneEnd;
		this.providerEnd = providerEnd;
		this.id_domanda = id_domanda;
		this.settDescBreve = settDescBreve;
		this.id_visita = id_visita;
		this.fixLocStart = fixLocStart;
		this.fixLocEnd = fixLocEnd;
		this.timestamp_inizio_tlocation = timestamp_inizio_tlocation;
		this.timestamp_inizio_tinvio = timestamp_inizio_tinvio;
		this.timestamp_fine_tlocation = timestamp_fine_tlocation;
		this.timestamp_fine_tinvio = timestamp_fine_tinvio;

	}

	/**
	 * Reads in writeToParcel's order: the long id, 19 strings, the long id_visita, then 6 strings;
	 * a change to one method must be mirrored in the other.
	 */
	public Consulenza(Parcel in) {
		this.id = in.readLong();
		this.stato_invio_geoposizione_inizio_att = in.readString();
		this.stato_invio_geoposizione_fine_att = in.readString();
		this.cuaa = in.readString();
		this.consulente = in.readString();
		this.timestamp_inizio = in.readString();
		this.lat_inizio = in.readString();
		this.lon_inizio = in.readString();
		this.alt_inizio = in.readString();
		this.timestamp_fine = in.readString();
		this.lat_fine = in.readString();
		this.lon_fine = in.readString();
		this.alt_fine = in.readString();
		this.satelliti = in.readString();
		this.precisione = in.readString();
		this.provider = in.readString();
		this.precisioneEnd = in.readString();
		this.providerEnd = in.readString();
		this.id_domanda = in.readString();
		this.settDescBreve = in.readString();
		this.id_visita = in.readLong();
		this.fixLocStart = in.readString();
		this.fixLocEnd = in.readString();
		this.timestamp_inizio_tlocation = in.readString();
		this.timestamp_inizio_tinvio = in.readString();
		this.timestamp_fine_tlocation = in.readString();
		this.timestamp_fine_tinvio = in.readString();
	}

	/**
	 * Rebuilds instances through the Parcel constructor; newArray only allocates an empty array.
	 */
	public static final Parcelable.Creator<Consulenza> CREATOR = new Creator<Consulenza>() {
		public Consulenza createFromParcel(Parcel in) {
			return new Consulenza(in);
		}

		public Consulenza[] newArray(int size) {
			return new Consulenza[size];
		}
	};

	@Override
	public int describeContents() {
		// Returns 0 because no field holds a file descriptor.
		return 0;
	}

	/**
	 * Writes 27 values: two longs and 25 strings.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
		dest.writeString(this.stato_invio_geoposizione_inizio_att);
		dest.writeString(this.stato_invio_geoposizione_fine_att);
		dest.writeString(this.cuaa);
		dest.writeString(this.consulente);
		dest.writeString(this.timestamp_inizio);
		dest.writeString(this.lat_inizio);
		dest.writeString(this.lon_inizio);
		dest.writeString(this.alt_inizio);
		dest.writeString(this.timestamp_fine);
		dest.writeString(this.lat_fine);
		dest.writeString(this.lon_fine);
		dest.writeString(this.alt_fine);
		dest.writeString(this.satelliti);
		dest.writeString(this.precisione);
		dest.writeString(this.provider);
		dest.writeString(this.precisioneEnd);
		dest.writeString(this.providerEnd);
		dest.writeString(this.id_domanda);
		dest.writeString(this.settDescBreve);
		dest.writeLong(this.id_visita);
		dest.writeString(this.fixLocStart);
		dest.writeString(this.fixLocEnd);
		dest.writeString(this.timestamp_inizio_tlocation);
		dest.writeString(this.timestamp_inizio_tinvio);
		dest.writeString(this.timestamp_fine_tlocation);
		dest.writeString(this.timestamp_fine_tinvio);
	}

}
