/*
 * Static helpers that show the soft keyboard for a view after a short delay, or hide it when Enter
 * is pressed in that view.
 */
package com.sap.feliz.framework.controls;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyBoardUtil {

	InputMethodManager imm;

	public static void popKeyBoard(final Context context, final View v) {

		// The request runs 200 ms later on the view's message queue, giving the view time to be
		// attached and focused.
		v.postDelayed(new Runnable() {
			@Override
			public void run() {

				InputMethodManager keyboard = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				keyboard.showSoftInput(v, 0);

			}
		}, 200);
	}

	/**
	 * Replaces any key listener already set on the view.
	 */
	public static void discardKeyBoard(final Context context, final View v) {
		// Hides the soft keyboard when the enter key is pressed
		v.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// The key action is not checked, so Enter is hidden and consumed on both key down
				// and key up; other keys return false and are handled as usual.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					InputMethodManager keyboard = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					keyboard.hideSoftInputFromWindow(v.getWindowToken(), 0);
					return true;
				}
				return false;
			}
		});
	}

}
