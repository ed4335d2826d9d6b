/*
 * Five string fields, ShortCode, LongCode, GroupId, CodeType and CodeName, each with a bare getter
 * and setter; nothing is validated, so null and empty values pass through, and equality is by
 * identity since equals is not overridden.
 */
package com.example.hotline81_pwc.model.persistence.pojo;

public class Codes {
	private String ShortCode;
	private String LongCode;
	private String GroupId;
	private String CodeType;
	private String CodeName;

	public String getLongCode() {
		return LongCode;
	}

	public void setLongCode(String longCode) {
		LongCode = longCode;
	}

	public String getCodeType() {
		return CodeType;
	}

	public void setCodeType(String codeType) {
		CodeType = codeType;
	}

	public String getCodeName() {
		return CodeName;
	}

	public void setCodeName(String codeName) {
		CodeName = codeName;
	}

	public String getShortCode() {
		return ShortCode;
	}

	public void setShortCode(String shortCode) {
		ShortCode = shortCode;
	}

	public String getGroupId() {
		return GroupId;
	}

	public void setGroupId(String groupId) {
		GroupId = groupId;
	}
}
