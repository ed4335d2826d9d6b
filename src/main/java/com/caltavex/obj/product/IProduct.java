/*
 * Per-product settings: icon and name resources, plus server hosts, port and URLs.
 */
package com.caltavex.obj.product;

public interface IProduct {
	int getIcon();
	int getApp_name() ;
	String getPackageName();
	String getSipUrl();
	String getSipPort();
	String getWebUrl();
	String getServiceUrl();
	String getApplySendUrl();
	String getPaymentUrl();
}
