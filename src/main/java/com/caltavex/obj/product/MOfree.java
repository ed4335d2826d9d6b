/*
 * Supplies one product's resources and server addresses through IProduct. The SIP host and port
 * are fixed. The service, web, apply and payment URLs all read the same system property and fall
 * back to separate defaults when it is unset, so setting it points all four at one server.
 */
package com.caltavex.obj.product;

import org.galnotia.R;

public class MOfree implements IProduct {
	
	private String SIP_SERVER_PATH = "voip-gateway.example";
	private String SIP_SERVER_PORT = "5060";
	/**
	 * The property values are read once, when the object is constructed.
	 */
	private String SERVICE_SERVER_PATH = System.getProperty("hotline81.server", "http://203.0.113.10");	
	private String WEB_SERVER_PATH = System.getProperty("hotline81.server", "http://mobile-portal.example");
	private String SEND_APPLY_PATH = System.getProperty("hotline81.server", "http://apply-portal.example");
	private String PAYMENT_PATH = System.getProperty("hotline81.server", "http://billing-portal.example");
	@Override
	public int getIcon() {
		return R.drawable.ic_launcher;
	}

	@Override
	public int getApp_name() {
		return R.string.app_name;
	}

	@Override
	public String getPackageName() {
		// A fixed string, independent of the running app's own package name.
		return "org.hi888";
	}

	@Override
	public String getSipUrl() {
		return SIP_SERVER_PATH;
	}

	@Override
	public String getSipPort() {
		return SIP_SERVER_PORT;
	}

	@Override
	public String getWebUrl() {
		return WEB_SERVER_PATH;
	}

	@Override
	public String getServiceUrl() {
		return SERVICE_SERVER_PATH;
	}

	@Override
	public String getApplySendUrl() {
		return SEND_APPLY_PATH;
	}

	@Override
	public String getPaymentUrl() {
		return PAYMENT_PATH;
	}

}
