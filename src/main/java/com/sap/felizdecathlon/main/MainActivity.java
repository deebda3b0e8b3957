/*
 * Hosts the card list. On creation it lays out over the full screen, starts the data sync, adds
 * the fixed cards to one container and starts the pedometer service. While the activity is
 * resumed, a runnable that reposts itself keeps rebuilding the cards in the second container, and
 * onPause cancels it. Cards call disableScroll to keep a touch gesture away from the scroll view.
 */
package com.sap.felizdecathlon.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.bratavel.felizdecathalon_cbt.R;
import com.sap.feliz.framework.activities.FelizActivity;
import com.sap.feliz.framework.auth.MobileAuthenticationHelper;
import com.sap.feliz.framework.constants.FelizConstants.FelizCardDisplay;
import com.sap.feliz.framework.device.DeviceUtils;

public class MainActivity extends FelizActivity{

	public ScrollView mScrollView;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// extend the layout over the whole screen
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	    setContentView(R.layout.activity_main);
		mScrollView = (ScrollView)findViewById(R.id.detailsScrollView);
		DeviceUtils.checkDPI(this);
		
		MobileAuthenticationHelper authHelper = MobileAuthenticationHelper.getInstance(this);
		Orchestration.sync(this, authHelper);
		Orchestration.addStaticFragments(this,R.id.staticFragmentContainer);
		
		startService(new Intent(MainActivity.this, DecathlonPedometerService.class));
	}
	
	public void refresh()
	{
		((LinearLayout) findViewById(R.id.dynamicFragmentContainer)).removeAllViews();
		Orchestration.addDynamicFragments(this, R.id.dynamicFragmentContainer);
	}

	public void disableScroll()
	{
		ScrollView scrollView = (ScrollView)findViewById(R.id.detailsScrollView);
		scrollView.requestDisallowInterceptTouchEvent(true);
	}
	
	final Handler cardDataHandler = new Handler();
	final Runnable dataRefresh = new Runnable() {
		public void run() {
			// refresh on request
			refresh();
			
			// regular refresh
			cardDataHandler.postDelayed(this, FelizCardDisplay.REFRESH_INTERVAL_IN_MILLISECONDS);
		}
	};
	
	@Override
	protected void onPause()
	{
		cardDataHandler.removeCallbacks(dataRefresh);
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// The first refresh waits the initial interval; each later one waits the regular interval.
		cardDataHandler.postDelayed(dataRefresh, FelizCardDisplay.REFRESH_INTERVAL_IN_MILLISECONDS_INITIAL);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
}
