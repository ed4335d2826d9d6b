/*
 * Member profile fields plus the success flag and description inherited from BaseResponseInfo,
 * with static key names and per-field accessors. Several accessor pairs under other names read and
 * write the same fields as the named ones.
 */
package com.example.hotline81_pwc.model.persistence.pojo;

import com.example.hotline81_pwc.model.util.StringUtil;

public class MemberInfo extends BaseResponseInfo {
	/**
	 * Static but not final, so any code can reassign these key names at run time.
	 */
	public static String SHAREPREFERENCE_NAME = "userInfo";
	public static String ACCOUNT_LEVEL = "accountLevel";
	public static String NICK_NAME = "nickName";
	public static String BIRTH_DAY = "birthDay";
	public static String MOBILE_NUM = "mobile";
	public static String EMAIL = "email";
	public static String AUTH_CODE = "authCode";
	public static String USER_NO = "userNo";
	public static String isShowTC = "isShowTeaCoinAlert";
	/**
	 * UserNo and the two counts are primitive ints, so unset values read as 0.
	 */
	private int UserNo;
	private String AuthCode;
	private String Mobile;
	private String Birthday;
	private String AccountLevel;
	private int NewMsgCount;
	private int NewNotificationCount;
	private String Gender;
	private String Nickname;
	private String EMail;

	public String getMobile() {
		return Mobile;
	}

	public void setMobile(String mobile) {
		Mobile = mobile;
	}

	/**
	 * Returns the stored text after StringUtil.dateFormat, so it can differ from what setBirthday
	 * stored; toString and getImage show the raw value.
	 */
	public String getBirthday() {
		return StringUtil.dateFormat(Birthday);
	}

	public void setBirthday(String birthday) {
		Birthday = birthday;
	}

	public String getAccountLevel() {
		return AccountLevel;
	}

	public void setAccountLevel(String accountLevel) {
		AccountLevel = accountLevel;
	}

	public int getNewMsgCount() {
		return NewMsgCount;
	}

	public void setNewMsgCount(int newMsgCount) {
		NewMsgCount = newMsgCount;
	}

	public int getNewNotificationCount() {
		return NewNotificationCount;
	}

	public void setNewNotificationCount(int newNotificationCount) {
		NewNotificationCount = newNotificationCount;
	}

	public int getUserNo() {
		return UserNo;
	}

	public void setUserNo(int userNo) {
		UserNo = userNo;
	}

	public String getAuthCode() {
		return AuthCode;
	}

	public void setAuthCode(String authCode) {
		AuthCode = authCode;
	}

	public String getDescription() {
		return Description;
	}

	public void setDescription(String description) {
		Description = description;
	}

	/**
	 * getTitle and setTitle use the Mobile field, so setTitle replaces the value getMobile
	 * returns.
	 */
	public String getTitle() {
		return Mobile;
	}

	public void setTitle(String title) {
		Mobile = title;
	}

	/**
	 * The image accessors use the Birthday field; getImage returns it raw, unlike getBirthday.
	 */
	public String getImage() {
		return Birthday;
	}

	public void setImage(String image) {
		Birthday = image;
	}

	/**
	 * The address accessors use AccountLevel, so setAddress overwrites the account level.
	 */
	public String getAddress() {
		return AccountLevel;
	}

	public void setAddress(String address) {
		AccountLevel = address;
	}

	public String getEMail() {
		return EMail;
	}

	public void setEMail(String email) {
		EMail = email;
	}

	public void setGender(String gender) {
		Gender = gender;
	}

	public String getGender() {
		return Gender;
	}

	public void setNickName(String nickName) {
		Nickname = nickName;
	}

	public String getNickName() {
		return Nickname;
	}

	/**
	 * Leaves out NewMsgCount, NewNotificationCount and Gender.
	 */
	@Override
	public String toString() {
		return "MemberInfo [UserNo=" + UserNo + ", AuthCode=" + AuthCode
				+ ", Mobile=" + Mobile + ", Birthday=" + Birthday
				+ ", AccountLevel=" + AccountLevel + ", EMail=" + EMail
				+ ", NickName=" + Nickname + ", IsSuccess=" + IsSuccess
				+ ", Description=" + Description + "]";
	}

}
