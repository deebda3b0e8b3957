/*
 * Entry screen for the registration flow. On creation it checks whether a username and a positive
 * registration time are already stored. If so, it asks the shared authentication helper for an
 * access token and moves to the main screen on success, or shows an exit alert on failure;
 * otherwise it places the registration form fragment in the auth container. The verify step later
 * calls back into this activity to swap in the favourites content.
 */
package com.sap.felizdecathlon.registration;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.WindowManager;

import com.sap.feliz.framework.R;
import com.sap.feliz.framework.activities.FelizActivity;
import com.sap.feliz.framework.auth.AuthenticationHelper;
import com.sap.feliz.framework.auth.MobileAuthenticationHelper;
import com.sap.feliz.framework.utils.AndroidUtils;
import com.sap.felizdecathlon.fragments.DecathlonFragmentFactory;
import com.sap.felizdecathlon.main.MainActivity;

public class FelizRegisterActivity extends FelizActivity {

	public final static DialogFragment dialogFragment = MyAlertDialogFragment.newInstance(R.string.app_name);
	public boolean smsVerificationDone;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Both layout flags let the window lay out over the whole screen and beyond its normal
		// limits, including the area behind the system bars.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		
		setContentView(com.bratavel.felizdecathalon_cbt.R.layout.auth_container_layout);
		
		
		// Resize mode shrinks the content when the soft keyboard opens, so the form fields stay
		// reachable.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		MobileAuthenticationHelper helper = MobileAuthenticationHelper.getInstance(this);
		// A stored username plus a registration time after the epoch (getTime() above 0) counts as
		// a finished registration; failing either check sends the user to the form instead.
		if ((helper.getUsername() != null) && (helper.getRegDate().getTime()) > 0) {
			helper.getAccessToken(new AuthenticationHelper.ActionCallback() {

				@Override
				public void onSuccess(String result) {
					startMainActivity();
				}

				@Override
				public void onError(Exception e) {
					AndroidUtils.showAlert(FelizRegisterActivity.this, "App will now exit, please try later", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
				}
			});
		} else {
			// The form goes into the same container id that the verify and favourites fragments
			// later use.
			DecathlonFragmentFactory.addRegisterFragment(this, com.bratavel.felizdecathalon_cbt.R.id.authDynamicFragmentContainer);
		}
	}

	/**
	 * Called by the verify fragment once account creation succeeds.
	 */
	public void addPostRegistrationContent() {
		DecathlonFragmentFactory.addFavouritesFragment(this, com.bratavel.felizdecathalon_cbt.R.id.authDynamicFragmentContainer);
	}

	/**
	 * finish() removes this screen from the back stack, so Back from the main screen does not
	 * return to registration.
	 */
	public void startMainActivity() {
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}	
}
