/*
 * Gson-mapped holder of one field, serialized under the JSON name altroNumeroCellulare.
 */
package it.eng.catalogoverde.dto;

import com.google.gson.annotations.SerializedName;

public class ReinstallazioneDTO {
	@SerializedName("altroNumeroCellulare")
	public String altroNumeroCellulare;

}
