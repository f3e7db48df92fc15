/*
 * Shows the league table from the teams table as a list under a fixed header row, sorted by points
 * and then goal difference. getTeamsFromDatabase fills ten parallel string lists with one entry
 * per team in query order. The inner adapter reads the same position from each list, so all the
 * lists must keep the same length and order. An ad banner is loaded below the list.
 */
package com.garbetor.france2015;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class StandingsFragment extends Fragment {

	private ListView mStandings;
	
	/**
	 * Ten parallel lists with one entry per team in table order, where index i in each list refers
	 * to the same team. Numeric columns are kept as text, read through getString.
	 */
	private ArrayList<String> arrayTeamNumber;
	private ArrayList<String> arrayTeamName;
	private ArrayList<String> arrayPlayed;
	private ArrayList<String> arrayWon;
	private ArrayList<String> arrayDraw;
	private ArrayList<String> arrayLost;
	private ArrayList<String> arrayGoalsFor;
	private ArrayList<String> arrayGoalsAgainst;
	private ArrayList<String> arrayGoalsDifference;
	private ArrayList<String> arrayPoints;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.standings, container, false);
		// The header row is inflated without a parent because ListView attaches it itself through
		// addHeaderView.
		View header = inflater.inflate(R.layout.title_standings, null);
		
		// The data is loaded before the adapter is created, since the adapter reads these lists as
		// soon as the list asks it for counts or views.
		getTeamsFromDatabase();
		
		mStandings = (ListView) view.findViewById(R.id.standings);
		// The header is added before setAdapter, which older platform versions require for
		// ListView headers.
		mStandings.addHeaderView(header);
		mStandings.setAdapter(new StandingsAdapter(getActivity()));
		
		AdView mAdView = (AdView) view.findViewById(R.id.adView);	    
	    AdRequest adRequest = new AdRequest.Builder().build();
	    mAdView.loadAd(adRequest);
	    
	    return view;
	}
	
	/**
	 * Queries every team ordered by points and then goal difference, both descending, and appends
	 * each row's columns to the lists. Teams equal on both keys keep whatever order SQLite returns
	 * them in.
	 */
	private void getTeamsFromDatabase(){
	
		arrayTeamNumber = new ArrayList<String>();
		arrayTeamName = new ArrayList<String>();
		arrayPlayed = new ArrayList<String>();
		arrayWon = new ArrayList<String>();
		arrayDraw = new ArrayList<String>();
		arrayLost = new ArrayList<String>();
		arrayGoalsFor = new ArrayList<String>();
		arrayGoalsAgainst = new ArrayList<String>();
		arrayGoalsDifference = new ArrayList<String>();
		arrayPoints = new ArrayList<String>();
		
		DBHelper helper = new DBHelper(getActivity());
	    SQLiteDatabase dbFrance = helper.getReadableDatabase();
		
		String[] columns = new String[] {"name", "matches_played", "won", "draw", 
				"lost", "goals_for", "goals_against", "goals_difference", "points", "logo"};
		
		String orderBy = "points DESC, goals_difference DESC";
		
		Cursor cursor = dbFrance.query("teams", columns, null, null, null, null, orderBy);
		
		// Position counter for the rank label: the first row gets "1. ", the second "2. ", and so
		// on, following the sort order, so tied teams still get different numbers.
		int i = 1;
		
		// With an empty table, all the lists stay empty and the adapter reports zero rows.
		if (cursor.moveToFirst()){
			while (!cursor.isAfterLast()){			
				arrayTeamName.add(cursor.getString(0));
				arrayPlayed.add(cursor.getString(1));
				arrayWon.add(cursor.getString(2));
				arrayDraw.add(cursor.getString(3));	
				arrayLost.add(cursor.getString(4));
				arrayGoalsFor.add(cursor.getString(5));	
				arrayGoalsAgainst.add(cursor.getString(6));	
				arrayGoalsDifference.add(cursor.getString(7));
				arrayPoints.add(cursor.getString(8));	
			
				arrayTeamNumber.add(String.valueOf(i) + ". ");
				
				i++;
				
				cursor.moveToNext();
			}
		}
		
		cursor.close();
		dbFrance.close();
		
	}
	
	private class StandingsAdapter extends BaseAdapter{
		LayoutInflater mInflater;
		
		public StandingsAdapter(Context context){
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			// All the lists have equal length, so the size of arrayTeamName stands for the row
			// count.
			return arrayTeamName.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			
			if (convertView == null){
				convertView = mInflater.inflate(R.layout.body_standings, null);
				
				holder = new ViewHolder();
				
				// link to the UI elements
				holder.mTeamNumber = (TextView) convertView.findViewById(R.id.textTeamNumber);
				holder.mTeamName = (TextView) convertView.findViewById(R.id.textTeamName);
				holder.mPlayed = (TextView) convertView.findViewById(R.id.textPlayed);
				holder.mWon = (TextView) convertView.findViewById(R.id.textWon);
				holder.mDraw = (TextView) convertView.findViewById(R.id.textDraw);
				holder.mLost = (TextView) convertView.findViewById(R.id.textLost);	
				holder.mGoalsFor = (TextView) convertView.findViewById(R.id.textGoalsFor);
				holder.mGoalsAgainst = (TextView) convertView.findViewById(R.id.textGoalsAgainst);
				holder.mGoalsDifference = (TextView) convertView.findViewById(R.id.textGoalsDifference);
				holder.mPoints = (TextView) convertView.findViewById(R.id.textPoints);
	
				// save the element of view
				convertView.setTag(holder);
			}else
				holder = (ViewHolder) convertView.getTag();
							
			// Every text field is set on each call, because a recycled convertView still shows the
			// previous team's values.
			holder.mTeamNumber.setText(arrayTeamNumber.get(position));
			holder.mTeamName.setText(arrayTeamName.get(position));
			holder.mPlayed.setText(arrayPlayed.get(position));
			holder.mWon.setText(arrayWon.get(position));
			holder.mDraw.setText(arrayDraw.get(position));
			holder.mLost.setText(arrayLost.get(position));
			holder.mGoalsFor.setText(arrayGoalsFor.get(position));
			holder.mGoalsAgainst.setText(arrayGoalsAgainst.get(position));
			holder.mGoalsDifference.setText(arrayGoalsDifference.get(position));
			holder.mPoints.setText(arrayPoints.get(position));
			
			return convertView;
		}
		
		private class ViewHolder {
			TextView mTeamNumber;
			TextView mTeamName;
			TextView mPlayed;
			TextView mWon;
			TextView mDraw;
			TextView mLost;
			TextView mGoalsFor;
			TextView mGoalsAgainst;
			TextView mGoalsDifference;
			TextView mPoints;
		}

	}
}
