/*
 * Holder for one contact's names and phone numbers, plus a lookup key and a numeric id, through
 * getters and setters with no checks.
 */
package com.example.hotline81_pwc.model.persistence.pojo;

import java.util.Hashtable;

public class Contacts {
	private String Objname;// 聯絡人姓名
	/**
	 * Name is kept apart from Objname; no code here links or syncs the two.
	 */
	private String Name;
	private String TelCom;// 公司
	private String Mobile;// 手機
	private String TelHome;// 家用
	private String TelOther;// 其他
	private String CurrentLookupKey;
	/**
	 * A primitive long, so an unset id reads as 0 rather than null.
	 */
	private long CurrentId;

	public String getCurrentLookupKey() {
		return CurrentLookupKey;
	}

	public void setCurrentLookupKey(String currentLookupKey) {
		CurrentLookupKey = currentLookupKey;
	}

	public long getCurrentId() {
		return CurrentId;
	}

	public void setCurrentId(long currentId) {
		CurrentId = currentId;
	}

	public String getObjname() {
		return Objname;
	}

	public void setObjname(String objname) {
		Objname = objname;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public String getTelCom() {
		return TelCom;
	}

	public void setTelCom(String telCom) {
		TelCom = telCom;
	}

	public String getMobile() {
		return Mobile;
	}

	public void setMobile(String mobile) {
		Mobile = mobile;
	}

	public String getTelHome() {
		return TelHome;
	}

	public void setTelHome(String telHome) {
		TelHome = telHome;
	}

	public String getTelOther() {
		return TelOther;
	}

	public void setTelOther(String telOther) {
		TelOther = telOther;
	}

	/**
	 * Public raw Hashtable with no accessor, so callers use it directly; it stays null until
	 * assigned and its entries are untyped.
	 */
	public Hashtable htPhone;
}
