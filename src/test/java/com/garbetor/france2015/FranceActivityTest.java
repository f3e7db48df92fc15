/*
 * Checks what FranceActivity's three tabs show by writing rows straight into the app's SQLite
 * database and then opening the activity on one tab. Each test starts from the @Before state, adds
 * matches or team values through the helpers at the bottom, calls open, and reads rows back
 * through the list adapters, with Start.line turning a row into its texts. Dialogs are answered
 * through Robolectric's record of the latest alert dialog, and started activities are read from
 * the activity's shadow.
 */
package com.garbetor.france2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;

import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FranceActivityTest {

	/** 2015-08-14 22:30 UTC, shown four hours earlier. */
	private static final long TIME = 1439591400;

	/**
	 * Writable handle from DBHelper; each test writes its rows through it before calling open.
	 */
	private SQLiteDatabase db;
	/**
	 * Set by open, so dialog and intent checks refer to the activity opened most recently.
	 */
	private FranceActivity activity;

	@Before
	public void openDatabase() {
		// Fixes the zone so that TIME shows as 18:30 whatever the host's zone; the kick-off test
		// overrides it.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		// Launch counter 1 and not yet assessed; the rating test sets its own values.
		setVote(1, 0);
	}

	/**
	 * Round 2 holds the latest finished match (status 2), so it shows with round 3 after it, and
	 * rounds 1 and 4 stay out. The live match (status 1) scores red, a finished one black, and an
	 * unplayed one (status 0) shows - : -.
	 */
	@Test
	public void matchesTabShowsTheLastPlayedRoundAndTheNextExpanded() {
		match(1, "Lille", "Paris Saint-Germain", 0, 1, 2, 11);
		match(2, "Lyon", "Lorient", 2, 1, 2, 21);
		match(2, "Nice", "Monaco", 1, 1, 1, 22);
		match(3, "Reims", "Caen", 0, 0, 0, 31);
		match(4, "Troyes", "Nantes", 0, 0, 0, 41);
		ExpandableListView list = (ExpandableListView) open(0).findViewById(R.id.calendar);

		assertEquals("2 Round|3 Round", groups(list));
		assertTrue(list.isGroupExpanded(0) && list.isGroupExpanded(1));
		assertEquals("14.08.2015, 18:30 Lyon 2 : 1 Lorient ", child(list, 0, 0));
		assertEquals("14.08.2015, 18:30 Nice 1 : 1 Monaco ", child(list, 0, 1));
		assertEquals("14.08.2015, 18:30 Reims - : - Caen ", child(list, 1, 0));
		assertEquals(Color.RED, score(list, 0, 1));
		assertEquals(Color.BLACK, score(list, 0, 0));
	}

	@Test
	public void matchesTabChoosesItsRounds() {
		// With only a live match in round 1 and none finished, just round 1 shows.
		match(1, "Lille", "Paris Saint-Germain", 0, 0, 1, 11);
		match(2, "Lyon", "Lorient", 0, 0, 0, 21);
		assertEquals("none finished", "1 Round", groups((ExpandableListView) open(0).findViewById(R.id.calendar)));

		// Clears the first case's rows so the second case stands alone.
		db.delete("matches", null, null);
		match(1, "Lille", "Paris Saint-Germain", 0, 1, 2, 11);
		// Round 2 is the last round and finished, so it shows alone; no round follows it.
		match(2, "Lyon", "Lorient", 3, 0, 2, 21);
		assertEquals("last round finished", "2 Round", groups((ExpandableListView) open(0).findViewById(R.id.calendar)));
	}

	@Test
	public void calendarTabShowsEveryRoundWithItsMatches() {
		match(1, "Lille", "Paris Saint-Germain", 0, 1, 2, 11);
		match(1, "Lyon", "Lorient", 0, 0, 2, 12);
		// Round 2 has no match but still gets a group between rounds 1 and 3.
		match(3, "Reims", "Caen", 0, 0, 0, 31);
		ExpandableListView list = (ExpandableListView) open(1).findViewById(R.id.calendar);

		assertEquals("1 Round|2 Round|3 Round", groups(list));
		assertEquals("14.08.2015, 18:30 Lyon 0 : 0 Lorient ", child(list, 0, 1));
		assertEquals("14.08.2015, 18:30 Reims - : - Caen ", child(list, 2, 0));
	}

	@Test
	public void kickOffTimesTakeTheDeviceOffsetOnce() {
		// Kick-off is 22:30 UTC, shown as 18:30 under UTC; with the device three hours ahead, both
		// list tabs must read 21:30, so the offset is added once and not twice.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
		match(1, "Lille", "Paris Saint-Germain", 0, 1, 2, 11);
		for (int tab = 0; tab < 2; tab++) {
			ExpandableListView list = (ExpandableListView) open(tab).findViewById(R.id.calendar);
			assertEquals("14.08.2015, 21:30 Lille 0 : 1 Paris Saint-Germain ", child(list, 0, 0));
		}
	}

	@Test
	public void aFirstRoundWithoutMatchesShowsNoRows() {
		// With no matches at all, the matches tab still shows one group, round 0, with no
		// children.
		ExpandableListView list = (ExpandableListView) open(0).findViewById(R.id.calendar);
		assertEquals("0 Round", groups(list));
		assertEquals(0, list.getExpandableListAdapter().getChildrenCount(0));

		// On the calendar, a round before the first one with matches shows as a group with no
		// children, even when expanded.
		match(2, "Lyon", "Lorient", 0, 0, 0, 21);
		list = (ExpandableListView) open(1).findViewById(R.id.calendar);
		list.expandGroup(0);
		assertEquals("1 Round|2 Round", groups(list));
		assertEquals(0, list.getExpandableListAdapter().getChildrenCount(0));
	}

	@Test
	public void standingsTabOrdersTeamsByPointsThenGoalDifference() {
		// Values go in setTeam's column order. Ids 7 and 15 tie on 6 points, and 15 goes first on
		// a goal difference of 5 against 2.
		setTeam(7, 3, 2, 0, 1, 4, 2, 2, 6);
		setTeam(15, 3, 2, 0, 1, 7, 2, 5, 6);
		setTeam(9, 3, 1, 0, 2, 3, 3, 0, 3);
		match(1, "Lille", "Paris Saint-Germain", 0, 1, 2, 11);
		ListAdapter rows = ((ListView) open(2).findViewById(R.id.standings)).getAdapter();

		// A header row plus one row per team.
		assertEquals(21, rows.getCount());
		assertEquals("# Team P W D L GF GA GD Pts ", Start.line(rows.getView(0, null, null)));
		assertEquals("1.  Paris Saint-Germain 3 2 0 1 7 2 5 6 ", Start.line(rows.getView(1, null, null)));
		assertEquals("2.  Lille 3 2 0 1 4 2 2 6 ", Start.line(rows.getView(2, null, null)));
		assertEquals("3.  Lyon 3 1 0 2 3 3 0 3 ", Start.line(rows.getView(3, null, null)));
	}

	@Test
	public void tappingAMatchOffersItsPage() {
		match(1, "Lille", "Paris Saint-Germain", 0, 1, 2, 11);
		match(2, "Lyon", "Lorient", 0, 0, 0, 21);
		match(2, "Nice", "Monaco", 0, 0, 0, 22);
		for (int tab = 0; tab < 2; tab++) {
			ExpandableListView list = (ExpandableListView) open(tab).findViewById(R.id.calendar);
			list.expandGroup(0);
			list.expandGroup(1);
			// The flat position counts group headers too: 0 is round 1, 1 its match, 2 round 2, 3
			// its first match, and 4 the match with event id 22, which the page address ends with.
			list.performItemClick(null, 4, 0);
			// Declining starts nothing; accepting on the next tap starts a view intent for that
			// match's page.
			answer(DialogInterface.BUTTON_NEGATIVE);
			assertNull(shadowOf(activity).getNextStartedActivity());

			list.performItemClick(null, 4, 0);
			answer(DialogInterface.BUTTON_POSITIVE);
			Intent page = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, page.getAction());
			assertEquals("http://france.lorush.com/competitions/22.html", page.getDataString());
		}
	}

	@Test
	public void ratingPromptComesEveryThirdLaunchUntilAssessed() {
		match(1, "Lille", "Paris Saint-Germain", 0, 1, 2, 11);
		// Counter 4 brings no prompt.
		setVote(4, 0);
		open(0);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		setVote(3, 0);
		// At counter 3 the prompt shows. Declining leaves it due, since the next open prompts
		// again.
		open(0);
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(activity).getNextStartedActivity());
		open(0);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.garbetor.france2015",
				shadowOf(activity).getNextStartedActivity().getDataString());

		// Forgets the earlier dialogs, so any dialog found next must come from the open below;
		// none comes after accepting.
		ShadowAlertDialog.reset();
		open(0);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void everyTabGivesItsAdViewARequest() {
		match(1, "Lille", "Paris Saint-Germain", 0, 1, 2, 11);
		for (int tab = 0; tab < 3; tab++) {
			// loadAd keeps its request as the view's tag, so a request tag shows that loadAd ran
			// on that tab.
			assertTrue(open(tab).findViewById(R.id.adView).getTag() instanceof AdRequest);
		}
	}

	/** Opens FranceActivity as MainActivity does, on the given tab; returns that tab's view. */
	private View open(int tab) {
		// Builds a new activity on each call, without intent extras.
		activity = Robolectric.buildActivity(FranceActivity.class).setup().get();
		FragmentTabHost tabHost = (FragmentTabHost) activity.findViewById(android.R.id.tabhost);
		tabHost.setCurrentTab(tab);
		// Runs pending main-looper work so the chosen tab's fragment is attached and has a view.
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getSupportFragmentManager().findFragmentByTag(tabHost.getCurrentTabTag()).getView();
	}

	/** Presses a button of the dialog on screen, which then has to close. */
	private static void answer(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Fails if the dialog is not showing, and again if the click leaves it open.
		assertTrue(dialog.isShowing());
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	private static String groups(ExpandableListView list) {
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		StringBuilder groups = new StringBuilder();
		for (int group = 0; group < adapter.getGroupCount(); group++) {
			// Headers are trimmed of line's trailing space and joined by |, e.g. 2 Round|3 Round.
			groups.append(group == 0 ? "" : "|").append(Start.line(adapter.getGroupView(group, true, null, list)).trim());
		}
		return groups.toString();
	}

	private static String child(ExpandableListView list, int group, int child) {
		// The row keeps line's trailing space, which every expected string ends with.
		return Start.line(list.getExpandableListAdapter().getChildView(group, child, false, null, list));
	}

	private static int score(ExpandableListView list, int group, int child) {
		View row = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
		// Reads only the score view's text color, not its text.
		return ((TextView) row.findViewById(R.id.textMatchScore)).getCurrentTextColor();
	}

	/**
	 * All matches share TIME. As the tests above read them, status 0 shows no score, 1 is live and
	 * 2 is finished.
	 */
	private void match(int round, String home, String away, int homeScore, int awayScore, int status, int eventId) {
		ContentValues cv = new ContentValues();
		cv.put("home_team", home);
		cv.put("away_team", away);
		cv.put("home_team_score", homeScore);
		cv.put("away_team_score", awayScore);
		cv.put("time", TIME);
		cv.put("match_status", status);
		cv.put("id_round", round);
		cv.put("event_id", eventId);
		db.insert("matches", null, cv);
	}

	private void setTeam(int id, int... values) {
		String[] columns = {"matches_played", "won", "draw", "lost", "goals_for", "goals_against",
				"goals_difference", "points"};
		ContentValues cv = new ContentValues();
		for (int i = 0; i < columns.length; i++) {
			cv.put(columns[i], values[i]);
		}
		// Only updates an existing team row; an id with no row changes nothing.
		db.update("teams", cv, "_id = ?", new String[] {String.valueOf(id)});
	}

	private void setVote(int counter, int done) {
		ContentValues cv = new ContentValues();
		cv.put("counter", counter);
		cv.put("done", done);
		// Row 1 holds the rating prompt's state.
		db.update("vote_application", cv, "_id = 1", null);
	}
}
