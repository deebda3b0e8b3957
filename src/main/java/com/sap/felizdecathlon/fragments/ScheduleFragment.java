/*
 * Shows a schedule card with two panels, an expanded schedule and a map, that two header buttons
 * open and close, plus a navigate button. onCreateView inflates the card and keeps its root, which
 * onActivityCreated then uses to find the views and attach listeners, so that call order is
 * required. The flags isExpandHidden and isMapHidden record which panel is open. Opening one panel
 * resets the other's flag, button styling and visibility, so at most one panel is shown at a time.
 * Touching either zoomable map asks the hosting MainActivity to keep its scroll view from taking
 * the gesture.
 */
package com.sap.felizdecathlon.fragments;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.bratavel.felizdecathalon_cbt.R;
import com.polites.android.GestureImageView;
import com.sap.feliz.framework.dialogs.Utils;
import com.sap.feliz.framework.fragments.FelizFragment;
import com.sap.felizdecathlon.main.MainActivity;

public class ScheduleFragment extends FelizFragment implements View.OnClickListener{

	private View mRootView;
	
	// card elements
	private LinearLayout mMapBtn;
	private ImageView mMapBtn_Ico;
	private TextView mMapBtn_Txt;
	
	private LinearLayout mScheduleBtn;
	private ImageView mScheduleBtn_Ico;
	private TextView mScheduleBtn_Txt;
	private GestureImageView mMap_Full1;
	private GestureImageView mMap_Full2;
	private ImageView mMap_Img1;
	private ImageView mMap_Img2;
	
	TableLayout mScheduleTable;
	
	// control variables
	private boolean isExpandHidden = true;
	/**
	 * Both flags start true, so the card opens with both panels closed; each toggle method reads
	 * its own flag to choose between opening and closing.
	 */
	private boolean isMapHidden = true;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself; the root is kept for the view lookups done later.
		mRootView = inflater.inflate(R.layout.schedule_card, container, false);
		return mRootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// init UI elements
		mScheduleBtn = (LinearLayout) mRootView.findViewById(R.id.schedule_btn);
		mScheduleBtn_Ico = (ImageView) mRootView.findViewById(R.id.schedule_btn_ico);
		mScheduleBtn_Txt = (TextView) mRootView.findViewById(R.id.schedule_btn_txt);
		mMapBtn = (LinearLayout) mRootView.findViewById(R.id.map_btn);
		mMapBtn_Ico = (ImageView) mRootView.findViewById(R.id.map_btn_ico);
		mMapBtn_Txt = (TextView) mRootView.findViewById(R.id.map_btn_txt);
		mMap_Full1 = (GestureImageView) mRootView.findViewById(R.id.map_full_img1);
		mMap_Full2 = (GestureImageView) mRootView.findViewById(R.id.map_full_img2);

		((Button)mRootView.findViewById(R.id.map_navigate)).setOnClickListener(this);
		mScheduleBtn.setOnClickListener(this);
		mMapBtn.setOnClickListener(this);
		
		// On each touch the scroll view is told not to intercept, so pinch and pan stay with the
		// image. Returning false still passes the event to the GestureImageView's own handling.
		// The cast requires the host activity to be MainActivity.
		mMap_Full1.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				((MainActivity) getActivity()).disableScroll();
				return false;
			}
		});
		
		// Same handling for the second map image.
		mMap_Full2.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				((MainActivity) getActivity()).disableScroll();
				return false;
			}
		});

	}

	@Override
	public void onClick(View view) {
		switch(view.getId())
		{
		case R.id.schedule_btn:
			toggleExpandHide();
			break;
		case R.id.map_btn:
			toggleMapScheduleHide();
			break;
		case R.id.map_navigate:
			// Directions open only when the GPS provider is enabled; otherwise a dialog leads the
			// user to the location settings.
			LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
			if (manager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
			    // The start address is left empty and the destination is a fixed
			    // latitude,longitude pair; setClassName targets the maps activity directly instead
			    // of letting the system choose an app.
			    Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr=&daddr=11.065128,77.084284"));
			    newIntent.setClassName("com.google.android.apps.maps","com.google.android.maps.MapsActivity");
			    startActivity(newIntent);
			}
			else
			{
				// show location settings dialog
				Utils.showLocationSettingsDialog(getActivity());
			}
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	private void toggleExpandHide()
	{
		// Opening the schedule highlights its button, sets the map flag, button and layout back to
		// closed, shows scheduleExpand and gives the bottom bar a bottom border as well.
		if(isExpandHidden)
		{	
			isExpandHidden = false;
			
			// update buttons UI
			mScheduleBtn.setBackgroundResource(R.drawable.blue_border_bottom);
			mScheduleBtn_Ico.setBackgroundResource(R.drawable.schedule_btn_active);
			mScheduleBtn_Txt.setTextColor(getResources().getColor(R.color.secondary));
			
			isMapHidden = true;
			mMapBtn.setBackgroundResource(R.drawable.grey_border_right_top);
			mMapBtn_Ico.setBackgroundResource(R.drawable.map_btn_normal);
			mMapBtn_Txt.setTextColor(getResources().getColor(R.color.medium_grey));
			
			// update view elements
			((LinearLayout) mRootView.findViewById(R.id.mapLayout)).setVisibility(View.GONE);
			((LinearLayout) mRootView.findViewById(R.id.scheduleExpand)).setVisibility(View.VISIBLE);
			((LinearLayout) mRootView.findViewById(R.id.bottomBar)).setBackgroundResource(R.drawable.grey_border_top_bottom);
		}
		else
		{
			// Closing touches only the schedule side. The map is already closed here, since
			// opening it sets isExpandHidden to true, so no panel is left open and the bottom bar
			// goes back to its top-only border.
			isExpandHidden = true;
			
			// update buttons UI
			mScheduleBtn.setBackgroundResource(R.drawable.grey_border_right_top);
			mScheduleBtn_Ico.setBackgroundResource(R.drawable.schedule_btn_normal);
			mScheduleBtn_Txt.setTextColor(getResources().getColor(R.color.medium_grey));
			
			// update view elements
			((LinearLayout) mRootView.findViewById(R.id.scheduleExpand)).setVisibility(View.GONE);
			((LinearLayout) mRootView.findViewById(R.id.bottomBar)).setBackgroundResource(R.drawable.grey_border_top);
		}
	}
	
	private void toggleMapScheduleHide()
	{
		// Mirror of toggleExpandHide with the roles swapped: opening the map closes the schedule
		// panel.
		if(isMapHidden)
		{	
			isMapHidden = false;
			
			// update buttons UI
			mMapBtn.setBackgroundResource(R.drawable.blue_border_bottom);
			mMapBtn_Ico.setBackgroundResource(R.drawable.map_btn_active);
			mMapBtn_Txt.setTextColor(getResources().getColor(R.color.secondary));
			
			isExpandHidden = true;
			mScheduleBtn.setBackgroundResource(R.drawable.grey_border_right_top);
			mScheduleBtn_Ico.setBackgroundResource(R.drawable.schedule_btn_normal);
			mScheduleBtn_Txt.setTextColor(getResources().getColor(R.color.medium_grey));
			
			// update view elements
			((LinearLayout) mRootView.findViewById(R.id.scheduleExpand)).setVisibility(View.GONE);
			((LinearLayout) mRootView.findViewById(R.id.mapLayout)).setVisibility(View.VISIBLE);
			((LinearLayout) mRootView.findViewById(R.id.bottomBar)).setBackgroundResource(R.drawable.grey_border_top_bottom);
		}
		else
		{
			// The schedule panel is already closed here, so hiding the map leaves no panel open
			// and the bottom bar drops its bottom border.
			isMapHidden = true;
			
			// update buttons UI
			mMapBtn.setBackgroundResource(R.drawable.grey_border_right_top);
			mMapBtn_Ico.setBackgroundResource(R.drawable.map_btn_normal);
			mMapBtn_Txt.setTextColor(getResources().getColor(R.color.medium_grey));
			
			// update view elements
			((LinearLayout) mRootView.findViewById(R.id.mapLayout)).setVisibility(View.GONE);
			((LinearLayout) mRootView.findViewById(R.id.bottomBar)).setBackgroundResource(R.drawable.grey_border_top);
		}
	}
	
}
