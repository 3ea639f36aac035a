/*
 * Holds one truck visit's six text fields: gate, license, status, creation time, and yard entry
 * and exit times, with a getter and setter for each.
 */
package org.ralratix.tpt.spotlightdev;

public class TruckVisit {
	
	private String gate;
	private String truckLicense;
	private String status;
	private String timeCreated;
	private String yardEntryTime;
	private String yardExitTime;
	
	public TruckVisit(String gate, String truckLicense, String status,
			String timeCreated, String yardEntryTime, String yardExitTime) {
		
		super();
		this.gate = gate;
		this.truckLicense = truckLicense;
		this.status = status;
		this.timeCreated = timeCreated;
		this.yardEntryTime = yardEntryTime;
		this.yardExitTime = yardExitTime;
	}
	
	/**
	 * Same as the first constructor but without a license, so truckLicense stays null until
	 * setTruckLicense is called.
	 */
	public TruckVisit(String gate, String status,
			String timeCreated, String yardEntryTime, String yardExitTime) {
		
		super();
		this.gate = gate;
		this.status = status;
		this.timeCreated = timeCreated;
		this.yardEntryTime = yardEntryTime;
		this.yardExitTime = yardExitTime;
	}

	public String getTruckLicense() {
		return truckLicense;
	}

	public void setTruckLicense(String truckLicense) {
		this.truckLicense = truckLicense;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getTimeCreated() {
		return timeCreated;
	}

	public void setTimeCreated(String timeCreated) {
		this.timeCreated = timeCreated;
	}

	public String getYardEntryTime() {
		return yardEntryTime;
	}

	public void setYardEntryTime(String yardEntryTime) {
		this.yardEntryTime = yardEntryTime;
	}

	public String getYardExitTime() {
		return yardExitTime;
	}

	public void setYardExitTime(String yardExitTime) {
		this.yardExitTime = yardExitTime;
	}

	public String getGate() {
		return gate;
	}

	public void setGate(String gate) {
		this.gate = gate;
	}

}
