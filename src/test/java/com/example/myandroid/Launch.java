/*
 * Unlike CellTrackerTest, it sets no phone type and asserts nothing, so it fails only when the
 * launch throws.
 */
package com.example.myandroid;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: launches CellTracker under Robolectric as Android does (create, start, resume), with
 * the log on standard output, and prints the five text lines of the screen. Run it with
 * "mvn test -Dtest=Launch"; its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() {
		// Set before the build, so messages from onCreate onward reach the console.
		ShadowLog.stream = System.out;
		CellTracker activity = Robolectric.buildActivity(CellTracker.class)
				.create().start().resume().visible().get();
		// The same five ids, in screen order, as LINES in CellTrackerTest.
		int[] lines = {R.id.txt_message_1, R.id.txt_message_2, R.id.txt_message_3,
				R.id.txt_message_4, R.id.txt_message_5};
		System.out.println("---- CellTracker screen ----");
		for (int id : lines) {
			System.out.println(((TextView) activity.findViewById(id)).getText());
		}
	}
}
