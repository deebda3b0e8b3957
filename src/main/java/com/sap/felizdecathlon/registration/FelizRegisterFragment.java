/*
 * Registration form that collects name, email, phone and gender, validates them and hands the
 * details to the verification step. setContent binds the views, fills in the dialing prefix, wires
 * the focus, touch and radio listeners, and attaches the register click listener only when a SIM
 * is present. Pressing register runs doRegistration, which either detaches this fragment and adds
 * the verify fragment with the details from getRegisterDetails, or shows an error for each failing
 * field. The validators both return a result and toggle their error views, so calling one also
 * updates the screen.
 */
package com.sap.felizdecathlon.registration;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bratavel.felizdecathalon_cbt.R;
import com.sap.feliz.framework.auth.MobileAuthenticationHelper;
import com.sap.feliz.framework.controls.HintColor;
import com.sap.feliz.framework.controls.KeyBoardUtil;
import com.sap.feliz.framework.device.PhoneUtils;
import com.sap.feliz.framework.fragments.FelizFragment;
import com.sap.feliz.framework.utils.validatorUtils;
import com.sap.felizdecathlon.fragments.DecathlonFragmentFactory;

import org.json.JSONException;

public class FelizRegisterFragment extends FelizFragment
{
	EditText phoneEditText, emailEditText, nameEditText;
	RadioButton mRadioButton, fRadioButton;
	TextView countryCode, phoneErrorMessage, gendererrorMessage, emailErrorMessage, registerErrorMessage;
	Button registerButton;
	DialogFragment dialogFragment = null;
	RadioGroup rg;
	
	
	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		switch(v.getId())
		{
			// Only the register button is handled here; other clicks get just the base handling
			// from super.onClick.
			case R.id.registerButton:
				// A JSONException from doRegistration is only printed, and the form stays on
				// screen.
				try
				{
					doRegistration();

				}catch(JSONException e){
					e.printStackTrace();
				}
				break;
			default:
				break;
		}
	}
	
	
	private void doRegistration() throws JSONException
	{	
		// An empty email or phone skips validation and goes to the empty-field messages below; the
		// name is not required at this step.
		if ((emailEditText.getText().toString().length() != 0) && (phoneEditText.getText().toString().length() != 0
															      )) {
			
			// The && chain stops at the first failing validator, so later ones may not run or
			// update their views; the else branch calls each one again so that every error is
			// shown.
			if (validateNumber() && validateEmailId() && validateGender()){
				// Detaching this form before adding the verify fragment takes its view out of the
				// shared container.
				FragmentTransaction ft= getFragmentManager().beginTransaction();
				ft.detach(this);
				ft.commit();
				DecathlonFragmentFactory.addRegisterVerifyFragment(getActivity(), R.id.authDynamicFragmentContainer, getRegisterDetails());
			}
			
			else {
				
				if(!validateNumber()){
					phoneErrorMessage.setVisibility(View.VISIBLE);
				}
				if(!validateEmailId()){
					emailErrorMessage.setVisibility(View.VISIBLE);
				}
				if(!validateGender()){
					gendererrorMessage.setVisibility(View.VISIBLE);
					gendererrorMessage.setText(R.string.gender_error_message);
				}
			}
	}
		
		else {
			// Each empty field gets its own message, and gender is checked as well, so a single
			// tap reports every problem.
			if(phoneEditText.getText().toString().length() == 0){
				phoneErrorMessage.setVisibility(View.VISIBLE);
				phoneErrorMessage.setText(R.string.wrong_phone_number_message);
			}
			
			if(emailEditText.getText().toString().length() == 0){
				emailErrorMessage.setVisibility(View.VISIBLE);
				emailErrorMessage.setText(R.string.wrong_email);
			}
			
			if(!validateGender()){
				gendererrorMessage.setVisibility(View.VISIBLE);
				gendererrorMessage.setText(R.string.gender_error_message);
			}
		}
	}
		
		/**
		 * Reads the email from a freshly built RegisterDetails and checks it with the framework
		 * email validator. The error view is shown or hidden to match, while its text is left as
		 * set elsewhere.
		 */
		private boolean validateEmailId()
		{
			boolean valid = false;
			MobileAuthenticationHelper.RegisterDetails det = getRegisterDetails();
			
			if(!validatorUtils.validateEmail(det.email)) {
				emailErrorMessage.setVisibility(View.VISIBLE);
			}
			else
			{
				emailErrorMessage.setVisibility(View.GONE);
				valid = true;
			}
			
			return valid;
		}
		
		/**
		 * True when either radio button is checked. It has no side effects, so callers set the
		 * gender error view themselves.
		 */
		private boolean validateGender()
		{
			if(mRadioButton.isChecked() || fRadioButton.isChecked()) {
					return true;
				}
					else return false;
		}

	/**
	 * Checks the raw phone text with the local-number validator, showing the wrong-number message
	 * on failure and hiding it on success.
	 */
	private boolean validateNumber()
	{
		boolean valid = false;

		if(!PhoneUtils.isValidNumberLocal(getActivity(), getPhoneNumber()))
		{
			phoneErrorMessage.setVisibility(View.VISIBLE);
			phoneErrorMessage.setText(R.string.wrong_phone_number_message);
		}
		else
		{
			phoneErrorMessage.setVisibility(View.GONE);
			valid = true;
		}
		
		return valid;
	}
	
	
	/**
	 * Always returns true and only flips the two error views for empty fields; when both fields
	 * are empty, the second check wins, leaving the phone error shown and the email error hidden.
	 */
	private boolean validateFields()
	{
		getRegisterDetails();
		
		if(emailEditText.getText().toString().length()==0)
		{
			emailErrorMessage.setVisibility(View.VISIBLE);
			phoneErrorMessage.setVisibility(View.GONE);
		}
		
		if(phoneEditText.getText().toString().length()==0)
		{
			emailErrorMessage.setVisibility(View.GONE);
			phoneErrorMessage.setVisibility(View.VISIBLE);
		}
		
		return true;
	}

	@Override
	protected void setContent() 
	{
		super.setContent();
		nameEditText = (EditText)mainView.findViewById(R.id.name);
		emailEditText = (EditText)mainView.findViewById(R.id.email_id);
		phoneEditText = (EditText)mainView.findViewById(R.id.phone);
		countryCode = (TextView)mainView.findViewById(R.id.countryCode);
		phoneErrorMessage = (TextView)mainView.findViewById(R.id.phoneErrorMessage);
		emailErrorMessage = (TextView)mainView.findViewById(R.id.emailErrorMessage);
		gendererrorMessage = (TextView)mainView.findViewById(R.id.genderErrorMessage);
		registerButton = (Button)mainView.findViewById(R.id.registerButton);

		HintColor.setHintColor(getActivity(), nameEditText);
		HintColor.setHintColor(getActivity(), emailEditText);
		HintColor.setHintColor(getActivity(), phoneEditText);
		
		// Shows the device's dialing prefix beside the phone field.
		countryCode.setText(PhoneUtils.getCountryDialingPrefixCode(getActivity()));
		
		rg = (RadioGroup)mainView.findViewById(R.id.radioSex);
		mRadioButton = (RadioButton)mainView.findViewById(R.id.radioMale);
		fRadioButton = (RadioButton)mainView.findViewById(R.id.radioFemale);
		mRadioButton.setOnClickListener(radioListener);
		fRadioButton.setOnClickListener(radioListener);
		
		// Without a SIM the register button gets no click listener, so the form cannot be
		// submitted, and the no-SIM text is placed in the phone error view.
		if(!PhoneUtils.checkIfSIMAvailable(getActivity())) 
		{
			phoneErrorMessage.setText(com.sap.feliz.framework.R.string.no_sim);
		}
		else
		{

			registerButton.setOnClickListener(this);
		}
		
		nameEditText.requestFocus();
		nameEditText.setFocusableInTouchMode(true);
		nameEditText.setFocusable(true);
		KeyBoardUtil.popKeyBoard(getActivity(), nameEditText);
	    KeyBoardUtil.discardKeyBoard(getActivity(), nameEditText);
		
		// Touching the card hides the keyboard; returning false leaves the touch unconsumed, so
		// normal handling continues.
		mainView.findViewById(R.id.registerloginCard).setOnTouchListener(new View.OnTouchListener()
		{
			
			public boolean onTouch(View v, MotionEvent event) 
			{
				hideKeyboard(v);
				return false;
			}
		});


		// When the phone field loses focus, the keyboard is hidden and only non-empty input is
		// validated, so leaving the field empty shows no error until register is pressed.
		phoneEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if(!hasFocus)
				{
					hideKeyboard(v);

					if(phoneEditText.getText().toString().equals(""))
					{
						
					}
					else
					{
						validateNumber();
					}

				}

			}


		});

		// Same rule as the phone field: a non-empty email is validated once focus leaves it.
		emailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if(!hasFocus)
				{
					hideKeyboard(v);

					if(emailEditText.getText().toString().equals(""))
					{
						
					}
					else
					{
						validateEmailId();
					}

				}

			}


		});

		// Once either button is checked, the gender error is hidden.
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				if(validateGender()) {
					gendererrorMessage.setVisibility(View.GONE);
				}
			}
		});
		
		// The font asset is loaded on each setContent call; the name and phone fields keep their
		// default typeface.
		Typeface type = Typeface.createFromAsset(getActivity().getAssets(), "fonts/RobotoSlab-Regular.ttf");
		
		emailEditText.setTypeface(type);
		mRadioButton.setTypeface(type);
		fRadioButton.setTypeface(type);
		registerButton.setTypeface(type);
	}


	/**
	 * Reached through radioListener. A checked choice takes focus off the phone field, which fires
	 * its focus listener and so validates a non-empty number; the keyboard is hidden either way.
	 */
	public void onRadioButtonClicked(View view)
	{
	    // Is the button now checked?
	    boolean checked = ((RadioButton) view).isChecked();
	    
	    switch(view.getId()) 
	    {
	        case R.id.radioMale:
	        	
	            if (checked)
	            {
	            	phoneEditText.clearFocus();	
	            }
	            hideKeyboard(mainView.findViewById(R.id.radioMale));           
	            break;
	        case R.id.radioFemale:
	            if (checked)
	            {
	            	phoneEditText.clearFocus();           
	            }
	            hideKeyboard(mainView.findViewById(R.id.radioFemale));  
	            break;
	
	     }
	}



	/**
	 * Looks the field up in mainView by R.id.phone again rather than using phoneEditText; both
	 * refer to the same view id.
	 */
	protected String getPhoneNumber()
	{
		return ((EditText)mainView.findViewById(R.id.phone)).getText().toString();
	}
	
	/**
	 * Builds the details from the current view contents on each call. The boolean is whether the
	 * female button is checked, so no selection reads as false, the same as male.
	 */
	protected MobileAuthenticationHelper.RegisterDetails getRegisterDetails()
	{
		return new MobileAuthenticationHelper.RegisterDetails(((EditText)mainView.findViewById(R.id.name)).getText().toString(),
								   ((EditText)mainView.findViewById(R.id.email_id)).getText().toString(),
								   ((RadioButton)mainView.findViewById(R.id.radioFemale)).isChecked(),
								    ((EditText)mainView.findViewById(R.id.phone)).getText().toString());
	}


	/**
	 * Hides the soft keyboard for the window that holds the given view; flag 0 requests no special
	 * hide behaviour.
	 */
	public void hideKeyboard(View view)
	{
		InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}


	/**
	 * One listener shared by both radio buttons and attached in setContent.
	 */
	public View.OnClickListener radioListener = new View.OnClickListener() {
		public void onClick(View v) {
			onRadioButtonClicked(v); 
		}

	};
}
