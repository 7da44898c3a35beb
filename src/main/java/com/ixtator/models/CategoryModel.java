/*
 * Plain holder for a category's id, name, url and active value, all strings; url and active have
 * setters but no getters.
 */
package com.ixtator.models;

public class CategoryModel {

	public String id, name, url, active;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setActive(String active) {
		this.active = active;
	}

}
