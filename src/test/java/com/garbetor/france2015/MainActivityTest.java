/*
 * Runs MainActivity's download against a loopback HTTP server that serves MATCHES, or against a
 * port where nothing listens, and checks what it stores and which screen follows. The app is
 * routed to the server through the JVM's http.proxyHost and http.proxyPort. launch then polls the
 * main looper until the download has ended, and results are read back with fresh SQL queries on
 * DBHelper's database.
 */
package com.garbetor.france2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import feed.FeedServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** Teams 1 Angers, 2 Bastia, 3 Bordeaux, 4 Caen: a home win, an away win, a draw, a live match. */
	private static final String MATCHES = "["
			+ "{home_id:1,away_id:2,home_team_score:3,away_team_score:1,match_status:2,id:1,time:1439000000,event_id:11},"
			+ "{home_id:3,away_id:1,home_team_score:0,away_team_score:2,match_status:2,id:1,time:1439000000,event_id:12},"
			+ "{home_id:2,away_id:3,home_team_score:1,away_team_score:1,match_status:2,id:2,time:1439600000,event_id:13},"
			+ "{home_id:4,away_id:1,home_team_score:5,away_team_score:0,match_status:1,id:2,time:1439600000,event_id:14}]";

	/**
	 * Null until feedUp runs; stopped after each test.
	 */
	private HttpServer feed;

	@After
	public void stopFeed() {
		if (feed != null) {
			feed.stop(0);
		}
	}

	@Test
	public void firstStartStoresMatchesCountsTheTableAndOpensTheMainScreen() throws Exception {
		feedUp();
		MainActivity activity = launch();

		assertOpensTheMainScreen(activity);
		assertEquals("1", query("select counter from vote_application"));
		assertEquals("1", query("select load from first_load"));
		assertEquals("4", query("select count(*) from matches"));
		// The row for home id 4 keeps the team names, scores, status and event id, and its round
		// comes from the feed's id field.
		assertEquals("Caen Angers 5 0 1 2 14", query("select home_team, away_team, home_team_score,"
				+ " away_team_score, match_status, id_round, event_id from matches where home_team_id = 4"));
		// played, won, drawn, lost, goals for, against, difference, points; the live match counts not
		assertEquals("2 2 0 0 5 1 4 6", team(1));
		// Team 2 lost 1:3 and drew 1:1, so it has 2 played, 2 for, 4 against, -2 and 1 point. Team
		// 3 lost 0:2 and drew 1:1, and team 4's only match is the live one.
		assertEquals("2 0 1 1 2 4 -2 1", team(2));
		assertEquals("2 0 1 1 1 3 -2 1", team(3));
		assertEquals("0 0 0 0 0 0 0 0", team(4));
	}

	@Test
	public void feedDownOnAFirstRunOffersTryAgainWhichDownloadsAgain() throws Exception {
		// With nothing listening, the download fails, and a first run has nothing stored, so it
		// waits with a retry button.
		feedDown();
		MainActivity activity = launch();
		View spinner = activity.findViewById(R.id.progressBar);
		View tryAgain = activity.findViewById(R.id.buttonTryAgain);

		assertEquals(View.INVISIBLE, spinner.getVisibility());
		assertEquals(View.VISIBLE, tryAgain.getVisibility());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// A server is up before the click, so the retry can succeed.
		feedUp();
		tryAgain.performClick();
		assertEquals(View.INVISIBLE, tryAgain.getVisibility());
		assertEquals(View.VISIBLE, spinner.getVisibility());
		awaitDownload(activity);
		assertOpensTheMainScreen(activity);
		assertEquals("4", query("select count(*) from matches"));
	}

	@Test
	public void feedDownAfterAnEarlierLoadOpensTheStoredMatches() throws Exception {
		feedUp();
		launch();
		// Stops the first server, so the second launch can only use what the first one stored.
		feed.stop(0);
		feedDown();
		MainActivity activity = launch();

		assertOpensTheMainScreen(activity);
		// Two launches are counted, and the four stored matches are kept.
		assertEquals("2 4", query("select counter, (select count(*) from matches) from vote_application"));
	}

	/** MainActivity has started FranceActivity and finished, as after a download that went on. */
	private static void assertOpensTheMainScreen(MainActivity activity) {
		assertTrue(activity.isFinishing());
		assertEquals(FranceActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/** Serves MATCHES through the feed stand-in and points the app at it. */
	private void feedUp() throws IOException {
		// Each call writes a new temp file, which the server reads again on every GET.
		Path file = Files.createTempFile("matches", ".json");
		Files.writeString(file, MATCHES);
		feed = FeedServer.start(file);
		proxy(feed.getAddress().getPort());
	}

	/** Points the app at a loopback port where nothing listens. */
	private static void feedDown() throws IOException {
		// Binds any free loopback port and closes it at once, so connections to it are refused.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			proxy(socket.getLocalPort());
		}
	}

	private static void proxy(int port) {
		// The app's plain HTTP requests go to this host and port, and the server answers only the
		// feed's path.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	private static MainActivity launch() throws InterruptedException {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		awaitDownload(activity);
		return activity;
	}

	/** Runs the main looper until the download has ended: the activity finishes or offers a retry. */
	private static void awaitDownload(MainActivity activity) throws InterruptedException {
		View tryAgain = activity.findViewById(R.id.buttonTryAgain);
		// At most 400 rounds of 25 ms, about 10 seconds. The sleep gives the download thread time,
		// and idle runs what it has posted to the main thread.
		for (int i = 0; i < 400 && !activity.isFinishing() && tryAgain.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static String team(int id) {
		return query("select matches_played, won, draw, lost, goals_for, goals_against, goals_difference, points"
				+ " from teams where _id = ?", String.valueOf(id));
	}

	/** The first row of a query, its columns joined by spaces. */
	private static String query(String sql, String... args) {
		// A new helper per query, closed in finally, so each read sees what the app last wrote.
		SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		try (Cursor cursor = db.rawQuery(sql, args)) {
			cursor.moveToFirst();
			// Expects at least one row. Every column is read as a string, so numbers come back as
			// their decimal text.
			StringBuilder row = new StringBuilder(cursor.getString(0));
			for (int i = 1; i < cursor.getColumnCount(); i++) {
				row.append(' ').append(cursor.getString(i));
			}
			return row.toString();
		} finally {
			db.close();
		}
	}
}
