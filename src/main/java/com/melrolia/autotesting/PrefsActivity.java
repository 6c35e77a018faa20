/*
 * Shows the app's settings as a header list loaded from a resource, and each header opens one of
 * the nested fragments, which loads its own XML preference screen. Each fragment only logs its
 * creation and adds its preferences from that resource, leaving the storage of values to the
 * preference framework and to custom preferences such as the dialog above.
 */
package com.melrolia.autotesting;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.util.Log;

import java.util.List;

public  class PrefsActivity extends PreferenceActivity {

	/**
	 * The preference key for the phone number; it is public and not final, so other code can
	 * reassign it.
	 */
	public static String PREFS_KEY_PHONE_NUM="phoneNum";

	public static final String TAG="AutoTesting_4.1300.01"; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "PrefsActivity onCreate()");
	}
	
	@Override
	public void onBuildHeaders(List<Header> target) {
		// Each header names a fragment class, so these nested fragments are public and static for
		// the framework to create them.
		loadHeadersFromResource(R.xml.preference_headers, target);
		Log.i(TAG, "PrefsActivity onBuildHeaders()");
	}

	public static class PrefFragment extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Log.i(TAG, "AppearancePrefFragment onCreate()");
			addPreferencesFromResource(R.xml.prefs);
		}
	}

	public static class DisplayPrefFragment extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Log.i(TAG, "DisplayPrefFragment onCreate()");
			addPreferencesFromResource(R.xml.display_prefs);
		}
	}

	public static class ReportPrefFragment extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Log.i(TAG, "ReportPrefFragment onCreate()");
			addPreferencesFromResource(R.xml.report_prefs);
		}
	}

	public static class PowerPrefFragment extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Log.i(TAG, "PowerPrefFragment onCreate()");
			addPreferencesFromResource(R.xml.power_prefs);
		}
	}
	
}
