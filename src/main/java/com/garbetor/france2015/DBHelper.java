/*
 * Creates the "France2015" database at version 1 the first time it is opened, with four tables. It
 * seeds team rows from paired string-array resources and one row each in first_load and
 * vote_application, while leaving the matches table empty. onUpgrade does nothing.
 */
package com.garbetor.france2015;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

	/**
	 * The context is kept so that onCreate can read the team arrays from the resources.
	 */
	private Context mContext;

	public DBHelper(Context context) {
		super(context, "France2015", null, 1);
		mContext = context;
	}

	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table first_load ("
				+ "_id integer primary key autoincrement,"
				+ "load numeric" + ");");
		// One ContentValues is reused for every insert, and it is cleared after each one so that
		// no columns from the previous row carry over.
		ContentValues cv = new ContentValues();
		cv.put("load", 0);
		db.insert("first_load", null, cv);
		cv.clear();

		db.execSQL("create table teams ("
				+ "_id integer primary key," + "name text," + "matches_played numeric,"
				+ "won numeric," + "draw numeric," + "lost numeric,"
				+ "goals_for numeric," + "goals_against numeric,"
				+ "goals_difference numeric," + "points numeric," + "logo numeric" + ");");
		// The two arrays are paired by index, so teams needs at least as many entries as teams_id,
		// or the loop throws.
		String[] teamsId = mContext.getResources().getStringArray(R.array.teams_id);
		String[] teams = mContext.getResources().getStringArray(R.array.teams);
		for (int i = 0, length = teamsId.length; i < length; i++) {
			cv.put("_id", teamsId[i]);
			cv.put("name", teams[i]);
			cv.put("matches_played", 0);
			cv.put("won", 0);
			cv.put("draw", 0);
			cv.put("lost", 0);
			cv.put("goals_for", 0);
			cv.put("goals_against", 0);
			cv.put("goals_difference", 0);
			cv.put("points", 0);
			cv.put("logo", 0);
			db.insert("teams", null, cv);
			cv.clear();
		}

		// CalendarFragment reads home_team, away_team, the two scores, time (in seconds),
		// match_status and event_id from this table, and groups the rows by id_round.
		db.execSQL("create table matches (" + "_id integer primary key autoincrement,"
				+ "home_team text," + "away_team text," + "home_team_id numeric,"
				+ "away_team_id numeric," + "home_team_score numeric,"
				+ "away_team_score numeric," + "time numeric,"
				+ "match_status numeric," + "id_round numeric,"
				+ "event_id numeric" + ");");
		
		db.execSQL("create table vote_application ("
				+ "_id integer primary key autoincrement," + "counter numeric," + "done numeric"
				+ ");");
		cv.put("counter", 0);
		cv.put("done", 0);
		db.insert("vote_application", null, cv);
		cv.clear();
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
