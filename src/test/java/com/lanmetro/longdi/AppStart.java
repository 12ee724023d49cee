/*
 * Uses Robolectric to launch the welcome activity against the local chat server from AppTestBase.
 * After letting queued work run, it prints the activity the app reached and its visible texts. It
 * asserts nothing and only reports.
 */
package com.lanmetro.longdi;

import android.app.Activity;
import android.content.Intent;

import com.lanmetro.longdi.Activity.PageWelcome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): the chat server stand-in on loopback, then the launcher as a new user starts it;
 * prints the screen the app reaches and its visible texts. Not one of the tests (its name keeps it out of them).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends AppTestBase {
	@Test
	public void start() throws Exception {
		System.out.println("chat server stand-in on 127.0.0.1, main port " + server.getMainPort());
		start(PageWelcome.class, new Intent(app, PageWelcome.class));
		// Idling lets the welcome page's queued work run before follow reads which screen is
		// current.
		idle(1100);
		// The screen reached may differ from the launched one, so the printout names follow's
		// result.
		Activity page = follow();
		System.out.println("screen: " + page.getClass().getSimpleName());
		for (String text : texts(page)) {
			System.out.println("  " + text);
		}
	}
}
