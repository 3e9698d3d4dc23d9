/*
 * Mutable holder that groups a Consulenza with phone data, a spinner position, the best start and
 * end Locations, an elapsed time, and flags for shown forms, switches and alerts.
 */
package it.eng.catalogoverde.entity;

import android.location.Location;

public class Status {
	
	public Consulenza consulenza;
	
	public String cc;
	
	public String numeroTelefono;
	
	public int position_spinner;
	
	public Location currentBestLocationStart;
	
	public Location currentBestLocationEnd;
	
	public long elapsedTime;
	
	public boolean isShownFormGpsStart;
	
	public boolean isShownFormGpsEnd;

	public boolean isCheckedSwitchStart;
	
	public boolean isCheckedSwitchEnd; 
	
	public boolean isSaveConsulenza;
	
	public boolean isShownAlertForKey;
	
	public boolean isShownAlertForRegisterNumTel;
	
	public boolean isShownAlertForInvioFineAttivita;
	
}
