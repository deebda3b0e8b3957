/*
 * Tests three SQLite stores directly: StringDBHandler keyed by module and item, FelizDBHandler
 * holding card objects keyed by id and type, and PedometerDBHandler's step snapshots. Each test
 * writes through the handler and reads back. It then runs onUpgrade on the live database and
 * checks that the stored rows are still there.
 */
package com.sap.felizdecathlon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.sap.feliz.framework.db.FelizDBHandler;
import com.sap.feliz.framework.db.FelizObject;
import com.sap.feliz.framework.db.PedometerDBHandler;
import com.sap.felizdecathlon.fragments.ReminderFragment;
import com.sap.feliz.framework.db.StringDBHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class DatabaseTest extends AppTestBase {

	/**
	 * modifiedTime equals receivedTime, so one number sets both the display order and the sync
	 * time.
	 */
	private static FelizObject object(String id, String type, String group, long received) throws Exception {
		return new FelizObject(new JSONObject("{\"id\":\"" + id + "\",\"type\":\"" + type + "\",\"group\":\"" + group
				+ "\",\"createdTime\":1,\"modifiedTime\":" + received + ",\"receivedTime\":" + received + ",\"data\":{\"n\":\"" + id + "\"}}"));
	}

	@Test
	public void stringStoreKeepsOneValuePerModuleItemAndSurvivesUpgrade() {
		StringDBHandler db = StringDBHandler.getInstance(app);
		db.put("cards", "title", "Hello");
		// A second put for the same module and item replaces Hello; the other module keeps its own
		// title.
		db.put("cards", "title", "Hi");
		db.put("cards", "text", "There");
		db.put("other", "title", "Elsewhere");
		assertEquals("Hi", db.get("cards", "title"));
		assertNull(db.get("cards", "missing"));
		List<String> cards = db.getModuleRecords("cards");
		assertEquals(2, cards.size());
		assertTrue(cards.containsAll(List.of("Hi", "There")));
		assertTrue(db.getModuleRecords("none").isEmpty());
		db.onUpgrade(db.getWritableDatabase(), 1, 2);
		assertEquals("There", db.get("cards", "text"));
	}

	@Test
	public void objectStoreRules() throws Exception {
		FelizDBHandler db = FelizDBHandler.getInstance(app);
		db.putObject(object("f1", "FACT", "", 10));
		db.putObject(object("f2", "FACT", "", 20));
		// The same id with another type is a separate object, so PRODUCT holds f2, p1, p2 and p3:
		// four.
		db.putObject(object("f2", "PRODUCT", "b", 20));
		db.putObject(object("p1", "PRODUCT", "a", 20));
		db.putObject(object("p2", "PRODUCT", "a", 30));
		db.putObject(object("p3", "PRODUCT", "a", 5));
		assertEquals(4, db.getAllObjectsByType("PRODUCT").size());
		// 30 is the latest received time among the six objects.
		assertEquals(30, db.getLastReceivedTime());
		assertEquals(0, db.getNumObjectsShown());

		// upsert by id and type
		FelizObject f2 = db.getObject("f2", "FACT");
		f2.addAction("SWIPED");
		db.putObject(f2);
		assertEquals(2, db.getAllObjectsByType("FACT").size());
		assertTrue(db.getObject("f2", "FACT").isSwiped());
		// With f2 swiped, f1 is the next fact, and f2 now counts as shown.
		assertEquals("f1", db.getNextFactToShow().getId());
		assertEquals(1, db.getNumObjectsShown());

		List<String> next = new ArrayList<>();
		for (FelizObject o : db.getNextProductsToShow()) {
			next.add(o.getId());
		}
		// Newest received first: p2 at 30, then p1 and f2 tied at 20 in that order. Only three
		// come back, so p3 at 5 is left out.
		assertEquals(List.of("p2", "p1", "f2"), next);

		// Only actions modified after the given time come back. One millisecond before f2's time
		// includes SWIPED; the exact time does not.
		JSONArray since = db.getCardActionsToSync(f2.getModifiedTime().getTime() - 1);
		assertEquals(1, since.length());
		assertEquals("SWIPED", since.getJSONObject(0).getJSONArray("actions").getJSONObject(0).getString("action"));
		assertEquals(0, db.getCardActionsToSync(f2.getModifiedTime().getTime()).length());

		db.onUpgrade(db.getWritableDatabase(), 2, 3);
		assertTrue(db.getObject("f2", "FACT").isSwiped());
		assertEquals(4, db.getAllObjectsByType("PRODUCT").size());
		f2 = db.getObject("f1", "FACT");
		f2.addAction("SWIPED");
		db.putObject(f2);
		// With both facts swiped, no fact is left to show.
		assertNull(db.getNextFactToShow());
	}

	@Test
	public void pedometerStoreSnapshotsAtMostEveryFifteenMinutes() {
		PedometerDBHandler db = PedometerDBHandler.getInstance(app);
		Calendar midnight = ReminderFragment.getDatePart(new Date());
		SQLiteDatabase sql = db.getWritableDatabase();
		// Snapshots of 800 two hours and 1000 one minute before today's midnight. Yesterday's
		// count reads the later one, 1000.
		for (long[] r : new long[][] { { midnight.getTimeInMillis() - 7200000L, 800 }, { midnight.getTimeInMillis() - 60000L, 1000 } }) {
			ContentValues v = new ContentValues();
			v.put("TIME", r[0]);
			v.put("STEPS", r[1]);
			sql.insert("PEDOMETER_DATA", null, v);
		}
		assertEquals(1000, db.getStepCountForYesterday());

		db.incrementStepCount(app, 1200);
		db.incrementStepCount(app, 300);
		assertEquals(1500, db.getCumulativeStepCount(app));
		// Today's steps are the cumulative 1500 minus yesterday's 1000: 500.
		assertEquals(500, db.getStepCount(app));

		db.aggregateStepCount(app);
		db.incrementStepCount(app, 10);
		// This second call falls within the aggregate interval and adds no row, so there are three
		// rows: two inserted and one aggregated.
		db.aggregateStepCount(app);
		assertEquals(3, db.records(0).length());
		// Moving the last aggregation time back past the interval lets the next call write a new
		// snapshot.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putLong(PedometerDBHandler.SP_STEP_LAST_AGGREGATED_TIME, System.currentTimeMillis() - PedometerDBHandler.SP_AGGREGATE_INTERVAL - 1000).commit();
		db.aggregateStepCount(app);
		JSONArray after = db.records(midnight.getTimeInMillis());
		// Two rows since midnight: the first aggregate at 1500 and this one at 1500 + 10 = 1510.
		assertEquals(2, after.length());
		assertEquals(1510, db.records(midnight.getTimeInMillis() - 1).optJSONObject(1).optInt("steps"));

		// After the upgrade, all four snapshots remain and yesterday still reads 1000.
		db.onUpgrade(sql, 1, 2);
		assertEquals(4, db.records(0).length());
		assertEquals(1000, db.getStepCountForYesterday());
	}
}
