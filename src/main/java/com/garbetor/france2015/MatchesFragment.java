/*
 * Shows the matches of the current and next round as an expandable list grouped by round, read
 * from the local SQLite database. onCreateView first works out the round numbers with
 * getCurrentRounds, then getCurrentMatches fills six parallel lists with one array per round, and
 * the inner adapter reads those lists by group and child position. Tapping a match offers to open
 * its event page in a browser. A rating prompt may appear on creation, depending on a stored
 * counter and flag. Each database access creates its own helper and closes the database before
 * returning.
 */
package com.garbetor.france2015;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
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
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class MatchesFragment extends Fragment {

	private ExpandableListView mMatches;
	private MatchesAdapter matchesAdapter;
	/**
	 * Each of these six lists holds one array per entry of currentRounds, in the same order.
	 * Within a round, index j refers to the same match in every array, and both the adapter and
	 * the click handler rely on this alignment.
	 */
	private ArrayList<String[]> allHomeTeams;
	private ArrayList<String[]> allAwayTeams;
	private ArrayList<String[]> allScores;
	private ArrayList<String[]> allKickOff;
	private ArrayList<String[]> allEventsId;
	private ArrayList<int[]> allMatchStatuses;
	/**
	 * Round numbers shown as groups, as computed by getCurrentRounds. It must be set before
	 * getCurrentMatches runs, since that method iterates over it.
	 */
	private int[] currentRounds;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.calendar, container, false);
		
		mMatches = (ExpandableListView) view.findViewById(R.id.calendar);
		
		mMatches.setOnChildClickListener(new OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					final int groupPosition, final int childPosition,
					long id) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("");
				builder.setMessage("You can find the complete information about the match at the Lorush.com website. Open?");
				builder.setCancelable(true);
				builder.setPositiveButton("OK",
			                new OnClickListener() {
			                    public void onClick(DialogInterface dialog, int which) {
			                    	// groupPosition and childPosition are captured from the tapped
			                    	// row, so the event id comes from the same round array and
			                    	// match index that getChildView displayed.
			                    	Uri uri = Uri.parse("http://france.lorush.com/competitions/" + allEventsId.get(groupPosition)[childPosition] + ".html");
			    				    
			    					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			    				    startActivity(intent);
			                    }
			                });
				
				builder.setNegativeButton("Cancel",
		                new OnClickListener() {
						    public void onClick(DialogInterface dialog, int id) {
						    	dialog.cancel();
						    }
		    		});
				
				AlertDialog alert = builder.create();
				alert.show();
				
				// Returning false reports the click as not consumed by this listener; the dialog
				// has already been shown by this point.
				return false;
			}
		});
		
		// Order matters here: getCurrentMatches loops over currentRounds, and the adapter below
		// reads the lists it builds, so both must exist before setAdapter.
		currentRounds = getCurrentRounds();
		getCurrentMatches();
		
		matchesAdapter = new MatchesAdapter(getActivity());
		mMatches.setAdapter(matchesAdapter);
		
		int groupCount = matchesAdapter.getGroupCount();
		
		// All groups start expanded, so every match of each shown round is visible without tapping
		// a header.
		for (int i=0; i<groupCount; i++){
			mMatches.expandGroup(i);
		}

		callRatingDialog();
		
		AdView mAdView = (AdView) view.findViewById(R.id.adView);	    
	    AdRequest adRequest = new AdRequest.Builder().build();
	    mAdView.loadAd(adRequest);
	    
	    return view;
	}
	
	/**
	 * Picks the round numbers to show by taking the highest id_round among matches with status 2
	 * and then checking whether the following round has any rows. Example: if round 3 is the
	 * highest with status 2 and round 4 has matches, the result is {3, 4}; if round 4 has none, it
	 * is {3}. With no status-2 rows the MAX is NULL and is read as 0, so the result is {1} when
	 * round 1 exists and {0} otherwise.
	 */
	private int[] getCurrentRounds(){
		int currentRound = 0;
    	int[] rounds = null;
		
		DBHelper helper = new DBHelper(getActivity());
	    SQLiteDatabase dbFrance = helper.getReadableDatabase();
		
		Cursor cursor = dbFrance.rawQuery("SELECT MAX(id_round) FROM matches WHERE match_status = 2", null);
	    
	    // An aggregate query without GROUP BY returns one row even when nothing matches, so this
	    // branch is taken in that case too.
	    if (cursor.moveToFirst())
	        currentRound = cursor.getInt(0);
	    cursor.close();

	    String[] columns = new String[] {"_id"};
	    String where = "id_round = " + (currentRound + 1);
	    
	    cursor = dbFrance.query("matches", columns, where, null, null, null, null, null);
	    
	    if (cursor.moveToFirst()){
	    	// Round 0 is never listed alongside round 1, so when nothing has status 2 only the
	    	// first round is shown.
	    	if (currentRound > 0)
	    		rounds = new int[]{currentRound, currentRound + 1};
	    	else
	    		rounds = new int[]{currentRound + 1};
	    }else
	    	rounds = new int[]{currentRound};
	    
	    cursor.close();
	    dbFrance.close();
	    
	    return rounds;
	}
	
	/**
	 * Rebuilds the six lists from scratch and appends one set of arrays per entry in
	 * currentRounds. A score is stored as "home : away" unless the status is 0, in which case a
	 * placeholder is stored. Kick-off text is the adjusted timestamp formatted as day.month.year,
	 * hours:minutes.
	 */
	private void getCurrentMatches(){
		allHomeTeams = new ArrayList<String[]>();
		allAwayTeams = new ArrayList<String[]>();
		allScores = new ArrayList<String[]>();
		allKickOff = new ArrayList<String[]>();
		allMatchStatuses = new ArrayList<int[]>();
		allEventsId = new ArrayList<String[]>();
		
		// getRawOffset gives the zone's standard offset in milliseconds, without any
		// daylight-saving shift.
		int timeZone = TimeZone.getDefault().getRawOffset();
		
		DBHelper helper = new DBHelper(getActivity());
	    SQLiteDatabase dbFrance = helper.getReadableDatabase();
	    
	    String[] homeTeams = new String[0];
	    String[] awayTeams = new String[0];
	    String[] scores = new String[0];
	    String[] kickOff = new String[0];
	    String[] eventsId = new String[0];
	    String[] columns = new String[] {"home_team", "away_team", "home_team_score", 
	    		"away_team_score", "time", "match_status", "event_id"};
	    int[] matchStatus = new int[0];
	    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy, HH:mm");
	    // The formatter works in UTC, so the offset added by hand below is the only shift applied
	    // to the time.
	    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	    Date date = new Date();
	    long time;
	    int count;
	    
	    for (int i=0, length=currentRounds.length; i<length; i++){
	    	String where = "id_round = " + currentRounds[i];
	    	
		    Cursor cursor = dbFrance.query("matches", columns, where, null, null, null, null);
		    
		    // When a round has no rows, the arrays from the previous round (or empty ones for the
		    // first) are added again, so the group count still matches currentRounds.
		    if (cursor.moveToFirst()){
		    	// Fresh arrays sized to this round's row count replace the previous round's
		    	// arrays, so no array is shared between two rounds.
		    	count = cursor.getCount();
		    	
		    	homeTeams = new String[count];
		    	awayTeams = new String[count];
		    	scores = new String[count];
		    	kickOff = new String[count];
		    	matchStatus = new int[count];
		    	eventsId = new String[count];
		    	
		    	homeTeams[0] = cursor.getString(0);
				awayTeams[0] = cursor.getString(1);
				matchStatus[0] = cursor.getInt(5);
				
				if (matchStatus[0] != 0)
					scores[0] = cursor.getString(2) + " : " + cursor.getString(3);
				else
					scores[0] = "- : -";
				
				// The stored time is in seconds; it is turned into milliseconds, moved back by a
				// fixed 4 hours and then forward by the device's raw offset, and formatted as UTC.
				// Example: 1,000,000 s becomes 1,000,000,000 ms, minus 14,400,000 ms, plus e.g.
				// 3,600,000 ms for UTC+1.
				time = (cursor.getLong(4) * 1000) - 14400000 + timeZone;
				date.setTime(time);
				kickOff[0] = sdf.format(date);
				
				eventsId[0] = cursor.getString(6);
		    	
		    	// Row 0 was already read after moveToFirst, so the loop starts at index 1 and
		    	// advances the cursor before each read.
		    	for (int j=1; j<count; j++){
		    		cursor.moveToNext();
					
					homeTeams[j] = cursor.getString(0);
					awayTeams[j] = cursor.getString(1);
					matchStatus[j] = cursor.getInt(5);
					
					if (matchStatus[j] != 0)
						scores[j] = cursor.getString(2) + " : " + cursor.getString(3);
					else
						scores[j] = "- : -";
					
					time = (cursor.getLong(4) * 1000) - 14400000 + timeZone;
					date.setTime(time);
					kickOff[j] = sdf.format(date);
					
					eventsId[j] = cursor.getString(6);
				}
			}
		    
		    allHomeTeams.add(homeTeams);
			allAwayTeams.add(awayTeams);
			allScores.add(scores);
			allKickOff.add(kickOff);
			allMatchStatuses.add(matchStatus);
			allEventsId.add(eventsId);
		    
		    cursor.close();
	    }
	    
	    dbFrance.close();
	}
	
	/**
	 * Reads counter and done from row 1 of vote_application and shows the rating prompt when done
	 * is 0 and counter is a multiple of 3. Example: a counter of 6 shows the prompt and a counter
	 * of 7 does not. If the row is missing, both values stay 0 and the prompt is shown. This
	 * method only reads the counter.
	 */
	private void callRatingDialog(){
		DBHelper helper = new DBHelper(getActivity());
	    SQLiteDatabase dbFrance = helper.getReadableDatabase();
	    
	    String[] columns = new String[] {"counter", "done"};
	    String where = "_id = " + 1;
	    int counter = 0;
	    int done = 0;
	    
	    Cursor cursor = dbFrance.query("vote_application", columns, where, null, null, null, null);
	    
	    if (cursor.moveToFirst()){
	    	counter = cursor.getInt(0);
	    	done = cursor.getInt(1);
	    }
	    
	    cursor.close();
	    dbFrance.close();
	    
	    if ((done == 0) && (counter%3 == 0)){
	    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("");
			builder.setMessage("Put 5 stars and we will surely improve something ;) ");
			builder.setCancelable(true);
			builder.setPositiveButton("Assess",
		                new OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
		                    	Uri uri = Uri.parse("market://details?id=com.garbetor.france2015");
		    				    
		    					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		    				    startActivity(intent);
		    				    
		    				    // After the store page is launched, done is set to 1 in row 1, so
		    				    // the check at the top of this method no longer passes.
		    				    DBHelper helper = new DBHelper(getActivity());
		    					SQLiteDatabase dbFrance = helper.getWritableDatabase();
		    					
		    					ContentValues cv = new ContentValues();
		    					
		    					cv.put("done", 1);
		    					
		    					dbFrance.update("vote_application", cv, "_id = 1", null);
		    					
		    					cv.clear();
		    					dbFrance.close();
		                    }
		                });
			
			// Cancelling leaves done at 0, so the prompt can come back on a later view whenever
			// the counter is again a multiple of 3.
			builder.setNegativeButton("Assess later",
		                new OnClickListener() {
						    public void onClick(DialogInterface dialog, int id) {
						    	dialog.cancel();
						    }
		    		});
			
			AlertDialog alert = builder.create();
			alert.show();
	    }
	}
	
	/**
	 * Adapter over the fragment's lists, with one group per round in currentRounds and one child
	 * per match in that round's array. Group and child ids are simply their positions.
	 */
	private class MatchesAdapter extends BaseExpandableListAdapter{
		private LayoutInflater childInflater;
		private LayoutInflater groupInflater;
		
		
		public MatchesAdapter(Context context){
			childInflater = LayoutInflater.from(context);
			groupInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getGroupCount() {
			return currentRounds.length;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Any of the six lists would give the same length; the home-team array is the one
			// used.
			return allHomeTeams.get(groupPosition).length;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groupPosition;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
	
			GroupViewHolder groupHolder;
			
			if (convertView == null){
				convertView = groupInflater.inflate(R.layout.header_list, null);
				
				groupHolder = new GroupViewHolder();
			
				groupHolder.mNumberRound = (TextView) convertView.findViewById(R.id.textNumberRound);
				
				convertView.setTag(groupHolder);
			}else
				groupHolder = (GroupViewHolder) convertView.getTag();
			
			
			// The header shows the round number itself, not the group index; for example, group 0
			// of {3, 4} reads "3 Round".
			groupHolder.mNumberRound.setText(currentRounds[groupPosition] + " Round");
			
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
			
			ChildViewHolder childHolder;
			
			if (convertView == null){
				convertView = childInflater.inflate(R.layout.matches, null);
				
				childHolder = new ChildViewHolder();
			
				childHolder.mHomeTeams = (TextView) convertView.findViewById(R.id.textHomeTeam);
				childHolder.mAwayTeams = (TextView) convertView.findViewById(R.id.textAwayTeam);
				childHolder.mKickOff = (TextView) convertView.findViewById(R.id.textKickOff);
				childHolder.mMatchScore = (TextView) convertView.findViewById(R.id.textMatchScore);
				
				convertView.setTag(childHolder);
			}else				
				childHolder = (ChildViewHolder) convertView.getTag();
			
			// Every field is set on each call, and the score colour below is set on both branches,
			// because a recycled convertView keeps the previous row's text and colour.
			childHolder.mHomeTeams.setText(allHomeTeams.get(groupPosition)[childPosition]);
			childHolder.mAwayTeams.setText(allAwayTeams.get(groupPosition)[childPosition]);
			childHolder.mKickOff.setText(allKickOff.get(groupPosition)[childPosition]);
			childHolder.mMatchScore.setText(allScores.get(groupPosition)[childPosition]);
			
				// set color of active match
			if (allMatchStatuses.get(groupPosition)[childPosition] == 1)
				childHolder.mMatchScore.setTextColor(Color.RED);
			else
				childHolder.mMatchScore.setTextColor(Color.BLACK);
				
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
		private class GroupViewHolder {
			  TextView mNumberRound;
		}
		
		private class ChildViewHolder {
			TextView mHomeTeams;
			TextView mAwayTeams;
			TextView mKickOff;
			TextView mMatchScore;
		}
	}

}
