/*
 * Company entry that pairs a numeric id with cuaa, business name, idDomanda, a short sector
 * description and a display string. Gson maps the fields by their annotated JSON names, and
 * several of these differ from the Java names, for example cuaa for aziendaCuaa. The class also
 * travels through Android Parcels. writeToParcel and the private Parcel constructor must handle
 * the six fields in the same order, the long first and then five strings, or values land in the
 * wrong fields.
 */
package it.eng.catalogoverde.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Azienda implements Serializable, Parcelable {
	
	@SerializedName("id")
	private long id;
	
	@SerializedName("cuaa")
	private String aziendaCuaa;
	
	@SerializedName("ragioneSociale")
	private String aziendaRagioneSociale;
	
	@SerializedName("idDomanda")
	private String idDomanda;
	
	@SerializedName("settoreDescrizioneBreve")
	private String settoreDescrizioneBreve;
	
	@SerializedName("display")
	private String display;
	
	
	public Azienda(long id, String aziendaCuaa, String aziendaRagioneSociale, String idDomanda, String settoreDescrizioneBreve, String display) {
		super();
		this.id = id;
		this.aziendaCuaa = aziendaCuaa;
		this.aziendaRagioneSociale = aziendaRagioneSociale;
		this.idDomanda = idDomanda;
		this.settoreDescrizioneBreve = settoreDescrizioneBreve;
		this.display = display;
	}

	public long getId() {
		return id;
	}


	public void setId(long id) {
		this.id = id;
	}


	/**
	 * Leaves every string null and id at 0; Gson and plain callers can use it and then fill the
	 * fields through the setters.
	 */
	public Azienda() {
		super();
	}

	
	/**
	 * Reads the values in the exact order writeToParcel writes them, so a new field must be added
	 * to both methods at the same position.
	 */
	private Azienda(Parcel in) {
		this.id = in.readLong();
		this.aziendaCuaa = in.readString();
		this.aziendaRagioneSociale = in.readString();
		this.idDomanda = in.readString();
		this.settoreDescrizioneBreve = in.readString();
		this.display = in.readString();
	}

	/**
	 * Android uses this to rebuild instances from a Parcel; newArray only allocates an array of
	 * nulls.
	 */
	public static final Creator<Azienda> CREATOR = new Creator<Azienda>() {
		public Azienda createFromParcel(Parcel in) {
			return new Azienda(in);
		}

		public Azienda[] newArray(int size) {
			return new Azienda[size];
		}
	};

	/**
	 * Returns 0 because no field holds a file descriptor.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
		dest.writeString(this.aziendaCuaa);
		dest.writeString(this.aziendaRagioneSociale);
		dest.writeString(this.idDomanda);
		dest.writeString(this.settoreDescrizioneBreve);
		dest.writeString(this.display);
	}

	public String getAziendaCuaa() {
		return aziendaCuaa;
	}

	public void setAziendaCuaa(String aziendaCuaa) {
		this.aziendaCuaa = aziendaCuaa;
	}

	public String getAziendaRagioneSociale() {
		return aziendaRagioneSociale;
	}

	public void setAziendaRagioneSociale(String aziendaRagioneSociale) {
		this.aziendaRagioneSociale = aziendaRagioneSociale;
	}

	public String getIdDomanda() {
		return idDomanda;
	}

	public void setIdDomanda(String idDomanda) {
		this.idDomanda = idDomanda;
	}

	public String getSettoreDescrizioneBreve() {
		return settoreDescrizioneBreve;
	}

	public void setSettoreDescrizioneBreve(String settoreDescrizioneBreve) {
		this.settoreDescrizioneBreve = settoreDescrizioneBreve;
	}

	public String getDisplay() {
		return display;
	}

	public void setDisplay(String display) {
		this.display = display;
	}


}
