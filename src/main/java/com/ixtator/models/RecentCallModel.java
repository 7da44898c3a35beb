/*
 * Plain holder for one recent call's type, name and phone, kept as public strings with matching
 * getters and setters.
 */
package com.ixtator.models;

public class RecentCallModel {

	public String type, name, phone;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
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
