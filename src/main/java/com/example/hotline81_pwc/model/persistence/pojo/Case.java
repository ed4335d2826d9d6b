/*
 * Plain holder for one property listing's details: ten string fields, each with a getter and
 * setter and no checks. Areas and the price are kept as text, so any parsing or arithmetic falls
 * to the caller, and an unset field reads as null.
 */
package com.example.hotline81_pwc.model.persistence.pojo;

public class Case {
	private String PingPublic;// 平均分攤公設(公攤比)
	private String PingMBuilding;// 大樓建築面積
	private String Layout;// 格局
	private String CaseName;// 個案名稱
	private String Park;// 停車位
	private String Comunnity;// 社區名稱
	private String PingABuilding;// 室內建築面積
	private String PingTotal;// 大樓-總建築面積
	private String PingLand;// 大樓-持分地坪

	public String getPingPublic() {
		return PingPublic;
	}

	public void setPingPublic(String pingPublic) {
		PingPublic = pingPublic;
	}

	public String getPingMBuilding() {
		return PingMBuilding;
	}

	public void setPingMBuilding(String pingMBuilding) {
		PingMBuilding = pingMBuilding;
	}

	public String getLayout() {
		return Layout;
	}

	public void setLayout(String layout) {
		Layout = layout;
	}

	public String getPark() {
		return Park;
	}

	public void setPark(String park) {
		Park = park;
	}

	public String getComunnity() {
		return Comunnity;
	}

	public void setComunnity(String comunnity) {
		Comunnity = comunnity;
	}

	public String getPingABuilding() {
		return PingABuilding;
	}

	public void setPingABuilding(String pingABuilding) {
		PingABuilding = pingABuilding;
	}

	public String getPingTotal() {
		return PingTotal;
	}

	public void setPingTotal(String pingTotal) {
		PingTotal = pingTotal;
	}

	public String getPingLand() {
		return PingLand;
	}

	public void setPingLand(String pingLand) {
		PingLand = pingLand;
	}

	public String getPrice() {
		return Price;
	}

	public void setPrice(String price) {
		Price = price;
	}

	/**
	 * Declared after its accessors but used the same way as the other fields; it is the one field
	 * with no inline note.
	 */
	private String Price;
	
	public String getCaseName() {
		return CaseName;
	}

	public void setCaseName(String caseName) {
		CaseName = caseName;
	}

	

}
