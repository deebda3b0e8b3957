/*
 * Covers the REST sync paths: recommended objects, card actions, pedometer records, sport
 * preferences and the dummy account's token. Each test seeds the local database or default
 * preferences and triggers a sync. Uploads finish asynchronously, so the test then waits on a
 * stored timestamp or on what the backend object reports. The lastActionSyncTime and
 * lastPedometerSyncTime preferences mark where the next upload starts, and two tests check that
 * items written during an upload are not lost.
 */
package com.sap.felizdecathlon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.google.gson.JsonArray;
import com.sap.feliz.framework.auth.DummyAuthenticationHelper;
import com.sap.feliz.framework.auth.MobileAuthenticationHelper;
import com.sap.feliz.framework.data.rest.RESTObjectHelper;
import com.sap.feliz.framework.db.FelizDBHandler;
import com.sap.feliz.framework.db.FelizObject;
import com.sap.feliz.framework.db.PedometerDBHandler;
import com.sap.felizdecathlon.main.Orchestration;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class NetworkSyncTest extends AppTestBase {

	/**
	 * REST helper bound to the mobile authentication helper of the registered account.
	 */
	private RESTObjectHelper rest() {
		return RESTObjectHelper.getInstance(app, MobileAuthenticationHelper.getInstance(app));
	}

	/**
	 * Reads a long preference, with 0 when missing, so "never synced" reads as 0.
	 */
	private long pref(String key) {
		return PreferenceManager.getDefaultSharedPreferences(app).getLong(key, 0);
	}

	@Test
	public void recommendationsStoreNewObjectsAndLeaveKnownOnes() throws Exception {
		registerAccount("Deepa");
		FelizDBHandler db = FelizDBHandler.getInstance(app);
		// Seeds a local FACT with id f2 before fetching; the backend copy must not replace it.
		db.putObject(new FelizObject(new JSONObject(
				"{\"id\":\"f2\",\"type\":\"FACT\",\"createdTime\":1,\"modifiedTime\":1,\"receivedTime\":1,\"data\":{\"title\":\"Mine\",\"contents\":\"kept\"}}")));
		rest().fetchRecommendedObjects();
		// Waits until three PRODUCT objects exist; any exception from the query fails the test as
		// an AssertionError.
		await(() -> {
			try {
				return db.getAllObjectsByType("PRODUCT").size() == 3;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// f1 was not stored locally, so it comes from the backend, while the locally known f2
		// keeps "Mine"; products keep their group field.
		assertEquals("Old fact", db.getObject("f1", "FACT").getData().getString("title"));
		assertEquals("Mine", db.getObject("f2", "FACT").getData().getString("title"));
		assertEquals("racquet", db.getObject("p3", "PRODUCT").getGroup());
	}

	@Test
	public void cardActionsChangedSinceTheLastSyncArePosted() throws Exception {
		String user = registerAccount("Esha");
		FelizDBHandler db = FelizDBHandler.getInstance(app);
		FelizObject old = new FelizObject("a1", "FACT", "", new JSONObject(), new JSONArray());
		old.addAction("SHOWN");
		db.putObject(old);
		// The 5 ms sleeps put a1 strictly before the sync mark and a2 strictly after it, so only
		// a2 counts as changed since the last sync.
		Thread.sleep(5);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("lastActionSyncTime", System.currentTimeMillis()).commit();
		Thread.sleep(5);
		FelizObject changed = new FelizObject("a2", "PRODUCT", "", new JSONObject(), new JSONArray());
		changed.addAction("CLICKED");
		db.putObject(changed);
		final long lastSync = pref("lastActionSyncTime");

		rest().syncActions();
		await(() -> pref("lastActionSyncTime") > lastSync);
		JsonArray posted = backend.actionsOf(user);
		// Only the changed object is posted, with its id and its CLICKED action.
		assertEquals(1, posted.size());
		assertEquals("a2", posted.get(0).getAsJsonObject().get("id").getAsString());
		assertEquals("CLICKED", posted.get(0).getAsJsonObject().get("actions").getAsJsonArray().get(0).getAsJsonObject().get("action").getAsString());

		// an action recorded while the upload is in flight goes with the next one
		final long second = pref("lastActionSyncTime");
		// a3 is written 5 ms after the second upload starts. The third sync must still deliver it,
		// so the mark set by the second sync does not skip it.
		rest().syncActions();
		Thread.sleep(5);
		FelizObject during = new FelizObject("a3", "FACT", "", new JSONObject(), new JSONArray());
		during.addAction("SWIPED");
		db.putObject(during);
		await(() -> pref("lastActionSyncTime") > second);
		rest().syncActions();
		await(() -> backend.actionsOf(user).toString().contains("a3"));
	}

	@Test
	public void pedometerRecordsSyncAtMostEveryFifteenMinutesUnlessForced() throws Exception {
		registerAccount("Farah");
		PedometerDBHandler.getInstance(app).incrementStepCount(app, 42);
		PedometerDBHandler.getInstance(app).aggregateStepCount(app);
		// The first unforced sync uploads the 42 aggregated steps and sets lastPedometerSyncTime.
		rest().syncPedometerRecords(false);
		await(() -> pref("lastPedometerSyncTime") > 0);
		final long first = pref("lastPedometerSyncTime");

		Thread.sleep(5);
		// An unforced sync a few milliseconds later is within fifteen minutes of the last one, so
		// the mark must stay at first.
		rest().syncPedometerRecords(false);
		Thread.sleep(300);
		await(() -> true);
		assertEquals(first, pref("lastPedometerSyncTime"));
		// A forced sync ignores the interval. Removing the last aggregated time lets
		// aggregateStepCount take a fresh snapshot while that upload runs, and exactly one record
		// must be left past the new mark.
		rest().syncPedometerRecords(true);
		Thread.sleep(5);
		// a snapshot taken while the upload is in flight is left for the next one
		PreferenceManager.getDefaultSharedPreferences(app).edit().remove(PedometerDBHandler.SP_STEP_LAST_AGGREGATED_TIME).commit();
		PedometerDBHandler.getInstance(app).aggregateStepCount(app);
		await(() -> pref("lastPedometerSyncTime") > first);
		assertEquals(1, PedometerDBHandler.getInstance(app).records(pref("lastPedometerSyncTime")).length());
	}

	@Test
	public void preferencesPostSportAndLevel() throws Exception {
		String user = registerAccount("Gita");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("favesport", "Golf").putString("favesportlevel", "Expert").commit();
		Orchestration.syncPreferences(app, MobileAuthenticationHelper.getInstance(app));
		await(() -> backend.preferencesOf(user).size() == 2);
		// The sport alone and the sport with its level are posted as two entries, "Golf" and "Golf
		// Expert".
		assertEquals("[\"Golf\",\"Golf Expert\"]", backend.preferencesOf(user).toString());
	}

	@Test
	public void dummyHelperGetsATokenOnlyOnceItsAccountExists() throws Exception {
		DummyAuthenticationHelper dummy = DummyAuthenticationHelper.getInstance(app);
		AtomicReference<Object> result = new AtomicReference<>();
		// Only when the backend has no account for the dummy username: the token request fails
		// with "Login Failed", then the account is registered with the dummy's own username and
		// password. Either way, the next request must yield a String token.
		if (backend.account(dummy.getUsername()) == null) {
			dummy.getAccessToken(callback(result));
			await(() -> result.get() != null);
			assertEquals("Login Failed", ((Exception) result.get()).getMessage());
			call("POST", "https://backend.example/auth/register", "application/json", new JSONObject()
					.put("name", "Dummy").put("email", "dummy@example.com").put("sex", "M").put("phone", "0")
					.put("username", dummy.getUsername()).put("password", dummy.getPassword()).toString(), null);
		}
		result.set(null);
		dummy.getAccessToken(callback(result));
		await(() -> result.get() != null);
		assertTrue(result.get() instanceof String);
		// A username never registered has no account.
		assertNull(backend.account("nobody"));
	}
}
