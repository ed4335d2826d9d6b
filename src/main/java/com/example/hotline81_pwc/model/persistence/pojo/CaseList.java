/*
 * Holds a list of Case items; getData returns null if the list was never set.
 */
package com.example.hotline81_pwc.model.persistence.pojo;

import java.util.List;

public class CaseList {
	List<Case> data;

	public List<Case> getData() {
		return data;
	}
}
