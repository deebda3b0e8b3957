/*
 * Robolectric tests take the registration activity from the form to the favourites grid or to
 * MainActivity. They cover field validation, a missing SIM, and a wrong SMS code followed by a
 * resend and the reveal after smstimeout. They also cover verification from an incoming SMS
 * broadcast, a refused duplicate e-mail, ending the activity before the timeout, and a returning
 * user's login. The helpers share the main looper: fill clicks register and idles it so validation
 * has run, and lastSms then reads the message the activity sent. typeCode only clicks verify and
 * leaves the waiting to the caller, through await or idleFor. deliverPdu builds the incoming-SMS
 * bytes that the broadcast tests hand to the app.
 */
package com.sap.felizdecathlon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.internal.telephony.GsmAlphabet;
import com.bratavel.felizdecathalon_cbt.R;
import com.sap.feliz.framework.auth.MobileAuthenticationHelper;
import com.sap.feliz.framework.device.PhoneUtils;
import com.sap.feliz.framework.utils.CryptoUtils;
import com.sap.felizdecathlon.main.MainActivity;
import com.sap.felizdecathlon.registration.FelizRegisterActivity;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class RegistrationTest extends AppTestBase {

	/**
	 * setup runs create, start and resume, and the idle lets work the activity posted run before a
	 * test reads its views. Each call yields a new activity, which is how
	 * formShowsDialPrefixAndEachError resets the form between cases.
	 */
	private FelizRegisterActivity openForm() {
		FelizRegisterActivity activity = Robolectric.buildActivity(FelizRegisterActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * The name is always "Asha". The female radio is ticked only when female is true, so false
	 * submits with no gender chosen.
	 */
	private static void fill(FelizRegisterActivity a, String email, String phone, boolean female) {
		((EditText) a.findViewById(R.id.name)).setText("Asha");
		((EditText) a.findViewById(R.id.email_id)).setText(email);
		((EditText) a.findViewById(R.id.phone)).setText(phone);
		if (female) {
			((RadioButton) a.findViewById(R.id.radioFemale)).setChecked(true);
		}
		a.findViewById(R.id.registerButton).performClick();
		// Idling after the click means the validation result is on screen when fill returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean shown(FelizRegisterActivity a, int id) {
		// The null check comes first, so a view missing from the current layout counts as not
		// shown instead of throwing.
		return a.findViewById(id) != null && a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String lastSms() {
		// Reads the last message recorded by the default SmsManager's shadow, so it only makes
		// sense after a registration has sent one.
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
	}

	/**
	 * Puts one character of code into each of the four boxes, so code needs at least four
	 * characters or substring throws; "4821" fills 4, 8, 2, 1.
	 */
	private static void typeCode(FelizRegisterActivity a, String code) {
		int[] boxes = { R.id.code1, R.id.code2, R.id.code3, R.id.code4 };
		for (int i = 0; i < 4; i++) {
			((EditText) a.findViewById(boxes[i])).setText(code.substring(i, i + 1));
		}
		// Unlike fill, this does not idle the looper after clicking verify.
		a.findViewById(R.id.verifyButton).performClick();
	}

	@Test
	public void formShowsDialPrefixAndEachError() {
		FelizRegisterActivity a = openForm();
		// The dial prefix is on screen as soon as the form opens, before any submit.
		assertEquals("+91", ((TextView) a.findViewById(R.id.countryCode)).getText().toString());

		// Empty e-mail and phone with no gender must raise all three errors in one submit.
		fill(a, "", "", false);
		assertEquals(a.getString(R.string.wrong_phone_number_message), ((TextView) a.findViewById(R.id.phoneErrorMessage)).getText().toString());
		assertTrue(shown(a, R.id.emailErrorMessage));
		assertTrue(shown(a, R.id.genderErrorMessage));

		a = openForm();
		fill(a, "asha@example.com", "12345", true);
		assertTrue(shown(a, R.id.phoneErrorMessage));
		assertTrue(!shown(a, R.id.emailErrorMessage));

		a = openForm();
		fill(a, "not-an-address", newPhone(), true);
		assertTrue(shown(a, R.id.emailErrorMessage));
		assertTrue(!shown(a, R.id.phoneErrorMessage));

		a = openForm();
		fill(a, "asha@example.com", newPhone(), false);
		assertEquals(a.getString(R.string.gender_error_message), ((TextView) a.findViewById(R.id.genderErrorMessage)).getText().toString());
		// code1 being null means the code-entry views were never added, so a missing gender stops
		// registration before the SMS step.
		assertNull(a.findViewById(R.id.code1));
	}

	@Test
	public void withoutSimTheFormSaysSoAndDoesNotRegister() {
		// The SIM state is set before openForm, so the form sees it at start and shows no_sim
		// before any submit.
		shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		FelizRegisterActivity a = openForm();
		assertEquals(a.getString(R.string.no_sim), ((TextView) a.findViewById(R.id.phoneErrorMessage)).getText().toString());
		fill(a, "asha@example.com", newPhone(), true);
		assertNull(a.findViewById(R.id.code1));
	}

	@Test
	public void typedCodeRegistersOnTheBackendAndOpensFavourites() throws Exception {
		// The e-mail is kept so the second half of the test can try it again from another phone.
		String email = "reg" + newPhone() + "@example.com";
		FelizRegisterActivity a = openForm();
		fill(a, email, newPhone(), true);
		// The message ends with the code after its last colon, which is how the code is cut out
		// below.
		String sms = lastSms();
		assertTrue(sms.startsWith("Hi, Thank you for verifying your phone number."));
		// The grandparent of code1 holds the code entry; it stays GONE right after the SMS is
		// sent.
		assertEquals(View.GONE, ((View) a.findViewById(R.id.code1).getParent().getParent()).getVisibility());

		// Advancing the paused looper clock by smstimeout seconds runs the delayed task that
		// reveals the code entry.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(a.getResources().getInteger(R.integer.smstimeout)));
		assertEquals(View.VISIBLE, ((View) a.findViewById(R.id.code1).getParent().getParent()).getVisibility());
		String code = sms.substring(sms.lastIndexOf(':') + 1);
		// Picks a code that cannot match the sent one: "1111" when the SMS says "0000", "0000"
		// otherwise.
		typeCode(a, code.equals("0000") ? "1111" : "0000");
		assertTrue(shown(a, R.id.verifyErrorMessage));

		a.findViewById(R.id.resendButton).performClick();
		// Resend must send the very same text, so the code typed afterwards is still the one from
		// the first SMS.
		assertEquals(sms, lastSms());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		typeCode(a, code);
		final FelizRegisterActivity activity = a;
		// Verification and registration are not finished when typeCode returns, so await polls
		// until the favourites grid exists.
		await(() -> activity.findViewById(R.id.gridview) != null);
		assertNotNull(backend.account(MobileAuthenticationHelper.getInstance(app).getUsername()));
		// The stored password must not equal "Pwd_" plus the SHA-1 of the device IMEI followed by
		// the SMS code.
		assertNotEquals("Pwd_" + CryptoUtils.getOneWayHash("SHA-1", PhoneUtils.getDeviceIMEI(app) + code),
				MobileAuthenticationHelper.getInstance(app).getPassword());

		// the same e-mail from another phone is refused
		app.getSharedPreferences("FelizMobileAuthenticationCredentials", 0).edit().clear().commit();
		// Clearing the credentials and dropping the helper instance lets the next form start
		// without the first account.
		forgetInstance(MobileAuthenticationHelper.class);
		final FelizRegisterActivity second = openForm();
		fill(second, email, newPhone(), true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		sms = lastSms();
		typeCode(second, sms.substring(sms.lastIndexOf(':') + 1));
		await(() -> shown(second, R.id.errorMessage));
		assertTrue(((TextView) second.findViewById(R.id.errorMessage)).getText().toString().contains("Already registered"));
		// A refused registration must leave the form without the favourites grid.
		assertNull(second.findViewById(R.id.gridview));
	}

	@Test
	public void receivedSmsVerifiesByItself() throws Exception {
		final FelizRegisterActivity a = openForm();
		String email = "auto" + newPhone() + "@example.com";
		// fill with female false submits without a gender, so the male radio is ticked and
		// register is clicked again by hand. The idle that follows lets the SMS go out.
		fill(a, email, newPhone(), false);
		((RadioButton) a.findViewById(R.id.radioMale)).setChecked(true);
		a.findViewById(R.id.registerButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The broadcast's pdus extra holds one SMS-DELIVER PDU carrying the sent text. The app
		// must read the code from it with nothing typed and no wait for the timeout.
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] { deliverPdu("+919876543210", lastSms()) });
		app.sendBroadcast(sms);
		await(() -> a.findViewById(R.id.gridview) != null);

		// a refused account shows its error on the form, though the SMS came before the timeout
		app.getSharedPreferences("FelizMobileAuthenticationCredentials", 0).edit().clear().commit();
		forgetInstance(MobileAuthenticationHelper.class);
		final FelizRegisterActivity second = openForm();
		fill(second, email, newPhone(), true);
		// The same Intent is sent again with its pdus extra replaced by the second form's message.
		sms.putExtra("pdus", new Object[] { deliverPdu("+919876543210", lastSms()) });
		app.sendBroadcast(sms);
		// isShown is true only when the error view and all its ancestors are visible.
		await(() -> second.findViewById(R.id.errorMessage).isShown());
	}

	@Test
	public void leavingBeforeTheSmsTimeoutEndsTheWait() {
		// The controller is kept, not just the activity, so the test can drive the lifecycle
		// through to destroy.
		ActivityController<FelizRegisterActivity> left = Robolectric.buildActivity(FelizRegisterActivity.class).setup();
		fill(left.get(), "left" + newPhone() + "@example.com", newPhone(), true);
		View form = (View) left.get().findViewById(R.id.code1).getParent().getParent();
		left.pause().stop().destroy();
		// Running past the full smstimeout after destroy must not reveal the code entry, which was
		// taken before destroy.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(app.getResources().getInteger(R.integer.smstimeout)));
		assertEquals(View.GONE, form.getVisibility());
	}

	@Test
	public void returningUserLogsInAndOpensMain() throws Exception {
		registerAccount("Ravi");
		// a refused login says so and closes the app instead of leaving an empty screen
		SharedPreferences creds = app.getSharedPreferences("FelizMobileAuthenticationCredentials", 0);
		// The real username is kept so it can be restored for the second half.
		String user = creds.getString("com.sap.feliz.framework.auth.mobile.data.username", null);
		// An unknown username makes the start-up login fail.
		creds.edit().putString("com.sap.feliz.framework.auth.mobile.data.username", "USR_NOBODY").commit();
		forgetInstance(MobileAuthenticationHelper.class);
		final FelizRegisterActivity refused = Robolectric.buildActivity(FelizRegisterActivity.class).setup().get();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("App will now exit, please try later", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(refused.isFinishing());

		// With the real username back and a fresh helper, start-up logs in, opens MainActivity and
		// finishes the register activity.
		creds.edit().putString("com.sap.feliz.framework.auth.mobile.data.username", user).commit();
		forgetInstance(MobileAuthenticationHelper.class);
		final FelizRegisterActivity a = Robolectric.buildActivity(FelizRegisterActivity.class).setup().get();
		// peekNextStartedActivity leaves the intent in place, so getNextStartedActivity can still
		// take it.
		await(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	/** An SMS-DELIVER PDU as the phone hands it to the app. */
	static byte[] deliverPdu(String from, String text) throws Exception {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0); // no SMSC
		pdu.write(0x04); // SMS-DELIVER, no more messages
		// Drops the first character of from, which must be the leading "+".
		String digits = from.substring(1);
		// The address length is the count of digits, not bytes: "+919876543210" gives 12.
		pdu.write(digits.length());
		pdu.write(0x91);
		// An odd digit count is padded with F so the digits fill whole bytes.
		String padded = digits.length() % 2 == 0 ? digits : digits + "F";
		for (int i = 0; i < padded.length(); i += 2) {
			// Each byte holds a pair of digits, swapped: "91" is written as parseInt("19", 16),
			// that is 0x19, and "98" as 0x89.
			pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
		}
		pdu.write(0); // protocol
		pdu.write(0); // GSM 7-bit
		pdu.write(new byte[] { 0x62, 0x21, 0x61, 0x21, 0x00, 0x00, 0x00 });
		pdu.write(GsmAlphabet.stringToGsm7BitPacked(text));
		return pdu.toByteArray();
	}
}
