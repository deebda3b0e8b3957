/*
 * Verification step that confirms the phone number, either by catching the incoming SMS or from
 * four digits typed by hand, and then creates the account. setContent parses the details passed in
 * data, hides the form and sends the SMS behind a blocking progress dialog with a timeout; when
 * the timeout fires, the form appears for manual entry. A verified code, automatic or typed, leads
 * to performRegistration, whose callback either moves the activity to its post-registration
 * content or reports an error through cancel. Two flags track whether a verification is under way
 * and whether it has finished, and they gate SMS handling.
 */
package com.sap.felizdecathlon.registration;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.telephony.SmsMessage;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bratavel.felizdecathalon_cbt.R;
import com.sap.feliz.framework.auth.AuthenticationHelper;
import com.sap.feliz.framework.auth.MobileAuthenticationHelper;
import com.sap.feliz.framework.constants.FelizConstants.FelizMobileAuth;
import com.sap.feliz.framework.device.PhoneUtils;
import com.sap.feliz.framework.fragments.FelizFragment;
import com.sap.feliz.framework.utils.AndroidUtils;

import org.json.JSONException;

public class FelizVerifyFragment extends FelizFragment{
	

	EditText code1, code2, code3, code4;
	TextView verifyErrorMessage, errorMessage;
	Button verifyButton, reSendButton;	
	/**
	 * smsHandler schedules the SMS timeout and regHandler the account-creation timeout; being
	 * static, both are shared by every instance.
	 */
	private static Handler smsHandler = new Handler();
	private static Handler regHandler = new Handler();
	DialogFragment dialogFragment = null;
	
	/**
	 * Set when an SMS is sent; incoming messages are examined only while started is true and
	 * completed is false.
	 */
	public boolean register_process_started = false;
	public boolean register_process_completed = false;
	
	MobileAuthenticationHelper.RegisterDetails dets;
	/**
	 * Dismisses the waiting dialog if shown and resets both flags, so a later SMS or resend starts
	 * over, then shows the form with the given message.
	 */
	protected void cancel(String message)
	{
		if(dialogFragment.isAdded())
		{
			dialogFragment.dismiss();
		}
		
		register_process_started = false;
		register_process_completed = false;
		// the form is still hidden when the SMS verified by itself before the timeout
		mainView.setVisibility(View.VISIBLE);
		errorMessage.setVisibility(View.VISIBLE);
		errorMessage.setText(message);
		
	}

	@Override
	protected void setContent() 
	{
		super.setContent(); 
		try {
			// If data cannot be parsed, the exception is only printed and dets is left unset.
			dets = new MobileAuthenticationHelper.RegisterDetails(data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The form stays hidden behind the waiting dialog until the SMS timeout or an error shows
		// it.
		mainView.setVisibility(View.GONE);
		// Runs before the views below are looked up; it uses only dets, resources and the dialog,
		// not these fields.
		startSMSVerification();
		
		code1 = (EditText)mainView.findViewById(R.id.code1);
		code2 = (EditText)mainView.findViewById(R.id.code2);
		code3 = (EditText)mainView.findViewById(R.id.code3);
		code4 = (EditText)mainView.findViewById(R.id.code4);
		verifyErrorMessage = (TextView) mainView.findViewById(R.id.verifyErrorMessage);
		errorMessage = (TextView) mainView.findViewById(R.id.errorMessage);
		verifyButton = (Button) mainView.findViewById(R.id.verifyButton);
		reSendButton = (Button) mainView.findViewById(R.id.resendButton);
		verifyButton.setOnClickListener(this);
		reSendButton.setOnClickListener(this);
		
	}
	@Override
	public void onClick(View v) 
	{
		super.onClick(v);
		switch(v.getId())
		{
			case R.id.verifyButton:
				checkVerificationCode();
				break;
			case R.id.resendButton:
				// Resend sends a new message, posts another timeout and opens a new waiting
				// dialog.
				startSMSVerification();
				break;
		}
	}
	

	/**
	 * Returns null unless all four boxes have text; for example, boxes 1, 2, 3, 4 give "1234".
	 * Each box's whole text is appended, so a box holding two characters lengthens the code.
	 */
	public String getEnteredCode(){
		String retval = null;
		if(code1.getText().toString().length() != 0 && code2.getText().toString().length() != 0 
				&& code3.getText().toString().length() != 0 && code4.getText().toString().length() != 0){
			retval = code1.getText().toString() + code2.getText().toString() + code3.getText().toString() + code4.getText().toString();
		}
		return retval;
	}
	
	public void checkVerificationCode(){
		// The helper receives null when any box is empty.
		if(MobileAuthenticationHelper.getInstance(getActivity()).checkVerificationCode(getEnteredCode()))
		{
			verifyErrorMessage.setVisibility(View.GONE);
			performRegistration();
		}
		else{
			verifyErrorMessage.setVisibility(View.VISIBLE);
		}
	}

	private void startSMSVerification()
	{
		// The number is normalised locally both here and in performRegistration, so the SMS and
		// the account use the same form of it.
		String normalizedPhoneNumber = PhoneUtils.normalizeNumberLocal(getActivity(), dets.getPhone());
		MobileAuthenticationHelper.getInstance(getActivity()).sendVerificationMessage(normalizedPhoneNumber); 
		register_process_started = true;
		// smstimeout is in seconds; for example, a value of 60 runs smsCanceller after 60000 ms.
		smsHandler.postDelayed(smsCanceller, getResources().getInteger(R.integer.smstimeout) * 1000);
		showWaitingDialog();
	}
	
	public void showWaitingDialog(){
		 // Each call makes a new dialog and overwrites the field, so cancel, smsCanceller and
		 // proceed dismiss only the latest one.
		 dialogFragment = MyAlertDialogFragment.newInstance(com.sap.feliz.framework.R.string.app_name);
		 dialogFragment.setCancelable(false);
		 dialogFragment.show(getFragmentManager(), "dialog");
	}
	
	/**
	 * Runs if account creation has not answered within INTERCEPT_REG_TIME_OUT: it shows an exit
	 * alert whose button finishes the activity and cancels the pending request.
	 */
	private Runnable regCanceller = new Runnable() {

		@Override
		public void run() 
		{
			AndroidUtils.showAlert(getActivity(),"App will now exit, please try later",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getActivity().finish();
				}
			});
			MobileAuthenticationHelper.getInstance(getActivity()).cancelRegisterRequest();
			
		}
	};
	
	/**
	 * Runs after the SMS timeout: it cancels the pending request, closes the waiting dialog and
	 * shows the form so the code can be typed.
	 */
	private Runnable smsCanceller = new Runnable() {
		@Override
		public void run() 
		{
			MobileAuthenticationHelper.getInstance(getActivity()).cancelRegisterRequest();
			if(dialogFragment.isAdded()) {
				dialogFragment.dismiss();
			}
			mainView.setVisibility(View.VISIBLE);
		}
		
	};
	
	@Override
	protected IntentFilter filterGlobalIntents()
	{
		// Adds the SMS-received broadcast to the base filter so that onReceiveGlobalIntent sees
		// incoming messages.
		IntentFilter filt = super.filterIntents();
		filt.addAction("android.provider.Telephony.SMS_RECEIVED");
		return filt;
	}
	
	@Override
	protected void onReceiveGlobalIntent(Context context, Intent intent) 
	{
		super.onReceiveGlobalIntent(context, intent);
		
		if(register_process_started && !register_process_completed && (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")))
		{
			// Only the first PDU is read, so the body checked is the first segment of the message.
			SmsMessage messages = SmsMessage.createFromPdu((byte[]) ((Object[]) intent.getExtras().get("pdus"))[0]);
			if(MobileAuthenticationHelper.getInstance(getActivity()).checkVerificationMessage(messages.getMessageBody()))
			{
				// Completed is set before registering, so a second matching SMS does not start
				// another account creation.
				register_process_completed = true;
				performRegistration();	
				
			}
		}
	}
	
	public void performRegistration()
	{
		
		// Stops the SMS timeout so it cannot reveal the form mid-registration, then starts the
		// registration timeout.
		smsHandler.removeCallbacks(smsCanceller);
		regHandler.postDelayed(regCanceller, FelizMobileAuth.INTERCEPT_REG_TIME_OUT);
		MobileAuthenticationHelper.getInstance(getActivity()).createAccount(PhoneUtils.normalizeNumberLocal(getActivity(), dets.getPhone()), dets,
				new AuthenticationHelper.ActionCallback()
				{

					@Override
					public void onSuccess(String result) 
					{
						regHandler.removeCallbacks(regCanceller);
						proceed();
					}

					@Override
					public void onError(Exception e) 
					{
							// Every error is reported with the same fixed message, and the pending
							// registration timeout is removed.
							cancel("  Already registered.Either email id or phone number is wrong!");
							regHandler.removeCallbacks(regCanceller);
							register_process_completed = false;
							register_process_started = false;
						}	
			});
	}
			
	/** The handlers are static, so their pending runs go with the screen. */
	@Override
	public void onDestroy()
	{
		smsHandler.removeCallbacks(smsCanceller);
		regHandler.removeCallbacks(regCanceller);
		super.onDestroy();
	}

	/**
	 * Closes the dialog, marks the process done, lets the activity add its favourites content and
	 * detaches this fragment; the host must be a FelizRegisterActivity or the cast throws.
	 */
	protected void proceed()
	{
		if(dialogFragment.isAdded())
		{
			dialogFragment.dismiss();
		}
		
		register_process_started = true;
		register_process_completed = true;
     	((FelizRegisterActivity)getActivity()).addPostRegistrationContent();
     	FragmentTransaction ft= getFragmentManager().beginTransaction();
		ft.detach(this);
		ft.commit();
	}
}
