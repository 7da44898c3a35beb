/*
 * Mutable holder for one brochure's details. Each field is public, and each getter or setter reads
 * or writes that field directly, so callers may use either path.
 */
package com.ixtator.models;

public class BrochureModel {

	/**
	 * Zero until setBrochureId assigns a value; the string fields below start as null.
	 */
	public int brochureId=0;
	/**
	 * All are kept as strings, including totread and the dates, so callers parse any count or date
	 * themselves.
	 */
	public String brochurename,sentdt,readdt,totread,url,checkedWb;

	public int getBrochureId() {
		return brochureId;
	}

	public void setBrochureId(int brochureId) {
		this.brochureId = brochureId;
	}

	public String getBrochurename() {
		return brochurename;
	}

	public void setBrochurename(String brochurename) {
		this.brochurename = brochurename;
	}

	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getSentdt() {
		return sentdt;
	}

	public void setSentdt(String sentdt) {
		this.sentdt = sentdt;
	}

	public String getReaddt() {
		return readdt;
	}

	public void setReaddt(String readdt) {
		this.readdt = readdt;
	}


	public String getTotread() {
		return totread;
	}

	public void setTotread(String totread) {
		this.totread = totread;
	}

	public String getCheckedWb() {
		return checkedWb;
	}

	public void setCheckedWb(String checkedWb) {
		this.checkedWb = checkedWb;
	}
	
}
