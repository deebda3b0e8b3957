/*
 * Removes a fragment through the activity's support fragment manager in one committed transaction,
 * using the standard fragment-close transition so the removal is animated.
 */
package com.sap.feliz.framework.fragments.animations;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

public class FelizAnimator {
	public static void removeFragmentAnimated(FragmentActivity activity, Fragment fragment) {
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
		ft.remove(fragment);
		ft.commit();
	}
}
