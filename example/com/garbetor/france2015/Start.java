/*
 * The start: serves a matches file through the feed stand-in on loopback, points the app at it
 * with the JVM's proxy setting and runs MainActivity under Robolectric, the app's host here. It
 * waits for the download, follows the started activity and prints what each screen shows. It is
 * no test and asserts nothing.
 */
package com.garbetor.france2015;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import feed.FeedServer;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) throws Exception {
		HttpServer feed = FeedServer.start(Paths.get(args[0]));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(feed.getAddress().getPort()));
		Result result = new JUnitCore().run(Start.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		feed.stop(0);
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws InterruptedException {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View tryAgain = main.findViewById(R.id.buttonTryAgain);
		for (int i = 0; i < 600 && !main.isFinishing() && tryAgain.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Intent next = shadowOf(main).getNextStartedActivity();
		if (next == null) {
			System.out.println("Loading screen: " + line(tryAgain));
			return;
		}
		FranceActivity france = Robolectric.buildActivity(FranceActivity.class, next).setup().get();
		FragmentTabHost tabHost = (FragmentTabHost) france.findViewById(android.R.id.tabhost);
		for (int tab = 0; tab < 3; tab++) {
			tabHost.setCurrentTab(tab);
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("== " + shadowOf(shadowOf(tabHost).getCurrentTabSpec()).getIndicatorLabel());
			print(france.getSupportFragmentManager().findFragmentByTag(tabHost.getCurrentTabTag()).getView());
		}
	}

	/** Prints a list's rows, one line each: an expandable list's groups with all their children. */
	private static void print(View view) {
		if (view instanceof ExpandableListView) {
			ExpandableListView list = (ExpandableListView) view;
			ExpandableListAdapter adapter = list.getExpandableListAdapter();
			for (int group = 0; group < adapter.getGroupCount(); group++) {
				System.out.println(line(adapter.getGroupView(group, true, null, list)));
				for (int child = 0; child < adapter.getChildrenCount(group); child++) {
					System.out.println("  " + line(adapter.getChildView(group, child, false, null, list)));
				}
			}
		} else if (view instanceof ListView) {
			ListAdapter adapter = ((ListView) view).getAdapter();
			for (int i = 0; i < adapter.getCount(); i++) {
				System.out.println(line(adapter.getView(i, null, (ListView) view)));
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/** The texts of a row's views in order, each followed by a space. */
	static String line(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText() + " ";
		}
		StringBuilder line = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			line.append(line(((ViewGroup) view).getChildAt(i)));
		}
		return line.toString();
	}
}
