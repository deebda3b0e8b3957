/*
 * Holds the activity that a fragment works in together with the ids of its wrapper frame and
 * container view. The activity is held through a weak reference, so getActivity returns null
 * before setActivity is called or once the activity has been collected. Both ids are -1 until they
 * are set.
 */
package com.sap.feliz.framework.fragments;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class FelizContext {

    private WeakReference<Activity> refActivity;
    private int wrapperFrameLayoutId = -1;
    private int containerLayoutId = -1;

    public int getWrapperFrameLayoutId() {
        return wrapperFrameLayoutId;
    }

    public void setWrapperFrameLayoutId(int wrapperFrameLayoutId) {
        this.wrapperFrameLayoutId = wrapperFrameLayoutId;
    }

    public int getContainerLayoutId() {
        return containerLayoutId;
    }

    public void setContainerLayoutId(int containerLayoutId) {
        this.containerLayoutId = containerLayoutId;
    }

    public Activity getActivity() {
        return refActivity != null ? refActivity.get() : null;
    }

    public void setActivity(Activity a) {
        this.refActivity = new WeakReference<Activity>(a);
    }
}
