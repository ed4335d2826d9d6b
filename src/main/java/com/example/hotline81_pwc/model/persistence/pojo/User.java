/*
 * Holds a user's Cadd, Status, Cid and Uid strings with bare accessors, plus static key names.
 */
package com.example.hotline81_pwc.model.persistence.pojo;

public class User {
	/**
	 * Same value as MemberInfo.SHAREPREFERENCE_NAME and, like the other keys, static but not
	 * final; Status has no key and some keys have no field.
	 */
	public static String SHAREPREFERENCE_NAME = "userInfo";
	public static String USER_TEL = "callerid";
	public static String USER_ID = "UserId";
	public static String USER_PWD = "UserPwd";
	public static String CADD = "Cadd";
	public static String CID = "Cid";
	public static String UID = "Uid";
	private String Cadd;
	private String Status;
	private String Cid;
	private String Uid;

	public String getCadd() {
		return Cadd;
	}

	public void setCadd(String cadd) {
		Cadd = cadd;
	}

	public String getStatus() {
		return Status;
	}

	public void setStatus(String status) {
		Status = status;
	}

	public String getCid() {
		return Cid;
	}

	public void setCid(String cid) {
		Cid = cid;
	}

	public String getUid() {
		return Uid;
	}

	public void setUid(String uid) {
		Uid = uid;
	}

}
