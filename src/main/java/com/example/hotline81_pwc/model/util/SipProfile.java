package com.example.hotline81_pwc.model.util;

/**
 * One stored account, as getsippeer2 gave it.
 */
public class SipProfile {
	public String acc_id;
}
