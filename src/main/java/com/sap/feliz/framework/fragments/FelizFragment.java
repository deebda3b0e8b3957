package com.sap.feliz.framework.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.sap.feliz.framework.fragments.animations.FelizAnimator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base fragment. Its layout name, JSON data, view ids and swipe mode come from the Bundle keys
 * written by FelizFragmentFactory. Subclasses override setContent, onClick, the swipe callbacks
 * and the intent hooks.
 */
public class FelizFragment extends Fragment implements View.OnClickListener, FelizSwipeListener {

    protected FelizContext felizContext;
    private boolean isSwipeable = false;
    protected JSONObject data;
    private String layout;
    protected View mainView;

    public FelizContext getFelizContext() {
        return felizContext;
    }

    public void setFelizContext(FelizContext context) {
        this.felizContext = context;
    }

    /**
     * Consumes every touch, so a non-swipeable wrapper never moves. performClick on the lift keeps
     * click handling working, once per tap.
     */
    protected View.OnTouchListener swipeDisabler = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                v.performClick();
            }
            return true; // TOUCH EVENT CONSUMED
        }
    };

    protected View.OnTouchListener swipeEnabler = new View.OnTouchListener() {
        // Touch X at ACTION_DOWN, in the view's own coordinates; -1 before the first touch.
        float startX = -1f;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Touch slop in pixels. A move shorter than this counts as a tap, not a drag.
            int mSwipeSlop = ViewConfiguration.get(felizContext.getActivity()).getScaledTouchSlop();
            FrameLayout frameLayout = (FrameLayout) felizContext.getActivity().findViewById(felizContext.getWrapperFrameLayoutId());
            ViewGroup containerLayout = (ViewGroup) felizContext.getActivity().findViewById(felizContext.getContainerLayoutId());

            int action = event.getAction();
            float deltaX;
            float curLeftDist;

            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    startX = event.getX();
                    break;
                case MotionEvent.ACTION_UP:
                    // a swipe longer than a sixth of the width removes the fragment
                    curLeftDist = Math.abs(frameLayout.getTranslationX());
                    // Integer division. For a 600 px wide wrapper the threshold is 100 px, and a
                    // drag of exactly 100 px does not dismiss.
                    if (curLeftDist > (frameLayout.getWidth() / 6)) {
                        FelizFragment.this.onSwipe();
                        // The sign of the final translation gives the direction; positive means
                        // the wrapper moved right.
                        if (frameLayout.getTranslationX() > 0) {
                            FelizFragment.this.onSwipeRight();
                        } else {
                            FelizFragment.this.onSwipeLeft();
                        }
                        //animate the removal of fragment
                        FelizAnimator.removeFragmentAnimated(FelizFragment.this.getActivity(), FelizFragment.this);
                        containerLayout.removeView(frameLayout);
                    } else {
                        // Shorter drags snap back to the resting position.
                        frameLayout.setTranslationX(0);
                    }
                    // one click per gesture, when the finger lifts
                    v.performClick();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float curX = event.getX();
                    // getX() is measured inside the already translated view, so the current
                    // translation is added back. With startX 200, translation 30 and curX 190, the
                    // finger is 20 px right of where it started, and deltaX is 20.
                    deltaX = frameLayout.getTranslationX() - startX + curX;
                    if (Math.abs(deltaX) > mSwipeSlop) {
                        // Once dragging starts, the container and its ancestors stop intercepting
                        // the rest of this gesture.
                        containerLayout.requestDisallowInterceptTouchEvent(true);
                        frameLayout.setTranslationX(deltaX);
                    }
                    break;
            }

            return true; // TOUCH EVENT CONSUMED
        }
    };

    protected void setSwipeListener() {
        FrameLayout frameLayout = (FrameLayout) felizContext.getActivity().findViewById(felizContext.getWrapperFrameLayoutId());
        if (isSwipeable) {
            frameLayout.setOnTouchListener(swipeEnabler);
        } else {
            frameLayout.setOnTouchListener(swipeDisabler);
        }
    }

    /**
     * Every key is optional, and a missing key leaves the current value. A null bundle changes
     * nothing. DATA must hold a JSON object string, or JSONException is thrown.
     */
    protected void setParamsFromBundle(Bundle bundle) throws JSONException {
        if (bundle != null) {
            if (bundle.containsKey("CONTAINER_LAYOUT_ID")) {
                felizContext.setContainerLayoutId(bundle.getInt("CONTAINER_LAYOUT_ID"));
            }
            if (bundle.containsKey("WRAPPER_FRAME_LAYOUT_ID")) {
                felizContext.setWrapperFrameLayoutId(bundle.getInt("WRAPPER_FRAME_LAYOUT_ID"));
            }
            if (bundle.containsKey("SWIPEABLE")) {
                isSwipeable = bundle.getBoolean("SWIPEABLE");
            }
            if (bundle.containsKey("LAYOUT")) {
                layout = bundle.getString("LAYOUT");
            }            
            if (bundle.containsKey("DATA"))
                data = new JSONObject(bundle.getString("DATA"));            
        }
    }

    @Override
    public void onClick(View v) {
    }

    protected void setContent() {
    }

    @Override
    public void onSwipeLeft() {
    }

    @Override
    public void onSwipeRight() {
    }

    @Override
    public void onSwipe() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);        
        // A new FelizContext is made for each view creation. Ids are restored from the saved state
        // when it exists, otherwise from the arguments, so a recreated fragment finds the same
        // views.
        felizContext = new FelizContext();
        felizContext.setActivity(this.getActivity());
              
        try {
            if (savedInstanceState != null) {                
                setParamsFromBundle(savedInstanceState);                
            } else {         
                setParamsFromBundle(this.getArguments());                
            }           
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The layout is looked up by resource name in the app package. An unknown name makes
        // getIdentifier return 0, and getLayout then throws Resources.NotFoundException.
        mainView = inflater.inflate(this.getActivity().getResources().getLayout(this.getActivity().getResources().getIdentifier(this.layout, "layout", this.getActivity().getPackageName())), container, false);
        try {
            // If the wrapper id does not resolve to a view, the NullPointerException is caught and
            // the wrapper gets no touch listener.
            setSwipeListener();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        //set the content of the fragment.
        setContent();
        return mainView;
    }

    /**
     * Use to filter the required global Intents that the fragment wants to listen to.
     *
     * @return Return a filled in IntentFilter object, use IntentFilter.addAction() api to add Intent identifiers to the filter object.
     */
    protected IntentFilter filterGlobalIntents() {
        return new IntentFilter();
    }

    /**
     * Use to filter the required Intents that the fragment wants to listen to.
     *
     * @return Return a filled in IntentFilter object, use IntentFilter.addAction() api to add Intent identifiers to the filter object.
     */
    protected IntentFilter filterIntents() {
        return new IntentFilter();
    }

    /**
     * Override this method to receive the local intents matched by the IntentFilter returned from filterIntents().
     */
    protected void onReceiveIntent(Context context, Intent intent) {
        // This is to be overridden in subclasses to get intents that match the filter returned by filterIntents(). 
    }

    /**
     * All intents that satisfy IntentFilter returned by filterGlobalIntents() method are passed to this method for consumption by this component. 
     * This method is application wide as it is registered via context.
     */
    protected void onReceiveGlobalIntent(Context context, Intent intent) {
        // This is to be overridden in subclasses to get intents that match the filter returned by filterGlobalIntents(). 
    }

    /**
     * Kept as fields so that onPause unregisters the same instances that onResume registered.
     */
    protected BroadcastReceiver eventReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveIntent(context, intent);
        }
    };

    protected BroadcastReceiver globalEventReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveGlobalIntent(context, intent);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        if (felizContext != null) {
            // First register for intent receiver that is specific to this component.
            IntentFilter filter = filterIntents();
            // The local receiver is always registered, even with an empty filter, so onPause can
            // always unregister it.
            LocalBroadcastManager.getInstance(felizContext.getActivity()).registerReceiver(eventReciever, filter);

            // Second register the global intent receiver that applies to the entire application.
            IntentFilter globalFilter = filterGlobalIntents();
            // The global receiver is registered only when the filter has actions; onPause
            // tolerates the unregistered case.
            if (globalFilter.countActions() > 0) {
                felizContext.getActivity().registerReceiver(globalEventReciever, globalFilter);
            }
        }
    }

    protected void sendIntent(Intent intent) {
        LocalBroadcastManager.getInstance(this.getActivity()).sendBroadcast(intent);
    }

    protected void sendGlobalIntent(Intent intent) {
        this.getActivity().sendBroadcast(intent);
    }

    /**
     * Writes the same keys that setParamsFromBundle reads back in onCreateView.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        //SET ALL THE PARAMS //
        if (this.felizContext != null) {
            outState.putInt("CONTAINER_LAYOUT_ID", felizContext.getContainerLayoutId());
            outState.putInt("WRAPPER_FRAME_LAYOUT_ID", felizContext.getWrapperFrameLayoutId());
            if (this.data != null) {
                outState.putString("DATA", this.data.toString());
            }
            outState.putString("LAYOUT", layout);
            outState.putBoolean("SWIPEABLE", isSwipeable);
        }        
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        if (this.felizContext != null) {
            LocalBroadcastManager.getInstance(this.felizContext.getActivity()).unregisterReceiver(eventReciever);
            try {
                this.felizContext.getActivity().unregisterReceiver(globalEventReciever);
            } catch (IllegalArgumentException e) {
                // the global receiver is not registered when there were no global actions
            }
        }
        super.onPause();
    }

    /**
     * Returns the wrapper id, or -1 when the activity is finishing.
     */
    public int addToActivity(FragmentActivity activity, int parentViewGroupId, String layout, JSONObject data, boolean swipeable) {
        return FelizFragmentFactory.attachFelizFragment(activity, parentViewGroupId, this, data, layout, swipeable);
    }
}
