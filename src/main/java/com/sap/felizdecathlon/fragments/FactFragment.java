/*
 * Shows one fact record as a card with a collapsible more-facts section, and records user
 * reactions in FelizDBHandler. setContent fills the statement and expanded text from
 * data.data.title and data.data.contents, caches the know-more controls and wires the button.
 * onExpandButtonPress then toggles between the expanded and collapsed look. Each reaction rebuilds
 * a FelizObject from the card's data, appends an action name (SWIPED or EXPANDED) and writes it
 * back with putObject.
 */
package com.sap.felizdecathlon.fragments;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratavel.felizdecathalon_cbt.R;
import com.sap.feliz.framework.db.FelizDBHandler;
import com.sap.feliz.framework.db.FelizObject;
import com.sap.feliz.framework.fragments.FelizFragment;
import com.sap.feliz.framework.fragments.FragmentUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FactFragment extends FelizFragment {
	
	public final static String TAG = "com.sap.felizdecathlon.fragments.factfragment";
	
	LinearLayout knowMoreButtonLayout;
    ImageView knowMoreImageButton;
    TextView knowMoreButtonText;

	/**
	 * Starts true, so the first press on the know-more button expands the section and the second
	 * collapses it.
	 */
	private boolean isHidden = true;

	
	
	@Override
	public void onSwipe() {
		try {
			Log.e("factble", data.toString());
			// A fresh FelizObject is built from the card payload on every swipe; on a JSON failure
			// the action is not stored, but super.onSwipe still runs.
			FelizObject factObject = new FelizObject(data);
			factObject.addAction("SWIPED");
			FelizDBHandler.getInstance(getActivity()).putObject(factObject);
			// Reads the record back by id and type right after the write, only to log it.
			Log.e("factble2", FelizDBHandler.getInstance(getActivity()).getObject(factObject.getId(), factObject.getType()).toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.onSwipe();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch(v.getId()) {
			case R.id.know_more_btn:{
				onExpandButtonPress();
				break;
			}
		}
	}

	@Override
	protected void setContent() {
		super.setContent();
		 try {
			JSONObject content = data.getJSONObject("data");
			FragmentUtils.setTextViewContent(mainView, R.id.factStatement, content.getString("title"));
			FragmentUtils.setTextViewContent(mainView, R.id.moreFacts1Content, content.getString("contents"));
			// These lookups sit after the getString calls inside the try, so if data lacks title
			// or contents the fields stay null and the listener is never attached, leaving
			// onExpandButtonPress unreachable.
			knowMoreButtonLayout = (LinearLayout) mainView.findViewById(R.id.know_more_btn);
			knowMoreImageButton = (ImageView) mainView.findViewById(R.id.know_more_btn_ico);
			knowMoreButtonText = (TextView) mainView.findViewById(R.id.know_more_txt);
			mainView.findViewById(R.id.know_more_btn).setOnClickListener(this);
	     } catch (JSONException e) {
	         e.printStackTrace();
	     }
	}
	
	/**
	 * Depends on the three controls cached by setContent, so it must not run before setContent has
	 * completed.
	 */
	protected void onExpandButtonPress() {
	     if (isHidden) {
	         // make this part visible
	         knowMoreButtonLayout.setBackgroundResource(R.drawable.blue_border_bottom);
	         knowMoreImageButton.setBackgroundResource(R.drawable.ic_knowmore_selected);
	         knowMoreButtonText.setTextColor(getResources().getColor(R.color.secondary));
	         ((LinearLayout)mainView.findViewById(R.id.factExpand)).setVisibility(View.VISIBLE);
	         ((LinearLayout)mainView.findViewById(R.id.bottomBar)).setBackgroundResource(R.drawable.grey_border_top_bottom);
	         isHidden = false;
	     } else { 
	         // undo make them invisible
	    	 try {
				// The EXPANDED action is written in this branch, which runs on the presses that
				// close the section, so each open-close pair stores it once.
				FelizObject fo = new FelizObject(data);
				fo.addAction("EXPANDED");
				FelizDBHandler.getInstance(getActivity()).putObject(fo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
	         knowMoreButtonLayout.setBackgroundResource(R.drawable.grey_border_right_top);
	         knowMoreImageButton.setBackgroundResource(R.drawable.ic_knowmore);
	         knowMoreButtonText.setTextColor(getResources().getColor(R.color.medium_grey));
	         ((LinearLayout)mainView.findViewById(R.id.factExpand)).setVisibility(View.GONE);
	         ((LinearLayout)mainView.findViewById(R.id.bottomBar)).setBackgroundResource(R.drawable.grey_border_top);
	         isHidden = true;
	     }
	}

}
