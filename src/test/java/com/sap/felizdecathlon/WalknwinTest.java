package com.sap.felizdecathlon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.bratavel.felizdecathalon_cbt.R;
import com.sap.feliz.framework.db.PedometerDBHandler;
import com.sap.felizdecathlon.fragments.ReminderFragment;
import com.sap.feliz.framework.network.NetworkRequester;
import com.sap.felizdecathlon.main.MainActivity;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class WalknwinTest extends AppTestBase {
	private static final String CONTEST = "COIMBATORE_WALK_AND_WIN";

	/** Another walker: registered, in the contest, with these cumulative totals synced. */
	private String walker(String name, long[][] totals) throws Exception {
		NetworkRequester.getInstance(app); // its cookie store carries the session from login to token
		String user = "USR_" + newPhone();
		call("POST", "https://backend.example/auth/register", "application/json", new JSONObject().put("name", name)
				.put("email", user + "@example.com").put("sex", "F").put("phone", user).put("username", user)
				.put("password", "pw").toString(), null);
		call("POST", "https://backend.example/auth/login", "application/x-www-form-urlencoded",
				"xs-username=" + URLEncoder.encode(user, "UTF-8") + "&xs-password=pw", null);
		String token = new JSONObject(call("GET", "https://backend.example/auth/token", null, null, null)).getString("accessToken");
		sync(token, totals);
		call("POST", "https://api.example/contest-portal/rest/contest/users", "application/json", "{\"contest\":\"" + CONTEST + "\"}", token);
		return token;
	}

	private static void sync(String token, long[][] totals) throws Exception {
		StringBuilder records = new StringBuilder("[");
		for (long[] t : totals) {
			records.append(records.length() > 1 ? "," : "").append("{\"time\":").append(t[0]).append(",\"steps\":").append(t[1]).append("}");
		}
		call("POST", "https://app-portal.example/service/rest/pedometer/sync", "application/json", records.append("]").toString(), token);
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private static void click(MainActivity main, int id) {
		main.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void expireLeaderboardCache() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putLong(
				"com.sap.feliz.framework.data.rest.request.tag.object.contest.leaders.synctime",
				System.currentTimeMillis() - 16 * 60 * 1000).commit();
	}

	@Test
	public void participationLeaderboardAndItsCache() throws Exception {
		Calendar midnight = ReminderFragment.getDatePart(new Date());
		long yesterday = midnight.getTimeInMillis() - 3600000L, now = System.currentTimeMillis();
		walker("Anita", new long[][] { { yesterday, 1000 }, { now, 5000 } });
		String bala = walker("Bala", new long[][] { { now, 3000 } });

		registerAccount("Chitra");
		PedometerDBHandler db = PedometerDBHandler.getInstance(app);
		ContentValues before = new ContentValues();
		before.put("TIME", yesterday);
		before.put("STEPS", 500);
		db.getWritableDatabase().insert("PEDOMETER_DATA", null, before);
		db.incrementStepCount(app, 2500);
		db.aggregateStepCount(app);
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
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
		assertEquals("200 Pts", text(main, R.id.leaderyou_pts));
		assertEquals("2000", text(main, R.id.leaderyou_steps));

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
		expireLeaderboardCache();
		click(main, R.id.walknwin_leaders_btn);
		click(main, R.id.walknwin_leaders_btn);
		await(() -> text(main, R.id.leader1_name).equals("Bala"));

		click(main, R.id.walknwin_participate_btn);
		click(main, R.id.participate_okay_btn);
		await(() -> !PreferenceManager.getDefaultSharedPreferences(app).getBoolean("isParticipating", true));
		assertEquals("Okay!", text(main, R.id.participate_okay_btn));
		expireLeaderboardCache();
		click(main, R.id.walknwin_leaders_btn);
		await(() -> main.findViewById(R.id.leaderyou_bar).getVisibility() == View.GONE);
		assertTrue(text(main, R.id.leader1_name).equals("Bala"));
	}
}
