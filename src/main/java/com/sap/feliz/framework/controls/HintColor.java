/*
 * Sets an edit text's hint colour from the framework's hint_text colour resource.
 */
package com.sap.feliz.framework.controls;

import android.content.Context;
import android.widget.EditText;

import com.sap.feliz.framework.R;

public class HintColor {
	public static void setHintColor(Context context,EditText editText) {
		editText.setHintTextColor(context.getResources().getColor(R.color.hint_text));
	}
}
