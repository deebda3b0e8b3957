/*
 * Shows the stored step count from PedometerDBHandler and refreshes it on demand or when walking
 * stops. filterIntents adds the two PedometerService motion actions to the base filter, and
 * onReceiveIntent tracks isWalking from them. It re-reads the count only on a started-to-stopped
 * transition. setContent reads data.data.participating, hides the points views for
 * non-participants, wires the refresh button and takes a first reading.
 */
package com.sap.felizdecathlon.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bratavel.felizdecathalon_cbt.R;
import com.sap.feliz.framework.db.PedometerDBHandler;
import com.sap.feliz.framework.fragments.FelizFragment;
import com.sap.feliz.framework.pedometer.PedometerService;

import org.json.JSONException;

public class PedometerFragment extends FelizFragment {
	
	public final static String TAG = "com.sap.felizdecathlon.fragments.pedometerfragment";		
	protected boolean isWalking = false;
	protected boolean isUpdating = false;
	protected boolean isParticipating = false;
	
	@Override
	protected IntentFilter filterIntents() {
		IntentFilter filt = super.filterIntents();
		filt.addAction(PedometerService.STARTED_MOTION);
		filt.addAction(PedometerService.STOPPED_MOTION);
		return filt;
	}
	
	@Override
	protected void onReceiveIntent(Context context, Intent intent) {
		if (PedometerService.STARTED_MOTION.equals(intent.getAction())) {
			if (isWalking == false) 
				isWalking = true;
		} else if (PedometerService.STOPPED_MOTION.equals(intent.getAction())) {
			// A stop without a preceding start does nothing, so repeated stop broadcasts trigger
			// at most one refresh.
			if (isWalking == true) {
				isWalking = false;
				refreshReading();
			}
		}
		super.onReceiveIntent(context,intent);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch(v.getId()) {
			case R.id.refresh_btn: { 
				refreshReading();
				break;
			}
		}
	}

	@Override
	protected void setContent() {
		super.setContent();
		try {
			// If the key is missing, the exception is only printed and isParticipating stays
			// false, so the points views are hidden.
			isParticipating = data.getJSONObject("data").getBoolean("participating");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		((Button) mainView.findViewById(R.id.refresh_btn)).setOnClickListener(this);
		if (!isParticipating) {
			((TextView) mainView.findViewById(R.id.pedometerPoints)).setVisibility(View.GONE);
			((TextView) mainView.findViewById(R.id.pedoPointsTitle)).setVisibility(View.GONE);
		}
		refreshReading();
	}
	
	protected void refreshReading() {
		isUpdating = true;
		((TextView) mainView.findViewById(R.id.pedometerReading)).setText(""+PedometerDBHandler.getInstance(getActivity()).getStepCount(getActivity()));
		isUpdating = false;
		// isUpdating is already false here and the walking test is true whether or not isWalking
		// is set, so the blue style is applied after every reading.
		if (!isUpdating && (isWalking && !isUpdating || !isWalking))
			((Button) mainView.findViewById(R.id.refresh_btn)).setBackgroundResource(R.drawable.btn_blue_style);
	}

}
