/*
 * Builds each dashboard card. Every static method creates one FelizFragment subclass, may prepare
 * a JSONObject payload, and passes it to addToActivity with the container id and a tag; it returns
 * whatever addToActivity returns. The fact and product cards first pull records from
 * FelizDBHandler, append a SHOWN action and write them back before the card is added. Methods that
 * cannot build their payload or find suitable records return -1 and add nothing.
 */
package com.sap.felizdecathlon.fragments;

import android.support.v4.app.FragmentActivity;

import com.sap.feliz.framework.auth.MobileAuthenticationHelper;
import com.sap.feliz.framework.db.FelizDBHandler;
import com.sap.feliz.framework.db.FelizObject;
import com.sap.felizdecathlon.registration.FelizRegisterFragment;
import com.sap.felizdecathlon.registration.FelizVerifyFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DecathlonFragmentFactory {

	/**
	 * Static methods for constructing fragment cards
	 * For each fragment creation:
	 * 1. Construct the fragment
	 * 2. Call addToActivity, and return the id of the added element in the view container.
	 */  
	
	public static int addRegisterFragment(FragmentActivity activity, int vGroupId) {
		return (new FelizRegisterFragment())
				.addToActivity(activity, vGroupId, "register_login", null, false);
	}
	
	public static int addRegisterVerifyFragment (FragmentActivity activity, int vGroupId, MobileAuthenticationHelper.RegisterDetails rdet) throws JSONException {
		// rdet.toJSON may throw JSONException, which propagates to the caller; in that case no
		// fragment is created or added.
		return (new FelizVerifyFragment())
				.addToActivity(activity, vGroupId, "register_verify_fragment", rdet.toJSON(), false);		
	}
	
	public static int addFavouritesFragment (FragmentActivity activity, int vGroupId) {
		return (new FavouritesFragment())
			   .addToActivity(activity, vGroupId, "favourites_frag", null, false);
	}
		
	public static int addReminderFragment(FragmentActivity activity, int vGroupId) {
		try {
			// The payload is a fixed literal that ReminderFragment reads as data.title and
			// data.text; the day count shown between them is computed by the fragment itself.
			JSONObject reminderData = new JSONObject("{\"data\":{\"title\": \"Reminder\", \"text\":\"days to go!\"}}");
			return (new ReminderFragment())
					.addToActivity(activity, vGroupId, "reminder_card", reminderData, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only when the literal fails to parse; callers get -1, the same no-card value the
		// DB-backed methods return.
		return -1;
	}
	
	public static int addPedometerFragment(FragmentActivity activity, int vGroupId, boolean registered) {
		try {
			// The boolean is spliced into the JSON text, so registered=true yields
			// {"data":{"participating":true}}, which PedometerFragment reads back with getBoolean.
			JSONObject pedometerData = new JSONObject("{\"data\":{\"participating\":"+Boolean.toString(registered)+"}}");
			return (new PedometerFragment())
					.addToActivity(activity, vGroupId, "pedometer_fragment", pedometerData, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	public static int addScheduleFragment(FragmentActivity activity, int vGroupId) {		
			return (new ScheduleFragment())
					.addToActivity(activity, vGroupId, "schedule_card", null, false);
	}
	
	public static int addFactFragment(FragmentActivity activity, int vGroupId) throws JSONException {
		// Retrieve Object from DB
		FelizObject obj = FelizDBHandler.getInstance(activity).getNextFactToShow();
		if (obj != null) {
			// Marking and saving happen before addToActivity, so the SHOWN action is stored even
			// if adding the card fails afterwards.
			obj.addAction("SHOWN");
			FelizDBHandler.getInstance(activity).putObject(obj);
			return (new FactFragment())
					.addToActivity(activity, vGroupId, "fact_fragment", obj.toJSON(), true);
		}
		else return -1;
	}
	
	public static int addProductsFragment(FragmentActivity activity, int vGroupId) throws JSONException {
		// Get items from DB
		ArrayList<FelizObject> productList = FelizDBHandler.getInstance(activity).getNextProductsToShow();
		// Only a list of exactly three products is accepted: with two or four entries the method
		// returns -1 and marks none of them SHOWN.
		boolean isValidProductList = productList != null && productList.size() == 3;
		if(isValidProductList) {
			// Construct JSON manually
			JSONObject prodData = new JSONObject();
			JSONArray prodArray = new JSONArray();
			// Each product is marked and saved in turn; if toJSON throws partway, the earlier
			// products stay marked SHOWN while no card is added.
			for (int i=0; i<productList.size(); i++) {
				productList.get(i).addAction("SHOWN");
				FelizDBHandler.getInstance(activity).putObject(productList.get(i));
				prodArray.put(productList.get(i).toJSON());
			}
			// ProductsFragment reads this array back under the key list and takes each entry's
			// data object for display.
			prodData.put("list", prodArray);
			return (new ProductsFragment())
					.addToActivity(activity, vGroupId, "productspage", prodData, true);
		} else 
			// No valid products were retrieved
			return -1;
	}	
	
	public static int addWalknwinFragment (FragmentActivity activity, int vGroupId) {
		return (new WalknwinFragment())
			   .addToActivity(activity, vGroupId, "walknwin_frag", null, false);
	}
}
