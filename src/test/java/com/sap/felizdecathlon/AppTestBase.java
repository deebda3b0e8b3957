/*
 * Before each test, starts or reuses the backend stub. It clears the instance field of each listed
 * singleton, resets static selection state and gives the shadow telephony a ready SIM. Helpers let
 * tests pump the main looper until a condition holds, register a fresh account through
 * MobileAuthenticationHelper and call the stub directly over HTTPS.
 */
package com.sap.felizdecathlon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.sap.feliz.framework.auth.AuthenticationHelper;
import com.sap.feliz.framework.auth.DummyAuthenticationHelper;
import com.sap.feliz.framework.auth.MobileAuthenticationHelper;
import com.sap.feliz.framework.data.rest.RESTObjectHelper;
import com.sap.feliz.framework.db.FelizDBHandler;
import com.sap.feliz.framework.db.PedometerDBHandler;
import com.sap.feliz.framework.db.StringDBHandler;
import com.sap.feliz.framework.device.PhoneUtils;
import com.sap.felizdecathlon.adapters.ImageAdapter;
import com.sap.felizdecathlon.fragments.FavouritesFragment;

import backendstub.BackendStub;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A phone with a ready SIM in India, the backend stub up, and the app's singletons fresh for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Seeded from the clock modulo 1,000,000 so numbers differ between runs. A seed of 123456
	 * makes the first newPhone return 9800123457.
	 */
	private static final AtomicInteger phones = new AtomicInteger((int) (System.currentTimeMillis() % 1000000));
	/**
	 * Static, so one stub handle is shared across tests in the JVM.
	 */
	protected static BackendStub backend;
	protected Application app;

	@Before
	public void setUpPhone() throws Exception {
		backend = BackendStub.ensureStarted("src/test/resources/catalogue.json");
		app = RuntimeEnvironment.getApplication();
		for (Class<?> c : new Class<?>[] { MobileAuthenticationHelper.class, DummyAuthenticationHelper.class,
				RESTObjectHelper.class, FelizDBHandler.class, PedometerDBHandler.class, StringDBHandler.class }) {
			// The next getInstance on each class builds a new object from what is stored.
			forgetInstance(c);
		}
		// These statics would otherwise carry a selection from one test into the next.
		ImageAdapter.somethingSelected = false;
		FavouritesFragment.selectedSportName = null;
		TelephonyManager tm = app.getSystemService(TelephonyManager.class);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setSimCountryIso("in");
	}

	/** Drops a singleton, so the next getInstance reads its stored state afresh. */
	protected static void forgetInstance(Class<?> c) throws Exception {
		// Each listed class must declare a static field named instance, or NoSuchFieldException
		// fails the setup.
		Field f = c.getDeclaredField("instance");
		f.setAccessible(true);
		// Database helpers are closed first so that the next instance opens its own connection.
		if (f.get(null) instanceof SQLiteOpenHelper) {
			((SQLiteOpenHelper) f.get(null)).close();
		}
		f.set(null, null);
	}

	/** Runs the main looper until the condition holds, while network answers come in. */
	protected static void await(BooleanSupplier condition) throws InterruptedException {
		// Ten-second limit, polled every 20 ms.
		long end = System.currentTimeMillis() + 10000;
		// Runs already-queued main-thread work before the first check, so an answer already posted
		// counts.
		shadowOf(Looper.getMainLooper()).idle();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			// The sleep gives network threads time to finish; idling again then runs the callbacks
			// they posted.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	protected static String newPhone() {
		// Ten characters: 98, then the counter padded to eight digits.
		return String.format("98%08d", phones.incrementAndGet());
	}

	/** Registers an account on the backend through the app's own helper and returns its username. */
	protected String registerAccount(String name) throws Exception {
		String phone = newPhone();
		MobileAuthenticationHelper helper = MobileAuthenticationHelper.getInstance(app);
		final AtomicReference<Object> result = new AtomicReference<>();
		// The account name is passed normalised for the local country, while the email is built
		// from the raw number.
		helper.createAccount(PhoneUtils.normalizeNumberLocal(app, phone),
				new MobileAuthenticationHelper.RegisterDetails(name, phone + "@example.com", false, phone),
				callback(result));
		// Waits until the callback stores either a token or an Exception.
		await(() -> result.get() != null);
		if (result.get() instanceof Exception) {
			throw (Exception) result.get();
		}
		return helper.getUsername();
	}

	/**
	 * A token on success and the exception on error share one reference, so the caller tells them
	 * apart with instanceof.
	 */
	protected static AuthenticationHelper.ActionCallback callback(final AtomicReference<Object> result) {
		return new AuthenticationHelper.ActionCallback() {
			@Override
			public void onSuccess(String token) {
				result.set(token);
			}

			@Override
			public void onError(Exception error) {
				result.set(error);
			}
		};
	}

	/** A plain HTTPS call to the backend, as another phone would make it. */
	protected static String call(String method, String url, String type, String body, String token) throws Exception {
		// The cast requires an https URL; any other scheme throws ClassCastException.
		HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		if (token != null) {
			c.setRequestProperty("Authorization", "Bearer " + token);
		}
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", type);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		// Any status other than 200 fails the test before the body is read.
		assertEquals(200, c.getResponseCode());
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
