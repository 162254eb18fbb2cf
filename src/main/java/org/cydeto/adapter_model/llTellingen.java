/*
 * Holds one count session's id, station name, info line, date and upload time for display in a
 * list.
 */
package org.cydeto.adapter_model;

public class llTellingen {
	
	public Integer tellingid;
	public String telpostnaam;
	public String inforegel;
	public String date;
	public Integer uploaddate;

	public llTellingen(int tellingid, String telpostnaam, String inforegel, String date, Integer uploaddate) {

		// A positive upload time marks the count by appending " uploaded" to the info line.
		// uploaddate must not be null, because the comparison unboxes it.
		if (uploaddate>0) {
			inforegel+=" uploaded";
		}
		this.tellingid = tellingid;
		this.telpostnaam = telpostnaam;
		this.inforegel = inforegel;
		this.date = date;
		this.uploaddate = uploaddate;
	}

	public Integer getTellingid() {
		return this.tellingid;
	}

	public String getTelpostnaam() {
		return this.telpostnaam;
	}
	
	public String getInforegel() {
		return this.inforegel;
	}

	public String getDate() {
		return this.date;
	}

	public Integer getUploaddate() {
		return this.uploaddate;
	}
}
