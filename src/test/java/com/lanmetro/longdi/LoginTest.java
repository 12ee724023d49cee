package com.lanmetro.longdi;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.lanmetro.longdi.Activity.PageMainHome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {
	@Test
	public void logsInToHome() throws Exception {
		Activity home = login("alice", "alice123");
		assertEquals(PageMainHome.class, home.getClass());
	}
}
