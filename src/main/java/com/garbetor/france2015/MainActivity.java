/*
 * Counts each launch in the local SQLite database, then downloads the season's matches as JSON in
 * the background, replaces the stored match list and rebuilds the league table in the teams table.
 * onCreate bumps the counter and starts DownloadMatches. Its doInBackground fetches through
 * getHttpURLConnection, inserts the matches, then calls setLoad and countStandings. onPostExecute
 * either opens FranceActivity or shows a retry button that starts a new download. When the fetch
 * returns nothing, the task still succeeds if the first_load flag shows data was stored before, so
 * earlier rows are reused; each helper opens and closes its own database connection.
 */
package com.garbetor.france2015;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity {
	
	private ProgressBar mProgressBar;
	private Button mTryAgain;
	/**
	 * Team _id values as strings, filled by the first countStandings call and reused by later
	 * calls on the same activity instance.
	 */
	private ArrayList<String> ids = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		mProgressBar = (ProgressBar)findViewById(R.id.progressBar);
		mProgressBar.getIndeterminateDrawable().setColorFilter(0x9900BFFF, PorterDuff.Mode.MULTIPLY);
		mTryAgain = (Button)findViewById(R.id.buttonTryAgain);
		mTryAgain.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Hide the retry button and show the spinner before a new attempt; onPostExecute
				// reverses this when that attempt fails.
				mTryAgain.setVisibility(View.INVISIBLE);
				mProgressBar.setVisibility(View.VISIBLE);
				new DownloadMatches().execute();
			}
		});
		setCounter();
		new DownloadMatches().execute();
	}

	/**
	 * Reads counter from row _id = 1 of vote_application and writes back counter + 1, so a stored
	 * 4 becomes 5; with no such row counter stays 0 and the update matches nothing.
	 */
	private void setCounter() {
		DBHelper helper = new DBHelper(getApplicationContext());
		SQLiteDatabase dbFrance = helper.getWritableDatabase();
		String [] columns = {"counter"};
		String where = "_id = 1";
		
		Cursor cursor = dbFrance.query("vote_application", columns, where, null, null, null, null);
		int counter = 0;
		if (cursor.moveToFirst()) {
			counter = cursor.getInt(0);
		}
		ContentValues cv = new ContentValues();
		cv.put("counter", counter + 1);
		dbFrance.update("vote_application", cv, where, null);
		cursor.close();
		cv.clear();
		dbFrance.close();
	}

	private class DownloadMatches extends AsyncTask<Void, Void, Boolean> {
		private static final String LINK_MATCHES = "http://scores.example/events/13/CHempionat-Frantcii-20152016.json";

		@Override
		protected Boolean doInBackground(Void... params) {
			// An empty answer covers every fetch failure, because getHttpURLConnection returns ""
			// on any URL, connection or read error.
			String serverAnswer = getHttpURLConnection(LINK_MATCHES);
			if (!serverAnswer.equals("")) {
				SQLiteDatabase dbFrance = new DBHelper(getApplicationContext()).getWritableDatabase();
				// Old matches are deleted before parsing, so after a JSONException the table holds
				// only the rows inserted before the failing element.
				dbFrance.delete("matches", null, null);
				// Team id to name lookup, so each match row stores names alongside ids; an id
				// missing from teams yields null and the name column gets null.
				SparseArray<String> teams = new SparseArray<String>();
				String [] columns = {"_id", "name"};
				Cursor cursor = dbFrance.query("teams", columns, null, null, null, null, null);
				if (cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						teams.append(cursor.getInt(0), cursor.getString(1));
						cursor.moveToNext();
					}
				}
				cursor.close();
				try {
					JSONArray matches = new JSONArray(serverAnswer);
					JSONObject match = new JSONObject();
					int homeId, awayId, homeScore, awayScore, matchStatus, idRound, eventId;
					long time;
					// One ContentValues is reused for every row and cleared after each insert so
					// no value carries over.
					ContentValues cv = new ContentValues();
					int matchesLength = matches.length();
					for (int i = 0; i < matchesLength; i++) {
						match = matches.getJSONObject(i);
						homeId = match.getInt("home_id");
						awayId = match.getInt("away_id");
						homeScore = match.getInt("home_team_score");
						awayScore = match.getInt("away_team_score");
						matchStatus = match.getInt("match_status");
						idRound = match.getInt("id");
						time = match.getLong("time");
						eventId = match.getInt("event_id");
						cv.put("home_team", teams.get(homeId));
						cv.put("away_team", teams.get(awayId));
						cv.put("home_team_id", homeId);
						cv.put("away_team_id", awayId);
						cv.put("home_team_score", homeScore);
						cv.put("away_team_score", awayScore);
						cv.put("time", time);
						cv.put("match_status", matchStatus);
						cv.put("id_round", idRound);
						cv.put("event_id", eventId);
						dbFrance.insert("matches", null, cv);
						cv.clear();
					}
					// Closed first because setLoad and countStandings each open their own
					// connection.
					dbFrance.close();
					setLoad();
					countStandings();
				} catch (JSONException e) {
					dbFrance.close();
					return false;
				}
				return true;
			} else {
				// Offline fallback: load becomes 1 only after a full successful parse, so a first
				// launch without network shows the retry button.
				if (getLoad() == 0) {
					return false;
				} else {
					return true;
				}
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// finish() removes this screen from the back stack once FranceActivity is started.
			if (result) {
				Intent intent = new Intent(getApplicationContext(), FranceActivity.class);
				startActivity(intent);
				finish();
			} else {
				mProgressBar.setVisibility(View.INVISIBLE);
				mTryAgain.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Returns the response body with every line ending in "\n", since readLine strips line
	 * terminators: a body "a\r\nb" becomes "a\nb\n". Any MalformedURLException or IOException
	 * gives "" instead.
	 */
	private String getHttpURLConnection(String link) {
		String result = "";
		URL url;
		HttpURLConnection urlConnection;
		InputStream inputStream;
		try {
			url = new URL(link);
			urlConnection = (HttpURLConnection) url.openConnection();
		} catch (MalformedURLException e1) {
			return result;
		} catch (IOException e1) {
			return result;
		}
		try {
			inputStream = new BufferedInputStream(
					urlConnection.getInputStream());
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(inputStream));
			StringBuilder tempResult = new StringBuilder();
			String line = "";

			try {
				while ((line = bufferedReader.readLine()) != null) {
					tempResult.append(line + "\n");
				}
				result = tempResult.toString();
			} catch (IOException e) {
				return "";
			} finally {
				try {
					inputStream.close();
				} catch (IOException e) {
					return "";
				}
			}
		} catch (IOException e) {
			return "";
		} finally {
			// Runs whether reading succeeded or failed, once a connection object exists.
			urlConnection.disconnect();
		}
		return result;
	}

	/**
	 * Sets load to 1 on row _id = 1 of first_load; this is an update only, so that row must
	 * already exist.
	 */
	private void setLoad() {
		DBHelper helper = new DBHelper(this);
		SQLiteDatabase dbFrance = helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("load", 1);
		String where = "_id = 1";
		dbFrance.update("first_load", cv, where, null);
		cv.clear();
		dbFrance.close();
	}

	/**
	 * Reads load from the first row of first_load with no _id filter and returns 0 when the table
	 * is empty.
	 */
	private int getLoad() {
		int result = 0;
		DBHelper helper = new DBHelper(this);
		SQLiteDatabase dbFrance = helper.getReadableDatabase();
		String [] collumns = {"load"};
		Cursor cursor = dbFrance.query("first_load", collumns, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			result = cursor.getInt(0);
		}
		cursor.close();
		dbFrance.close();
		return result;
	}

	/**
	 * Rebuilds every team's stats: zero all rows, read them into int arrays keyed by team id,
	 * replay finished matches into the arrays, then write each array back.
	 */
	private void countStandings() {
		SQLiteDatabase dbFrance = new DBHelper(getApplicationContext()).getWritableDatabase();
		ContentValues cv = new ContentValues();
		// The team id list is queried only when ids is still empty.
		if (ids.size() == 0) {
			String [] columns = {"_id"};
			Cursor cursor = dbFrance.query("teams", columns, null, null, null, null, null);
			if (cursor.moveToFirst()) {
				ids.add(cursor.getString(0));
				int countTeams = cursor.getCount();
				for (int i = 1; i < countTeams; i++) {
					cursor.moveToNext();
					ids.add(cursor.getString(0));
				}
			}
			cursor.close();
		}
		int idsLength = ids.size();
		// Every team is reset, so a team with no finished match ends with all zeros.
		for (int i = 0; i < idsLength; i++) {
			cv.put("matches_played", 0);
			cv.put("won", 0);
			cv.put("draw", 0);
			cv.put("lost", 0);
			cv.put("goals_for", 0);
			cv.put("goals_against", 0);
			cv.put("goals_difference", 0);
			cv.put("points", 0);
			String where = "_id = " + ids.get(i);
			dbFrance.update("teams", cv, where, null);
			cv.clear();
		}
		// team id -> {played, won, draw, lost, goals for, goals against, goal difference, points}
		SparseArray<int[]> standings = new SparseArray<int[]>();
		// Because of the reset above, each array read here starts at zero; the index layout
		// follows the comment above.
		String [] columns = {"_id", "matches_played", "won", "draw", "lost", "goals_for", "goals_against", "goals_difference", "points"};
		Cursor cursor = dbFrance.query("teams", columns, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				standings.append(cursor.getInt(0), new int[] {cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), cursor.getInt(5), cursor.getInt(6), cursor.getInt(7), cursor.getInt(8)});
				cursor.moveToNext();
			}
		}
		cursor.close();
		String[] columnsMatches = {"home_team_id", "away_team_id", "home_team_score", "away_team_score"};
		// Only rows with match_status 2 count toward the table.
		String where = "match_status = 2";
		cursor = dbFrance.query("matches", columnsMatches, where, null, null, null, null);
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				int homeTeamId = cursor.getInt(0);
				int awayTeamId = cursor.getInt(1);
				int homeTeamScore = cursor.getInt(2);
				int awayTeamScore = cursor.getInt(3);
				int[] resultHomeTeam = standings.get(homeTeamId);
				int[] resultAwayTeam = standings.get(awayTeamId);
				// The sign of the difference picks the branch. Home 3, away 1 gives 2: home gets
				// played+1, won+1, goals 3 for and 1 against, 3 points; away gets played+1,
				// lost+1, goals 1 for and 3 against.
				int difference = homeTeamScore - awayTeamScore;
				if (difference > 0) {
					resultHomeTeam[0]++;
					resultAwayTeam[0]++;
					resultHomeTeam[1]++;
					resultAwayTeam[3]++;
					resultHomeTeam[4] = resultHomeTeam[4] + homeTeamScore;
					resultAwayTeam[4] = resultAwayTeam[4] + awayTeamScore;
					resultHomeTeam[5] = resultHomeTeam[5] + awayTeamScore;
					resultAwayTeam[5] = resultAwayTeam[5] + homeTeamScore;
					// Goal difference is recomputed from the running totals, not incremented, so
					// it always equals goals_for minus goals_against.
					resultHomeTeam[6] = resultHomeTeam[4] - resultHomeTeam[5];
					resultAwayTeam[6] = resultAwayTeam[4] - resultAwayTeam[5];
					resultHomeTeam[7] = resultHomeTeam[7] + 3;
				} else if (difference < 0) {
					resultHomeTeam[0]++;
					resultAwayTeam[0]++;
					resultHomeTeam[3]++;
					resultAwayTeam[1]++;
					resultHomeTeam[4] = resultHomeTeam[4] + homeTeamScore;
					resultAwayTeam[4] = resultAwayTeam[4] + awayTeamScore;
					resultHomeTeam[5] = resultHomeTeam[5] + awayTeamScore;
					resultAwayTeam[5] = resultAwayTeam[5] + homeTeamScore;
					resultHomeTeam[6] = resultHomeTeam[4] - resultHomeTeam[5];
					resultAwayTeam[6] = resultAwayTeam[4] - resultAwayTeam[5];
					// On an away win only the away side gains 3 points; the home side gains none.
					resultAwayTeam[7] = resultAwayTeam[7] + 3;
				} else {
					resultHomeTeam[0]++;
					resultAwayTeam[0]++;
					resultHomeTeam[2]++;
					resultAwayTeam[2]++;
					resultHomeTeam[4] = resultHomeTeam[4] + homeTeamScore;
					resultAwayTeam[4] = resultAwayTeam[4] + awayTeamScore;
					resultHomeTeam[5] = resultHomeTeam[5] + awayTeamScore;
					resultAwayTeam[5] = resultAwayTeam[5] + homeTeamScore;
					resultHomeTeam[6] = resultHomeTeam[4] - resultHomeTeam[5];
					resultAwayTeam[6] = resultAwayTeam[4] - resultAwayTeam[5];
					// A draw gives each side one point and one draw.
					resultHomeTeam[7]++;
					resultAwayTeam[7]++;
				}
				standings.put(homeTeamId, resultHomeTeam);
				standings.put(awayTeamId, resultAwayTeam);
				cursor.moveToNext();
			}
		}
		cursor.close();
		int standingsLength = standings.size();
		int[] result;
		String where1;
		// Each array is written back to the teams row whose _id is its key, with the same column
		// order as the index layout.
		for (int i = 0; i < standingsLength; i++) {
			result = standings.valueAt(i);
			cv.put("matches_played", result[0]);
			cv.put("won", result[1]);
			cv.put("draw", result[2]);
			cv.put("lost", result[3]);
			cv.put("goals_for", result[4]);
			cv.put("goals_against", result[5]);
			cv.put("goals_difference", result[6]);
			cv.put("points", result[7]);
			where1 = "_id = " + standings.keyAt(i);
			dbFrance.update("teams", cv, where1, null);
			cv.clear();
		}
		dbFrance.close();
	}

}
