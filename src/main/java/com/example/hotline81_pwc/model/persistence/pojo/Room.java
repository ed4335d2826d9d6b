package com.example.hotline81_pwc.model.persistence.pojo;

/**
 * One meeting room of conf_update.php; the field names are its JSON keys.
 */
public class Room {
	private String id;
	private String name;
	private String stime;
	private String etime;
	private String person;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getStime() {
		return stime;
	}

	public String getEtime() {
		return etime;
	}

	public String getPerson() {
		return person;
	}
}
