package com.sap.feliz.framework.fragments;

import android.view.View;
import android.widget.TextView;

public class FragmentUtils {
	/**
	 * Ids from View.generateViewId stay below 0x01000000, so they never clash with resource ids.
	 */
	public static int generateViewId() {
		return View.generateViewId();
	}

	public static void setTextViewContent(View parent, int id, String text) {
		((TextView) parent.findViewById(id)).setText(text);
	}
}
