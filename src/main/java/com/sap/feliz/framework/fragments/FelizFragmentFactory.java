package com.sap.feliz.framework.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.json.JSONObject;

/**
 * Attaches a fragment to an activity inside a new FrameLayout wrapper. The wrapper gets a
 * generated id and goes into the given parent view group, and the fragment's arguments carry both
 * ids, the layout name, the swipe flag and the JSON data as a string. The wrapper id is returned,
 * or -1 when the activity is finishing.
 */
public class FelizFragmentFactory {

    public static int attachFelizFragment(FragmentActivity activity, int parentViewGroupId, FelizFragment frag, JSONObject data, String layout, boolean swipeable) {

        ViewGroup parentVg = (ViewGroup) activity.findViewById(parentViewGroupId);
        // Fails early when the parent id is absent from the activity's views, before any view is
        // created.
        if (parentVg == null) {
            throw new IllegalArgumentException("parent viewgroup doesn't exists in the activity");
        }

        FrameLayout frameLayout = new FrameLayout(activity);
        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int frameLayoutId = FragmentUtils.generateViewId();
        frameLayout.setId(frameLayoutId);
        // Index 0 places the new wrapper ahead of the parent's existing children.
        parentVg.addView(frameLayout, 0);

        //parent's LayoutId will be the new container, frameLayoutId will be the new wrapper
        Bundle fragParams = new Bundle();
        fragParams.putInt("WRAPPER_FRAME_LAYOUT_ID", frameLayoutId);
        fragParams.putInt("CONTAINER_LAYOUT_ID", parentViewGroupId);
    
        // A null data object is replaced by a JSON string with an empty "data" object, so the
        // fragment always receives a DATA string it can parse.
        if (data != null)
            fragParams.putString("DATA", data.toString());
        else
            fragParams.putString("DATA", "{\"data\":{}}");
        
        fragParams.putString("LAYOUT", layout);
        fragParams.putBoolean("SWIPEABLE", swipeable);
        frag.setArguments(fragParams);
        // add the fragment.
        if (!activity.isFinishing()) {
            // The transaction is only begun while the activity is not finishing; otherwise no
            // fragment is added.
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.add(frameLayout.getId(), frag);
            ft.commit();

        } else
            frameLayoutId = -1;
        // On a finishing activity this is -1, although the wrapper frame has already been added to
        // the parent at this point.
        return frameLayoutId;
    }
}
