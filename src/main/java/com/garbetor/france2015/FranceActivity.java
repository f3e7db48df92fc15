package com.garbetor.france2015;

import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.ActionBarActivity;

/**
 * The main screen that MainActivity opens after a download: one tab each for the current
 * matches, the calendar and the table.
 */
public class FranceActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_france);

		FragmentTabHost tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		tabHost.addTab(tabHost.newTabSpec("matches").setIndicator(getString(R.string.tab_matches)),
				MatchesFragment.class, null);
		tabHost.addTab(tabHost.newTabSpec("calendar").setIndicator(getString(R.string.tab_calendar)),
				CalendarFragment.class, null);
		tabHost.addTab(tabHost.newTabSpec("standings").setIndicator(getString(R.string.tab_standings)),
				StandingsFragment.class, null);
	}
}
