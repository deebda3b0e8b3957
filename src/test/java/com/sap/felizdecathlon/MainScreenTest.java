/*
 * Drives the main screen and the favourite-sport picker end to end for a registered account. The
 * main-screen test checks the started pedometer service, the initial cards, the menu and timed
 * card changes by advancing the main looper by fixed amounts. The favourites tests click through
 * the grid and radio buttons and read the choices back from default shared preferences. The
 * registration date in the credentials preferences decides whether favourites come back on the
 * main screen.
 */
package com.sap.felizdecathlon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bratavel.felizdecathalon_cbt.R;
import com.sap.feliz.framework.auth.MobileAuthenticationHelper;
import com.sap.feliz.framework.db.FelizDBHandler;
import com.sap.felizdecathlon.main.DecathlonPedometerService;
import com.sap.felizdecathlon.main.MainActivity;
import com.sap.felizdecathlon.registration.FelizRegisterActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

public class MainScreenTest extends AppTestBase {

	/**
	 * Advances main-looper time so that delayed tasks due within millis run.
	 */
	private static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void mainScreenSyncsShowsCardsAndRefreshesDynamicOnes() throws Exception {
		registerAccount("Meena");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The first service the main activity starts must be the pedometer service.
		assertEquals(DecathlonPedometerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertNotNull(main.findViewById(R.id.pedometerReading));
		assertNotNull(main.findViewById(R.id.schedule_btn));
		assertNotNull(main.findViewById(R.id.walknwin_leaders_btn));
		// Neither the reminder card nor the favourites grid is shown on this start.
		assertNull(main.findViewById(R.id.reminderDay));
		assertNull(main.findViewById(R.id.gridview));

		// Waits until the database holds a received time, meaning the first sync has stored
		// objects.
		await(() -> FelizDBHandler.getInstance(app).getLastReceivedTime() > 0);
		RoboMenu menu = new RoboMenu(main);
		assertTrue(main.onCreateOptionsMenu(menu));
		assertEquals("Settings", menu.getItem(0).getTitle().toString());
		// The list card appears between 29 and 30 seconds of idle time after the sync; the two
		// steps bracket that delay.
		idleFor(29000);
		assertNull(main.findViewById(R.id.listview));
		idleFor(1000);
		assertNotNull(main.findViewById(R.id.listview));
		assertNotNull(main.findViewById(R.id.factStatement));
		main.findViewById(R.id.know_more_btn).performClick();
		// Two minutes after know more is pressed, the expanded fact section is hidden again.
		idleFor(120000);
		assertEquals(View.GONE, main.findViewById(R.id.factExpand).getVisibility());
	}

	/**
	 * Opens registration, adds the post-registration favourites content and idles 100 ms so it is
	 * in place before the test touches it.
	 */
	private FelizRegisterActivity favouritesOnRegistration() {
		FelizRegisterActivity a = Robolectric.buildActivity(FelizRegisterActivity.class).setup().get();
		a.addPostRegistrationContent();
		idleFor(100);
		return a;
	}

	@Test
	public void favouritesStoreSportAndLevelThenOpenMain() {
		FelizRegisterActivity a = favouritesOnRegistration();
		a.findViewById(R.id.confirm).performClick();
		// Confirming with nothing chosen shows the error and does not leave the screen.
		assertEquals(View.VISIBLE, a.findViewById(R.id.faveErrorMessage).getVisibility());
		assertNull(shadowOf(a).getNextStartedActivity());

		GridView grid = a.findViewById(R.id.gridview);
		assertEquals(13, grid.getAdapter().getCount());
		// Given child 0 as the recycled view, as a scrolled grid passes it, the adapter must
		// rebind the cell to item 5 rather than keep the old label.
		View reused = grid.getAdapter().getView(5, grid.getChildAt(0), grid); // as a scrolled grid reuses a cell
		assertEquals("Cycling", ((TextView) reused.findViewById(R.id.grid_text)).getText().toString());
		grid.getChildAt(1).performClick();
		// Choosing a sport reveals the fitness-level radio group.
		assertEquals(View.VISIBLE, a.findViewById(R.id.radioFitnessLevel).getVisibility());
		((RadioButton) a.findViewById(R.id.radioIntermediate)).setChecked(true);
		a.findViewById(R.id.confirm).performClick();
		// Two taps on confirm store the choices but start MainActivity only once; the later null
		// check proves there is no second start.
		a.findViewById(R.id.confirm).performClick();
		idleFor(1000);
		assertEquals("Running", PreferenceManager.getDefaultSharedPreferences(app).getString("favesport", null));
		assertEquals("Intermediate", PreferenceManager.getDefaultSharedPreferences(app).getString("favesportlevel", null));
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(a).getNextStartedActivity());

		FelizRegisterActivity b = favouritesOnRegistration();
		// Skip leaves without a choice and still opens MainActivity.
		b.findViewById(R.id.skip).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void favouritesReturnOnMainADayAfterRegistrationWithASport() throws Exception {
		registerAccount("Kiran");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("favesport", "Golf").commit();
		MainActivity today = Robolectric.buildActivity(MainActivity.class).setup().get();
		// When registration was today, the favourites grid stays hidden even though a sport is
		// already stored.
		assertNull(today.findViewById(R.id.gridview));

		app.getSharedPreferences("FelizMobileAuthenticationCredentials", 0).edit()
				.putLong(MobileAuthenticationHelper.DATA_REGISTRATION_DATE_KEY, System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
		forgetInstance(MobileAuthenticationHelper.class);
		MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNotNull(later.findViewById(R.id.gridview));
		// On the main screen skip only removes the grid: no activity starts and main stays open.
		later.findViewById(R.id.skip).performClick();
		idleFor(100);
		assertNull(later.findViewById(R.id.gridview));
		assertNull(shadowOf(later).getNextStartedActivity());
		assertTrue(!later.isFinishing());
	}
}
