/*
 * Tests the Walk and Win leaderboard tab of MainActivity against the backend stub. walker creates
 * other participants through raw HTTP calls: register, log in, fetch a token, sync cumulative step
 * totals and join CONTEST. The app's own user comes from registerAccount. The stub scores a day as
 * that day's highest total less the highest total before it, at ten steps a point; these are the
 * expected figures the assertions check. The leaderboard is cached for 15 minutes from a synctime
 * preference, and expireLeaderboardCache backdates it to force a fresh fetch.
 */
package com.sap.felizdecathlon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.bratavel.felizdecathalon_cbt.R;
import com.sap.feliz.framework.auth.MobileAuthenticationHelper;
import com.sap.feliz.framework.db.PedometerDBHandler;
import com.sap.felizdecathlon.fragments.ReminderFragment;
import com.sap.feliz.framework.network.NetworkRequester;
import com.sap.felizdecathlon.main.MainActivity;

import backendstub.BackendStub;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class WalknwinTest extends AppTestBase {
	private static final String CONTEST = "COIMBATORE_WALK_AND_WIN";

	/** Another walker: registered, in the contest, with these cumulative totals synced. */
	private String walker(String name, long[][] totals) throws Exception {
		// Returns the token so a test can later sync or leave as this walker; the username doubles
		// as phone and e-mail stem.
		NetworkRequester.getInstance(app); // its cookie store carries the session from login to token
		String user = "USR_" + newPhone();
		call("POST", "https://backend.example/auth/register", "application/json", new JSONObject().put("name", name)
				.put("email", user + "@example.com").put("sex", "F").put("phone", user).put("username", user)
				.put("password", "pw").toString(), null);
		// Login is a form post with xs-username and xs-password, the two fields the stub reads.
		call("POST", "https://backend.example/auth/login", "application/x-www-form-urlencoded",
				"xs-username=" + URLEncoder.encode(user, "UTF-8") + "&xs-password=pw", null);
		String token = new JSONObject(call("GET", "https://backend.example/auth/token", null, null, null)).getString("accessToken");
		sync(token, totals);
		join(token);
		return token;
	}

	/**
	 * The stub holds contest members in a set, so joining twice still leaves one entry.
	 */
	private static void join(String token) throws Exception {
		call("POST", "https://api.example/contest-portal/rest/contest/users", "application/json", "{\"contest\":\"" + CONTEST + "\"}", token);
	}

	private static void sync(String token, long[][] totals) throws Exception {
		StringBuilder records = new StringBuilder("[");
		for (long[] t : totals) {
			// records.length() > 1 is false only right after "[", so commas fall between records:
			// {{1, 5}} gives [{"time":1,"steps":5}].
			records.append(records.length() > 1 ? "," : "").append("{\"time\":").append(t[0]).append(",\"steps\":").append(t[1]).append("}");
		}
		// The stub keys records by time, so a sync at an existing time replaces that total. The
		// day's points follow its highest total.
		call("POST", "https://app-portal.example/service/rest/pedometer/sync", "application/json", records.append("]").toString(), token);
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private static void click(MainActivity main, int id) {
		main.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the leaderboard tab and waits until it has drawn the backend's answer. */
	private MainActivity openLeaders() throws Exception {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.walknwin_leaders_btn);
		// The progress view turning GONE is the sign that the backend's answer was drawn.
		await(() -> main.findViewById(R.id.leaders_progress).getVisibility() == View.GONE);
		return main;
	}

	/** Closes and reopens the leaderboard tab once the cache is old, so it draws the backend's new answer. */
	private void reopenLeaders(final MainActivity main) throws Exception {
		expireLeaderboardCache();
		// The first click closes the tab and the second reopens it; the reopen is when an expired
		// cache fetches again.
		click(main, R.id.walknwin_leaders_btn);
		click(main, R.id.walknwin_leaders_btn);
		await(() -> main.findViewById(R.id.leaders_progress).getVisibility() == View.GONE);
	}

	private void expireLeaderboardCache() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putLong(
				"com.sap.feliz.framework.data.rest.request.tag.object.contest.leaders.synctime",
				System.currentTimeMillis() - 16 * 60 * 1000).commit();
	}

	@Before
	public void emptyContest() throws Exception {
		// The stub runs once per JVM, so its contest map outlives each test. Only contests are
		// cleared; accounts and step records stay. Reflection is needed because the stub has no
		// public member that reaches this map.
		Field contests = BackendStub.class.getDeclaredField("contests"); // walkers of earlier tests leave
		contests.setAccessible(true);
		((Map<?, ?>) contests.get(backend)).clear();
	}

	@Test
	public void participationLeaderboardAndItsCache() throws Exception {
		Calendar midnight = ReminderFragment.getDatePart(new Date());
		// An hour before today's midnight, so the stub counts it on the previous day.
		long yesterday = midnight.getTimeInMillis() - 3600000L, now = System.currentTimeMillis();
		// Anita: 1000 yesterday and 5000 now give 4000 steps today, 400 points, and 100 points
		// yesterday.
		walker("Anita", new long[][] { { yesterday, 1000 }, { now, 5000 } });
		// Bala has only today, 3000 steps for 300 points; his token is kept for the later sync.
		String bala = walker("Bala", new long[][] { { now, 3000 } });

		registerAccount("Chitra");
		PedometerDBHandler db = PedometerDBHandler.getInstance(app);
		ContentValues before = new ContentValues();
		before.put("TIME", yesterday);
		before.put("STEPS", 500);
		// A raw row of 500 steps dated yesterday goes straight into the local table, besides the
		// 2500 steps counted today.
		db.getWritableDatabase().insert("PEDOMETER_DATA", null, before);
		db.incrementStepCount(app, 2500);
		db.aggregateStepCount(app);
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits for the app's first pedometer sync, so the backend can hold Chitra's steps before
		// the leaderboard is read.
		await(() -> PreferenceManager.getDefaultSharedPreferences(app).getLong("lastPedometerSyncTime", 0) > 0);

		click(main, R.id.walknwin_participate_btn);
		assertEquals(View.VISIBLE, main.findViewById(R.id.walknwinParticipateLayout).getVisibility());
		assertEquals("Okay!", text(main, R.id.participate_okay_btn));
		click(main, R.id.participate_okay_btn);
		await(() -> PreferenceManager.getDefaultSharedPreferences(app).getBoolean("isParticipating", false));
		assertEquals("Withdraw", text(main, R.id.participate_okay_btn));

		click(main, R.id.walknwin_leaders_btn);
		await(() -> text(main, R.id.leader1_name).equals("Anita"));
		assertEquals("Today", text(main, R.id.leaders_date));
		assertEquals("400 Pts", text(main, R.id.leader1_pts));
		assertEquals("4 K+", text(main, R.id.leader1_steps));
		assertEquals("Bala", text(main, R.id.leader2_name));
		assertEquals("300 Pts", text(main, R.id.leader2_pts));
		// 200 points and 2000 steps, and 50 points yesterday, are what the stub's rule gives if
		// Chitra's synced totals are 500 yesterday and 2500 today.
		assertEquals("200 Pts", text(main, R.id.leaderyou_pts));
		assertEquals("2000", text(main, R.id.leaderyou_steps));

		// Prev moves to yesterday, which shows the winners panel instead of the list.
		click(main, R.id.leaders_prev);
		assertEquals(View.VISIBLE, main.findViewById(R.id.walknwin_winners).getVisibility());
		assertEquals("Anita", text(main, R.id.winner_name));
		assertEquals("100 Pts", text(main, R.id.winner_pts));
		assertEquals("50 Pts", text(main, R.id.your_pts));
		click(main, R.id.leaders_next);
		assertEquals("Today", text(main, R.id.leaders_date));
		assertEquals(View.VISIBLE, main.findViewById(R.id.walknwin_leaders_list).getVisibility());

		// within 15 minutes the leaderboard comes from the cache, after that from the backend
		sync(bala, new long[][] { { now + 1, 9000 } });
		click(main, R.id.walknwin_leaders_btn);
		click(main, R.id.walknwin_leaders_btn);
		assertEquals("Anita", text(main, R.id.leader1_name));
		reopenLeaders(main);
		assertEquals("Bala", text(main, R.id.leader1_name));

		click(main, R.id.walknwin_participate_btn);
		click(main, R.id.participate_okay_btn);
		// Withdrawal is confirmed by the flag turning false and the button going back to "Okay!".
		await(() -> !PreferenceManager.getDefaultSharedPreferences(app).getBoolean("isParticipating", true));
		assertEquals("Okay!", text(main, R.id.participate_okay_btn));
		expireLeaderboardCache();
		click(main, R.id.walknwin_leaders_btn);
		// Out of the contest, Chitra has no record in the stub's answer, so her bar is hidden
		// while Bala still leads.
		await(() -> main.findViewById(R.id.leaderyou_bar).getVisibility() == View.GONE);
		assertTrue(text(main, R.id.leader1_name).equals("Bala"));
	}

	@Test
	public void withTodayAloneNeitherPrevNorNextCanBeTapped() throws Exception {
		walker("Anita", new long[][] { { System.currentTimeMillis(), 5000 } });
		registerAccount("Chitra");
		MainActivity main = openLeaders();
		assertEquals("Anita", text(main, R.id.leader1_name));
		// With a single day there is nothing before or after it.
		assertFalse(main.findViewById(R.id.leaders_prev).isEnabled());
		assertFalse(main.findViewById(R.id.leaders_next).isEnabled());
	}

	@Test
	public void prevAlwaysLeavesAWayBackToToday() throws Exception {
		// One hour before midnight lands on yesterday, giving two days.
		long yesterday = ReminderFragment.getDatePart(new Date()).getTimeInMillis() - 3600000L;
		walker("Anita", new long[][] { { yesterday, 1000 }, { System.currentTimeMillis(), 5000 } });
		registerAccount("Chitra");
		MainActivity main = openLeaders();
		click(main, R.id.leaders_prev);
		// Yesterday is the oldest day, so only next stays enabled.
		assertFalse(main.findViewById(R.id.leaders_prev).isEnabled());
		assertTrue(main.findViewById(R.id.leaders_next).isEnabled());
		click(main, R.id.leaders_next);
		assertEquals("Today", text(main, R.id.leaders_date));
	}

	@Test
	public void anEmptyLeaderboardShowsNoBars() throws Exception {
		// No walker joined and the contest map was emptied before the test, so the stub returns no
		// records.
		registerAccount("Chitra");
		MainActivity main = openLeaders();
		assertEquals(View.VISIBLE, main.findViewById(R.id.no_leaderboard).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.walknwin_leaders_list).getVisibility());
	}

	@Test
	public void eachDrawStartsTheSecondAndYouRowsAfresh() throws Exception {
		long now = System.currentTimeMillis();
		walker("Anita", new long[][] { { now, 9000 } });
		walker("Bala", new long[][] { { now, 5000 } });
		registerAccount("Chitra");
		// The token reaches the test through an AtomicReference that await polls.
		final AtomicReference<Object> token = new AtomicReference<>();
		// Chitra's own token lets the test sync and join for her directly.
		MobileAuthenticationHelper.getInstance(app).getAccessToken(callback(token));
		await(() -> token.get() != null);
		String mine = (String) token.get();
		sync(mine, new long[][] { { now, 1850 } });
		join(mine);
		MainActivity main = openLeaders();
		// Anita's 900 and Bala's 500 points rank above her 1850 steps, which make 185 points.
		assertEquals("(185 Pts - 1850)", text(main, R.id.leaderyou_out_pts_steps));

		// 3850 steps makes 385 points, still below Bala's 500.
		sync(mine, new long[][] { { now + 1, 3850 } });
		reopenLeaders(main);
		assertEquals(View.GONE, main.findViewById(R.id.leaderyou_out_pts_steps).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.leaderyou_pts).getVisibility());
		assertEquals("385 Pts", text(main, R.id.leaderyou_pts));

		// Leaving removes her from the stub's contest set, so her bar is hidden until she joins
		// again.
		call("DELETE", "https://api.example/contest-portal/rest/contest/users?contest=" + CONTEST, null, null, mine);
		reopenLeaders(main);
		assertEquals(View.GONE, main.findViewById(R.id.leaderyou_bar).getVisibility());
		join(mine);
		reopenLeaders(main);
		assertEquals(View.VISIBLE, main.findViewById(R.id.leaderyou_bar).getVisibility());
	}
}
