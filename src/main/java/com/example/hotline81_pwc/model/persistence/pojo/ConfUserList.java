/*
 * Wraps a ConfUser list; setData keeps the caller's list reference, not a copy.
 */
package com.example.hotline81_pwc.model.persistence.pojo;

import java.util.List;

public class ConfUserList {
	
	List<ConfUser> data;

	public List<ConfUser> getData() {
		return data;
	}

	public void setData(List<ConfUser> data) {
		this.data = data;
	}
}
