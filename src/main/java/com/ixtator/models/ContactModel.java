/*
 * Mutable holder for one contact record together with its sender details, call-tracking values and
 * list of brochures. Every field is public, and each getter or setter reads or writes that field
 * directly, so callers may mix the two paths. No field has a default value, so unset strings and
 * the list stay null.
 */
package com.ixtator.models;

import java.util.ArrayList;

public class ContactModel {

	
	/**
	 * Holds BrochureModel entries and stays null until assigned; setBrochurelist stores the given
	 * reference, so later changes to the caller's list show up here.
	 */
	public ArrayList<BrochureModel> brochurelist;
	public String name;
	public String phone;
	public String senderPhone;
	public String senderMail;
	public String mail;
	/**
	 * A single brochure name and url, kept beside the list.
	 */
	public String brochurename;
	public String url;
	public String senderNote;
	/**
	 * recordId, nextCall, recordCounter and totalCalls are all strings, so callers must parse any
	 * numeric value and handle null themselves.
	 */
	public String recordId;
	public String nextCall;
	public String recordCounter;
	public String totalCalls;
	
	public String getSenderNote() {
		return senderNote;
	}
	
	

	public String getTotalCalls() {
		return totalCalls;
	}

	public void setTotalCalls(String totalCalls) {
		this.totalCalls = totalCalls;
	}



	public String getRecordCounter() {
		return recordCounter;
	}



	public void setRecordCounter(String recordCounter) {
		this.recordCounter = recordCounter;
	}



	public String getNextCall() {
		return nextCall;
	}



	public void setNextCall(String nextCall) {
		this.nextCall = nextCall;
	}



	public String getRecordId() {
		return recordId;
	}



	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}



	public void setSenderNote(String senderNote) {
		this.senderNote = senderNote;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getBrochurename() {
		return brochurename;
	}

	public void setBrochurename(String brochurename) {
		this.brochurename = brochurename;
	}

	public ArrayList<BrochureModel> getBrochurelist() {
		return brochurelist;
	}

	public void setBrochurelist(ArrayList<BrochureModel> brochurelist) {
		this.brochurelist = brochurelist;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public String getSenderPhone() {
		return senderPhone;
	}

	public void setSenderPhone(String senderPhone) {
		this.senderPhone = senderPhone;
	}

	public String getSenderMail() {
		return senderMail;
	}

	public void setSenderMail(String senderMail) {
		this.senderMail = senderMail;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
	

}
