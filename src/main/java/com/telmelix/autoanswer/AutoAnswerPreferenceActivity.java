/*
 * Shows the preference screen defined in auto_answer_preferences, where each preference saves its
 * value in the default shared preferences under its key.
 */
package com.telmelix.autoanswer;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import org.galnotia.R;

/**
 * Settings that AutoAnswerReceiver reads: which_contacts and no_second_call.
 */
public class AutoAnswerPreferenceActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.auto_answer_preferences);
	}
}
