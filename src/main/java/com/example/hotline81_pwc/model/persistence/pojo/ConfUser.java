package com.example.hotline81_pwc.model.persistence.pojo;

/**
 * One member of a room, as conf_control.php lists it; the field names are its JSON keys.
 */
public class ConfUser {
	private String id;
	private String cid;
	private String duration;
	private String mode;

	public String getId() {
		return id;
	}

	public String getCid() {
		return cid;
	}

	public String getDuration() {
		return duration;
	}

	public String getMode() {
		return mode;
	}
}
