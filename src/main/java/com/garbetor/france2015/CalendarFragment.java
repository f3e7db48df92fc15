/*
 * Reads every match from the local SQLite database each time the view is created, groups the
 * matches by round, and shows them as an expandable list with one group per round and one row per
 * match. getCountRounds must run before getAllMatches, because the latter loops over allRounds,
 * and each opens and closes its own database connection. The match data lives in parallel lists of
 * arrays, indexed first by round position and then by match position, which the adapter and the
 * click handler read. Tapping a match asks for confirmation and then opens a web page built from
 * that match's event id.
 */
package com.garbetor.france2015;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class CalendarFragment extends Fragment {

	/**
	 * allHomeTeams, allAwayTeams, allScores, allKickOff, allMatchStatuses and allEventsId hold one
	 * entry per round in the same order as allRounds, and within a round the same index is the
	 * same match in every list.
	 */
	private ArrayList<String[]> allHomeTeams;
	private ArrayList<String[]> allAwayTeams;
	private ArrayList<String[]> allScores;
	private ArrayList<String[]> allKickOff;
	/**
	 * Round numbers 1 to MAX(id_round), used both as the group count and as the group labels.
	 */
	private int[] allRounds;
	/**
	 * Status 0 shows "- : -" instead of a score, and status 1 colours the score red.
	 */
	private ArrayList<int[]> allMatchStatuses;
	private MatchesAdapter matchesAdapter;
	private ExpandableListView mMatches;
	private ArrayList<String[]> allEventsId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.calendar, container, false);
		mMatches = (ExpandableListView) view.findViewById(R.id.calendar);
		// The group and child positions index straight into allEventsId, so the list order must
		// match the order in which getAllMatches filled it.
		mMatches.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					final int groupPosition, final int childPosition, long id) {

				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setTitle("");
				builder.setMessage("You can find the complete information about the match at the Lorush.com website. Open?");
				builder.setCancelable(true);
				builder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {
								Uri uri = Uri.parse("http://france.lorush.com/competitions/"
										+ allEventsId.get(groupPosition)[childPosition]
										+ ".html");
								Intent intent = new Intent(
										Intent.ACTION_VIEW, uri);
								startActivity(intent);
							}
						});
				builder.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
				// Returning false leaves the click reported as not handled, so the list still runs
				// its default child-click behaviour.
				return false;
			}
		});

		// The order matters: getAllMatches loops over allRounds, and the adapter reads the lists
		// it fills.
		allRounds = getCountRounds();
		getAllMatches();
		matchesAdapter = new MatchesAdapter(getActivity());
		mMatches.setAdapter(matchesAdapter);

		AdView mAdView = (AdView) view.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

		return view;
	}

	/**
	 * Builds {1, ..., MAX(id_round)}; for example, a maximum of 3 gives {1, 2, 3}. An empty table
	 * makes MAX return NULL, which getInt reads as 0, so the array is empty and the list has no
	 * groups. Rounds are assumed to be numbered from 1 with no gaps, and a number with no rows
	 * still gets a group.
	 */
	private int[] getCountRounds() {
		int countRounds = 0;
		DBHelper dbh = new DBHelper(getActivity());
		SQLiteDatabase dbFrance = dbh.getReadableDatabase();
		Cursor c = dbFrance.rawQuery("SELECT MAX(id_round) FROM matches", null);
		if (c.moveToFirst()) {
			countRounds = c.getInt(0);
		}
		c.close();
		dbFrance.close();
		int[] rounds = new int[countRounds];
		for (int i = 0; i < countRounds; i++) {
			rounds[i] = i + 1;
		}
		return rounds;
	}

	private void getAllMatches() {

		allHomeTeams = new ArrayList<String[]>();
		allAwayTeams = new ArrayList<String[]>();
		allScores = new ArrayList<String[]>();
		allKickOff = new ArrayList<String[]>();
		allMatchStatuses = new ArrayList<int[]>();
		allEventsId = new ArrayList<String[]>();
		TimeZone tz = TimeZone.getDefault();
		// getRawOffset leaves out daylight saving, so kick-off times do not shift in summer.
		int timeZone = tz.getRawOffset();
		int count;
		String where;
		String[] homeTeams = new String[0];
		String[] awayTeams = new String[0];
		String[] scores = new String[0];
		String[] kickOff = new String[0];
		String[] eventsId = new String[0];
		long time;
		Date date;
		DBHelper dbh = new DBHelper(getActivity());
		SQLiteDatabase dbFrance = dbh.getReadableDatabase();
		String[] columns = { "home_team", "away_team", "home_team_score",
				"away_team_score", "time", "match_status", "event_id" };
		int[] matchStatus = new int[0];
		// Formats as UTC, since the manual offset added below already makes local time.
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy, HH:mm");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		// A single Date is reused for every row and only carries the millisecond value into
		// sdf.format.
		date = new Date();
		for (int i = 0, length = allRounds.length; i < length; i++) {
			where = "id_round = " + allRounds[i];
			Cursor c = dbFrance.query("matches", columns, where, null, null,
					null, null);
			// A round with no rows keeps the previous round's arrays, or empty ones for the first
			// round, and those are added again below.
			if (c.moveToFirst()) {
				count = c.getCount();
				homeTeams = new String[count];
				awayTeams = new String[count];
				scores = new String[count];
				kickOff = new String[count];
				matchStatus = new int[count];
				eventsId = new String[count];
				// The first row is read outside the loop because moveToFirst has already
				// positioned the cursor on it, and the loop then advances with moveToNext for rows
				// 1 to count-1.
				homeTeams[0] = c.getString(0);
				awayTeams[0] = c.getString(1);
				matchStatus[0] = c.getInt(5);
				if(matchStatus[0] != 0) {
				scores[0] = c.getString(2) + " : " + c.getString(3);
				}
				else {
					scores[0] = "- : -";
				}
				// stored times are shifted by 4 hours before applying the local offset
				time = 1000L * c.getLong(4) - 4 * 60 * 60 * 1000 + timeZone;
				date.setTime(time);
				kickOff[0] = sdf.format(date);
				eventsId[0] = c.getString(6);
				for (int j = 1; j < count; j++) {
					c.moveToNext();
					homeTeams[j] = c.getString(0);
					awayTeams[j] = c.getString(1);
					matchStatus[j] = c.getInt(5);
					if(matchStatus[j] != 0) {
						scores[j] = c.getString(2) + " : " + c.getString(3);
					}
					else {
						scores[j] = "- : -";
					}
					time = 1000L * c.getLong(4) - 4 * 60 * 60 * 1000 + timeZone;
					date.setTime(time);
					kickOff[j] = sdf.format(date);
					eventsId[j] = c.getString(6);
				}
			}
			// Exactly one array goes into each list per round, which keeps list index i aligned
			// with allRounds[i] for the adapter.
			allHomeTeams.add(homeTeams);
			allAwayTeams.add(awayTeams);
			allScores.add(scores);
			allKickOff.add(kickOff);
			allMatchStatuses.add(matchStatus);
			allEventsId.add(eventsId);
			c.close();
		}
		dbFrance.close();
	}

	/**
	 * Reads the fragment's lists directly instead of holding its own copy, so the lists must be
	 * filled before the list view asks for any rows.
	 */
	private class MatchesAdapter extends BaseExpandableListAdapter {

		private LayoutInflater childInflater;
		private LayoutInflater groupInflater;

		public MatchesAdapter(Context context) {
			childInflater = LayoutInflater.from(context);
			groupInflater = LayoutInflater.from(context);
		}

		public int getGroupCount() {
			return allRounds.length;
		}

		public int getChildrenCount(int groupPosition) {
			// A round with no matches as the first round has an empty array here.
			return allHomeTeams.get(groupPosition).length;
		}

		/**
		 * The position itself serves as the group object, and getChild does the same with the
		 * child position; the views are built from the fragment's lists instead.
		 */
		public Object getGroup(int groupPosition) {
			return groupPosition;
		}

		public Object getChild(int groupPosition, int childPosition) {
			return childPosition;
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public boolean hasStableIds() {
			return true;
		}

		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {

			GroupViewHolder holderGroup;

			// Inflates and looks up the TextView only for a new row, and keeps the holder in the
			// tag so recycled rows skip findViewById.
			if (convertView == null) {
				convertView = groupInflater.inflate(R.layout.header_list, null);

				holderGroup = new GroupViewHolder();
				holderGroup.mNumberRound = (TextView) convertView
						.findViewById(R.id.textNumberRound);
				convertView.setTag(holderGroup);
			} else {
				holderGroup = (GroupViewHolder) convertView.getTag();
			}

			// Produces labels such as "3 Round" from the round number.
			holderGroup.mNumberRound.setText(allRounds[groupPosition] + " Round");

			return convertView;
		}

		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			final ChildViewHolder holder;
			if (convertView == null) {
				convertView = childInflater.inflate(R.layout.matches, null);

				holder = new ChildViewHolder();
				holder.mHomeTeams = (TextView) convertView
						.findViewById(R.id.textHomeTeam);
				holder.mAwayTeams = (TextView) convertView
						.findViewById(R.id.textAwayTeam);
				holder.mKickOff = (TextView) convertView
						.findViewById(R.id.textKickOff);
				holder.mMatchScore = (TextView) convertView
						.findViewById(R.id.textMatchScore);
				convertView.setTag(holder);
			} else {
				holder = (ChildViewHolder) convertView.getTag();
			}
			holder.mHomeTeams
					.setText(allHomeTeams.get(groupPosition)[childPosition]);
			holder.mAwayTeams
					.setText(allAwayTeams.get(groupPosition)[childPosition]);
			holder.mKickOff.setText(allKickOff.get(groupPosition)[childPosition]);
			holder.mMatchScore.setText(allScores.get(groupPosition)[childPosition]);
			// The else branch resets the colour to black, because a recycled row may still be red
			// from an earlier live match.
			if (allMatchStatuses.get(groupPosition)[childPosition] == 1) {
				holder.mMatchScore.setTextColor(Color.RED);
			} else {
				holder.mMatchScore.setTextColor(Color.BLACK);
			}
			return convertView;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		private class ChildViewHolder {
			TextView mHomeTeams;
			TextView mAwayTeams;
			TextView mKickOff;
			TextView mMatchScore;
		}

		private class GroupViewHolder {
			TextView mNumberRound;
		}
	}
}
