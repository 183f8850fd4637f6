/*
 * Serializable holder for a label and a code string, with plain accessors and no database
 * annotations, unlike the other models here.
 */
package com.mirivik.contractor.model;

import java.io.Serializable;

public class CategoryModel implements Serializable {

	private String label;
	
	private String code;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
