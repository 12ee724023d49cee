package com.lanmetro.longdi;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.lanmetro.longdi.Activity.PageMainLogin;
import com.lanmetro.longdi.Activity.PageWelcome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTestBase {
	@Test
	public void newUserReachesLoginPage() throws Exception {
		start(PageWelcome.class, new Intent(app, PageWelcome.class));
		idle(1100);
		Activity page = follow();
		assertEquals(PageMainLogin.class, page.getClass());
	}
}
