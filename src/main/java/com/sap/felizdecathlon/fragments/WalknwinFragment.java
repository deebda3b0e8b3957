/*
 * Drives a three-tab contest screen (participate, leaders, know more), where opening one tab
 * closes the other two through the shared hidden flags. Leaderboard data comes from a REST call,
 * or from a copy kept in default shared preferences for 15 minutes after the last successful sync.
 * Records are grouped by day of month into a map. The selected day is drawn either as today's bar
 * chart (top two plus the user) or as a past day's winner summary, and prev/next buttons move the
 * selected day one day at a time. The participate button enrols or withdraws the user with a POST
 * or DELETE request, then stores the new state and relabels the button.
 */
package com.sap.felizdecathlon.fragments;

import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.bratavel.felizdecathalon_cbt.R;
import com.sap.feliz.framework.auth.AuthenticationHelper;
import com.sap.feliz.framework.auth.MobileAuthenticationHelper;
import com.sap.feliz.framework.constants.FelizConstants.FelizREST;
import com.sap.feliz.framework.data.rest.RESTObjectHelper;
import com.sap.feliz.framework.fragments.FelizFragment;
import com.sap.feliz.framework.network.NetworkRequester;
import com.sap.felizdecathlon.models.DecathlonLeaderBoard;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the click listener for every tab and navigation button, so all clicks are
 * handled in onClick below.
 */
public class WalknwinFragment extends FelizFragment implements View.OnClickListener {

	public static final String TAG = "com.sap.felizdecathlon.fragments.walknwinfragment";
	/**
	 * Selected leaderboard day in epoch milliseconds; set from getToday when the leaders tab is
	 * clicked and moved by exactly 86,400,000 ms per prev/next press.
	 */
	private long currentDayInMillisecs;
	/**
	 * One flag per tab; at most one is false at a time, because opening a tab sets the other two
	 * back to true.
	 */
	private boolean isParticipateHidden = true, isLeadersHidden = true, isKnowHidden = true;
	private static final String GET_OBJECT_TAG = "com.sap.feliz.framework.data.rest.request.tag.object";
	private static final String GET_LB_TAG = "com.sap.feliz.framework.data.rest.request.tag.lb";
	
	/**
	 * Shared-preference key for the raw leaderboard response, stored as a JSON object string with
	 * a "data" array.
	 */
	protected static final String SP_LB_JSON_ARR = GET_OBJECT_TAG+".contest.leaders.data";
    /**
     * Shared-preference key for the wall-clock millis of the last successful leaderboard download;
     * 0 (the read default) means never synced.
     */
    protected static final String SP_LB_SYNC_TIME = GET_OBJECT_TAG+".contest.leaders.synctime";
	/**
	 * 15 * 60 * 1000 = 900,000 ms; a cached response younger than this is reused instead of
	 * calling the server.
	 */
	private static final long LB_UPDATE_INTERVAL = 15 * 60 * 1000; //15 mins
	LinearLayout walknwinParticipateButtonLayout;
	private int curDate = 0;
	ImageView walknwinParticipateImageButton;
	TextView walknwinParticipateButtonText;
	LinearLayout walknwinLeadersButtonLayout;
	ImageView walknwinLeadersImageButton;
	TextView walknwinLeadersButtonText;
	LinearLayout walknwinKnowMoreButtonLayout;
	ImageView walknwinKnowMoreImageButton;
	TextView walknwinKnowMoreButtonText;
	/**
	 * Leaderboard records keyed by the "day" field, each list kept in response order; rebuilt on
	 * every load and read by the prev/next handlers and updateUI.
	 */
	HashMap<Integer, ArrayList<DecathlonLeaderBoard>> mDecathlonLeaderboardMap;
	/**
	 * Bars whose widths are set from point ratios in createTodayLBUI: the leader, the runner-up
	 * and the current user.
	 */
	RelativeLayout mFirstBar;
	RelativeLayout mSecondBar;
	RelativeLayout mYouBar;
	MobileAuthenticationHelper authHelper = MobileAuthenticationHelper
			.getInstance(getActivity());

	/**
	 * Zeroes the hour, minute, second and millisecond fields of the current time. Callers only
	 * read the day of month back from it, so the cleared fields just keep the value stable within
	 * one day.
	 */
	protected long getToday() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}
	
	/**
	 * Every map lookup and "is this today" test uses only this value. Two dates in different
	 * months with the same day number therefore compare equal.
	 */
	protected int getDayOfMonth(final long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		return c.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * True when the selected day has the same day-of-month number as the current date.
	 */
	protected boolean isToday() {
		return getDayOfMonth(getToday())==getDayOfMonth(currentDayInMillisecs);
	}
	
	/**
	 * Formats as day number, a space and the UK short month name, e.g. the 5th of March gives "5
	 * Mar".
	 */
	protected String getReadableDate(final long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		return c.get(Calendar.DAY_OF_MONTH)+" "+c.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.UK);
	}

	/**
	 * Finds and keeps the tab views, makes this fragment handle clicks on the three tabs and the
	 * okay, prev and next buttons, renders the participate text from an HTML string resource with
	 * clickable links, and labels the okay button from the stored participation flag.
	 */
	@Override
	protected void setContent() {
		super.setContent();
		curDate = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		mFirstBar = ((RelativeLayout) mainView.findViewById(R.id.leader1_bar));
		mSecondBar = ((RelativeLayout) mainView.findViewById(R.id.leader2_bar));
		mYouBar = ((RelativeLayout) mainView.findViewById(R.id.leaderyou_bar));
		walknwinParticipateButtonLayout = (LinearLayout) mainView
				.findViewById(R.id.walknwin_participate_btn);
		walknwinParticipateImageButton = (ImageView) mainView
				.findViewById(R.id.walknwin_participate_ico);
		walknwinParticipateButtonText = (TextView) mainView
				.findViewById(R.id.walknwin_participate_txt);
		mainView.findViewById(R.id.walknwin_participate_btn)
				.setOnClickListener(this);

		walknwinLeadersButtonLayout = (LinearLayout) mainView
				.findViewById(R.id.walknwin_leaders_btn);
		walknwinLeadersImageButton = (ImageView) mainView
				.findViewById(R.id.walknwin_leaders_ico);
		walknwinLeadersButtonText = (TextView) mainView
				.findViewById(R.id.walknwin_leaders_txt);
		mainView.findViewById(R.id.walknwin_leaders_btn)
				.setOnClickListener(this);

		walknwinKnowMoreButtonLayout = (LinearLayout) mainView
				.findViewById(R.id.walknwin_know_more_btn);
		walknwinKnowMoreImageButton = (ImageView) mainView
				.findViewById(R.id.walknwin_know_more_btn_ico);
		walknwinKnowMoreButtonText = (TextView) mainView
				.findViewById(R.id.walknwin_know_more_txt);
		mainView.findViewById(R.id.walknwin_know_more_btn).setOnClickListener(
				this);
		((TextView) mainView.findViewById(R.id.participateContent))
				.setMovementMethod(LinkMovementMethod.getInstance());
		((TextView) mainView.findViewById(R.id.participateContent))
				.setText(Html.fromHtml(this.getResources().getString(
						R.string.participate)));
		((Button) mainView.findViewById(R.id.participate_okay_btn))
				.setOnClickListener(this);
		((Button) mainView.findViewById(R.id.leaders_prev))
				.setOnClickListener(this);
		((Button) mainView.findViewById(R.id.leaders_next))
				.setOnClickListener(this);
		showParticipation();
	}

	/**
	 * Fills the winner summary for a past day. Index 0 is treated as the winner, and an empty list
	 * leaves the views unchanged.
	 */
	private void createWinnersUI(
			ArrayList<DecathlonLeaderBoard> dataToSet) {
		
		if (dataToSet.size() > 0) {
			((TextView) mainView.findViewById(R.id.winner_name)).setText(dataToSet.get(0).getName());
			((TextView) mainView.findViewById(R.id.winner_pts)).setText(dataToSet.get(0).getPoints() + " Pts");
			((TextView) mainView.findViewById(R.id.winner_steps)).setText(dataToSet.get(0).getSteps() + "");
			// When the user is the winner, the winner bar takes the primary colour and the
			// separate "you" row is hidden; otherwise the winner bar is grey and the "you" row is
			// shown.
			if (dataToSet.get(0).isMe()) {
				((RelativeLayout) mainView.findViewById(R.id.winner_bar))
						.setBackgroundColor(getResources().getColor(
								R.color.primary));
				((LinearLayout) mainView.findViewById(R.id.you_name_bar))
						.setVisibility(View.GONE);
			} else {
				((RelativeLayout) mainView.findViewById(R.id.winner_bar))
						.setBackgroundColor(getResources().getColor(
								R.color.medium_grey));
				((LinearLayout) mainView.findViewById(R.id.you_name_bar))
						.setVisibility(View.VISIBLE);
				// Scans the whole list for the user's row. If several rows carry isMe, the last
				// one's figures remain.
				for (int i = 0; i < dataToSet.size(); i++) {
					// The user's bar is scaled so the winner's points map to 300 dip. Example:
					// user 150 points, winner 600 points gives 0.25 * 300 = 75 dip, then converted
					// to pixels.
					if (dataToSet.get(i).isMe()) {

						((TextView) mainView.findViewById(R.id.your_pts))
								.setText(dataToSet.get(i).getPoints() + " Pts");
						((TextView) mainView.findViewById(R.id.your_steps))
								.setText(dataToSet.get(i).getSteps() + "");
						((RelativeLayout) mainView.findViewById(R.id.your_bar))
								.getLayoutParams().width = (int) TypedValue
								.applyDimension(
										TypedValue.COMPLEX_UNIT_DIP,
										(int) (((double) dataToSet.get(i)
												.getPoints() / dataToSet.get(0)
												.getPoints()) * 300),
										getResources().getDisplayMetrics());
					}
				}
			}

		}
	}

	/**
	 * Draws today's chart: leader on the first bar, runner-up on the second, and the user on a
	 * third bar only when ranked third or lower. Bar widths scale to 220 dip for the leader's
	 * points.
	 */
	private void createTodayLBUI(
			ArrayList<DecathlonLeaderBoard> lLeaderBoard) {
		// These stay 0 when their row is absent. A zero youPoints produces a zero-width "you" bar,
		// which the visibility rules below hide or leave unused.
		double firstPoint = 0;
		double secondPoint = 0;
		double youPoints = 0;
		int secondSteps = 0;
		int youSteps = 0;
		boolean isMeAvailable = false;
		boolean isMeTop = false;
		// Each draw starts the second and "you" rows as the layout has them; the rules below then
		// hide what they must.
		for (int id : new int[] { R.id.leader2_bar, R.id.leader2_name, R.id.leader2_pts,
				R.id.leader2_steps, R.id.leaderyou_bar, R.id.leaderyou_name, R.id.leaderyou_pts,
				R.id.leaderyou_steps }) {
			mainView.findViewById(id).setVisibility(View.VISIBLE);
		}
		mainView.findViewById(R.id.leader2_out_pts_steps).setVisibility(View.GONE);
		mainView.findViewById(R.id.leaderyou_out_pts_steps).setVisibility(View.GONE);
		// An empty map or an empty list for the day hides the whole leaders list instead of
		// drawing.
		if (mDecathlonLeaderboardMap.size() > 0) {
			if (lLeaderBoard.size() > 0) {
				if (lLeaderBoard.size() > 0) {
					// Names longer than 10 characters become the first 9 plus "..", e.g.
					// "Alexandrina" (11 characters) shows as "Alexandri..". Steps above 1000 show
					// in thousands with integer division: 12,345 gives "12 K+", while exactly 1000
					// shows "1000".
					firstPoint = lLeaderBoard.get(0).getPoints();
					int firstSteps = lLeaderBoard.get(0).getSteps();
					((TextView) mainView.findViewById(R.id.leader1_name))
							.setText(lLeaderBoard.get(0).getName().length() > 10 ? (lLeaderBoard
									.get(0).getName().substring(0, 9) + "..")
									: lLeaderBoard.get(0).getName());
					((TextView) mainView.findViewById(R.id.leader1_pts))
							.setText(((int) firstPoint) + " Pts");
					((TextView) mainView.findViewById(R.id.leader1_steps))
							.setText((firstSteps > 1000) ? (firstSteps / 1000) + " K+"
									: "" + firstSteps);
					// isMeTop marks that the user is already on one of the two drawn bars, so the
					// separate "you" bar and name are hidden and later skip the folding rule.
					if (lLeaderBoard.get(0).isMe()) {
						isMeTop = true;
						mFirstBar.setBackgroundColor(getResources().getColor(
								R.color.primary));
						mYouBar.setVisibility(View.GONE);
						((TextView) mainView.findViewById(R.id.leaderyou_name))
								.setVisibility(View.GONE);
					}
				}
				if (lLeaderBoard.size() > 1) {
					secondPoint = lLeaderBoard.get(1).getPoints();
					secondSteps = lLeaderBoard.get(1).getSteps();
					((TextView) mainView.findViewById(R.id.leader2_name))
							.setText(lLeaderBoard.get(1).getName().length() > 10 ? (lLeaderBoard
									.get(1).getName().substring(0, 9) + "..")
									: lLeaderBoard.get(1).getName());
					((TextView) mainView.findViewById(R.id.leader2_pts))
							.setText(((int) secondPoint) + " Pts");
					((TextView) mainView.findViewById(R.id.leader2_steps))
							.setText((secondSteps > 1000) ? (secondSteps / 1000)
									+ " K+"
									: "" + secondSteps);
					// The runner-up being the user gets the same treatment as the leader case:
					// highlighted second bar and no separate "you" row.
					if (lLeaderBoard.get(1).isMe()) {
						isMeTop = true;
						mYouBar.setVisibility(View.GONE);
						((TextView) mainView.findViewById(R.id.leaderyou_name))
								.setVisibility(View.GONE);
						mSecondBar.setBackgroundColor(getResources().getColor(
								R.color.primary));
					}
				}
				// isMeAvailable is set wherever the user's row is found. The "you" bar figures are
				// filled whenever that row is past the top two. Otherwise youPoints and youSteps
				// stay 0.
				for (int i = 0; i < lLeaderBoard.size(); i++) {
					if (lLeaderBoard.get(i).isMe()) {
						isMeAvailable = true;
						if (i > 1) {
							youPoints = lLeaderBoard.get(i).getPoints();
							youSteps = lLeaderBoard.get(i).getSteps();
							((TextView) mainView.findViewById(R.id.leaderyou_pts))
									.setText(((int) youPoints) + " Pts");
							((TextView) mainView
									.findViewById(R.id.leaderyou_steps))
									.setText(youSteps + "");
						}
					}
				}
				// Runs only with at least two rows; secondPoint and youPoints are both expressed
				// as fractions of the leader's points.
				if (lLeaderBoard.size() > 1) {
					// At 30% or less of the leader's points, the second bar is too short to hold
					// its figures, so they move to a bracketed label beside it. Example: leader
					// 500, runner-up 100 gives 0.2, which shows "(100 Pts - 12 K+)" for 12,345
					// steps.
					if (secondPoint / firstPoint <= .30) {
						((TextView) mainView.findViewById(R.id.leader2_pts))
								.setVisibility(View.GONE);
						((TextView) mainView.findViewById(R.id.leader2_steps))
								.setVisibility(View.GONE);
						((TextView) mainView
								.findViewById(R.id.leader2_out_pts_steps))
								.setVisibility(View.VISIBLE);
						((TextView) mainView
								.findViewById(R.id.leader2_out_pts_steps))
								.setText("("
										+ (int) secondPoint
										+ " Pts"
										+ " - "
										+ ((secondSteps > 1000) ? (secondSteps / 1000)
												+ " K+"
												: secondSteps) + ")");
					}

					// The width is 220 dip times the ratio, cast to int before conversion: 500 and
					// 100 points give 44 dip.
					mSecondBar.getLayoutParams().width = (int) TypedValue
							.applyDimension(
									TypedValue.COMPLEX_UNIT_DIP,
									(int) (220 * (secondPoint / firstPoint)),
									getResources().getDisplayMetrics());

					// Same folding rule for the user's own row, applied only when the user is
					// present and ranked third or lower. The bracketed label shows raw steps here,
					// not the K+ form.
					if (youPoints / firstPoint <= .30 && !isMeTop && isMeAvailable) {
						((TextView) mainView.findViewById(R.id.leaderyou_pts))
								.setVisibility(View.GONE);
						((TextView) mainView.findViewById(R.id.leaderyou_steps))
								.setVisibility(View.GONE);
						((TextView) mainView
								.findViewById(R.id.leaderyou_out_pts_steps))
								.setVisibility(View.VISIBLE);
						((TextView) mainView
								.findViewById(R.id.leaderyou_out_pts_steps))
								.setText("(" + (int) youPoints
										+ " Pts - "
										+ youSteps + ")");

					}
					// When the user is in the top two or absent, youPoints is still 0 and this
					// gives 0 width; the bar is hidden by the rules above or below in those cases.
					mYouBar.getLayoutParams().width = (int) TypedValue
							.applyDimension(
									TypedValue.COMPLEX_UNIT_DIP,
									(int) (220 * (youPoints / firstPoint)),
									getResources().getDisplayMetrics());
					
				} else {
					// With a single row there is no runner-up, and the user can only be that
					// leader or absent, so both extra bars are hidden.
					mSecondBar.setVisibility(View.GONE);
					((TextView) mainView.findViewById(R.id.leader2_name))
							.setVisibility(View.GONE);
					mYouBar.setVisibility(View.GONE);
					((TextView) mainView.findViewById(R.id.leaderyou_name))
							.setVisibility(View.GONE);
				}
				
				// Hides the "you" row when no record for this day is flagged as the user.
				if (!isMeAvailable) {
					mYouBar.setVisibility(View.GONE);
					((TextView) mainView.findViewById(R.id.leaderyou_name))
							.setVisibility(View.GONE);
				}
			} else {
				((LinearLayout) mainView.findViewById(R.id.walknwin_leaders_list))
						.setVisibility(View.GONE);
			}

		} else {
			((LinearLayout) mainView.findViewById(R.id.walknwin_leaders_list))
					.setVisibility(View.GONE);
		}
	}

	/**
	 * Uses the cached response when a sync is recorded and it is at most 15 minutes old; otherwise
	 * downloads and caches. Example: a sync 10 minutes ago is 600,000 ms, which is at most
	 * 900,000, so the cache is drawn. Throws only if the cached string is not valid JSON.
	 */
	public void fetchLeaderboardData() throws JSONException {
		
		long lastUpdatedTime = PreferenceManager.getDefaultSharedPreferences(
	    		getActivity())
	    		.getLong(SP_LB_SYNC_TIME, 0);
		
		// lastUpdatedTime of 0 means no sync is stored, which always forces a download.
		if(lastUpdatedTime!=0&&(Calendar.getInstance().getTimeInMillis()-lastUpdatedTime)<=LB_UPDATE_INTERVAL){
			//Update UI with data
			JSONObject jsonObj=new JSONObject(PreferenceManager.getDefaultSharedPreferences(
	        		getActivity())
	        		.getString(SP_LB_JSON_ARR, "{\"data\":[]}"));
			// A missing cached string falls back to an empty "data" array, which takes the
			// no-leaderboard branch of updateLeaderboardUI.
			updateLeaderboardUI(jsonObj);
		}else{
		    HashMap<String, String> headers=new HashMap<String, String>();
	        HashMap<String, String> params=new HashMap<String, String>();
	        
	        // The contest name is appended as a query parameter; headers and params are sent empty
	        // and there is no body, and the helper's name indicates it adds the authentication
	        // itself.
	        RESTObjectHelper.getInstance(getActivity(),
	        		MobileAuthenticationHelper.getInstance(getActivity()))
	        		.makeMobileAuthenticatedRequest(Method.GET, 
	        				"https://api.example/contest-portal/rest/contest/leaders?contest=" + FelizREST.CONTEST_NAME, 
	        				headers, params, null, 
	            new NetworkRequester.NetworkRequesterCallback<JSONObject>() {
	            // Stores the raw response and the sync time, then draws the response directly.
	            // A failed request stops the progress bar and says so.
	            @Override
	            public void onResponse(JSONObject data) {
	            	// Both entries are committed before drawing, so a leaders-tab reopen within 15
	            	// minutes reads this response instead of calling the server again.
	            	PreferenceManager.getDefaultSharedPreferences(
				    		getActivity())
				    		.edit().putString(SP_LB_JSON_ARR, data.toString()).commit();
	            	PreferenceManager.getDefaultSharedPreferences(
				    		getActivity())
				    		.edit().putLong(SP_LB_SYNC_TIME, Calendar.getInstance().getTimeInMillis()).commit();
	            	try {
	            		// A response without a "data" array is already cached but only logs the
	            		// JSON error, leaving the progress bar as it was.
	            		updateLeaderboardUI(data);
					} catch (JSONException e) {
						e.printStackTrace();
					}
	        		Log.i("response", data.toString());
	            }
	            @Override
	            public void onError(Exception e) {
	            	((ProgressBar) mainView.findViewById(R.id.leaders_progress))
	            			.setVisibility(View.GONE);
	            	// The cache is not touched on failure, so the next open tries the server
	            	// again.
	            	Toast.makeText(mainView.getContext(), "Leaderboard could not be loaded",
	            			Toast.LENGTH_SHORT).show();
	            }
	        }, GET_LB_TAG); 
		}
	}

	/**
	 * Toggles enrolment based on the stored flag. A participating user is withdrawn with DELETE,
	 * any other user is enrolled with POST. The flag changes only after the server answers
	 * successfully.
	 */
	public void modifyContestParticipation() {

		final boolean isParticipating = PreferenceManager
				.getDefaultSharedPreferences(getActivity()).getBoolean(
						FelizREST.SP_IS_PARTICIPATING_KEY, false);
		// The flag is captured once here, so both callbacks flip from this value even if the
		// stored value changes while the request is in flight.
		final int method = isParticipating ? Method.DELETE
				: Method.POST;
		// Requests an access token first and sends it as a Bearer header with a JSON content type
		// on the contest request; a token failure only prints the stack trace and nothing changes
		// on screen.
		authHelper.getAccessToken(new AuthenticationHelper.ActionCallback() {
			@Override
			public void onSuccess(String accessTokenKey) {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Content-type", "application/json; charset=utf-8");
				headers.put("Authorization", "Bearer " + accessTokenKey);
				HashMap<String, String> params = new HashMap<String, String>();
				try {
					// POST sends the contest in a JSON body, while DELETE below passes it as a
					// query parameter and sends no body.
					if (method == Method.POST) {
						// The body text is built by string concatenation and parsed here; a
						// JSONException from it skips the request and lands in the catch below.
						JSONObject obj = new JSONObject("{ \"contest\":"
								+ FelizREST.CONTEST_NAME + "}");
						RESTObjectHelper.getInstance(getActivity(),
								MobileAuthenticationHelper
										.getInstance(getActivity()))
								.makeMobileAuthenticatedRequest(
										method,
										"https://api.example/contest-portal/rest/contest/users",
										headers, params, obj,
										new NetworkRequester.NetworkRequesterCallback<JSONObject>() {
											@Override
											public void onResponse(
													JSONObject data) {

												// Stores the negation of the captured state and
												// relabels the button through showParticipation,
												// e.g. false becomes true and the button reads
												// "Withdraw".
												PreferenceManager
														.getDefaultSharedPreferences(
																getActivity())
														.edit()
														.putBoolean(
																FelizREST.SP_IS_PARTICIPATING_KEY,
																!isParticipating)
														.commit();
												showParticipation();
												Log.e("PARTI",
														"isParticipate : "
																+ isParticipating);
											}

											@Override
											public void onError(
													Exception e) {
											}
										}, GET_OBJECT_TAG);
					} else {
						// Withdrawal path, reached only when the stored flag was true.
						RESTObjectHelper.getInstance(getActivity(),
								MobileAuthenticationHelper
										.getInstance(getActivity()))
								.makeMobileAuthenticatedRequest(
										method,
										"https://api.example/contest-portal/rest/contest/users?contest=" + FelizREST.CONTEST_NAME,
										headers, params, null,
										new NetworkRequester.NetworkRequesterCallback<JSONObject>() {
											@Override
											public void onResponse(
													JSONObject data) {
												// Flips the stored flag from true to false, so
												// showParticipation relabels the button "Okay!".
												PreferenceManager
														.getDefaultSharedPreferences(
																getActivity())
														.edit()
														.putBoolean(
																FelizREST.SP_IS_PARTICIPATING_KEY,
																!isParticipating)
														.commit();
												showParticipation();
												Log.e("PARTI",
														"isParticipate : "
																+ isParticipating);
											}
											@Override
											public void onError(
													Exception e) {
											}
										}, GET_OBJECT_TAG);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(Exception e) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * Rebuilds the day map from the "data" array, then draws the selected day. It throws
	 * JSONException when the key is missing or not an array.
	 */
	protected void updateLeaderboardUI(JSONObject data)
			throws JSONException {
		JSONArray records = data.getJSONArray("data");
		mDecathlonLeaderboardMap = getLeaderboardMap(records);
		// With records present but none for the selected day, nothing is drawn and the progress
		// bar stays as it was.
		if (records.length() > 0) {
			((TextView) mainView.findViewById(R.id.no_leaderboard))
					.setVisibility(View.GONE);
			int currentSelectedDay = getDayOfMonth(currentDayInMillisecs);
			// The selected day is looked up by day-of-month number only, matching how
			// getLeaderboardMap keys the records.
			if(mDecathlonLeaderboardMap.containsKey(currentSelectedDay)) {
				ArrayList<DecathlonLeaderBoard> dataToSet = mDecathlonLeaderboardMap
					.get(currentSelectedDay);
				displayRecordsForDay(dataToSet,isToday());
			}
		} else {
			((ProgressBar) mainView.findViewById(R.id.leaders_progress))
					.setVisibility(View.GONE);
			((TextView) mainView.findViewById(R.id.no_leaderboard))
					.setVisibility(View.VISIBLE);
			((LinearLayout) mainView.findViewById(R.id.walknwin_leaders_list))
					.setVisibility(View.GONE);
		}
	}

	/**
	 * Hides the progress bar, then shows either today's chart or the winner summary for an earlier
	 * day.
	 */
	private void displayRecordsForDay(
			ArrayList<DecathlonLeaderBoard> dataToSet, boolean today) {
		((ProgressBar) mainView.findViewById(R.id.leaders_progress))
		.setVisibility(View.GONE);
		if (today) {
			// When more than one day is loaded, today has earlier days to browse, so next is
			// disabled and prev enabled. With one day, the buttons keep their previous state.
			if (mDecathlonLeaderboardMap.size() > 1) {
				((Button) mainView.findViewById(R.id.leaders_next))
						.setEnabled(false);
				((Button) mainView.findViewById(R.id.leaders_prev))
						.setEnabled(true);
				((Button) mainView.findViewById(R.id.leaders_next))
						.setBackgroundResource(R.drawable.schedule_next_inactive);
				((Button) mainView.findViewById(R.id.leaders_prev))
						.setBackgroundResource(R.drawable.schedule_prev_active);
			}
			((LinearLayout) mainView.findViewById(R.id.walknwin_leaders_list))
					.setVisibility(View.VISIBLE);
			((LinearLayout) mainView.findViewById(R.id.walknwin_winners))
					.setVisibility(View.GONE);
			createTodayLBUI(dataToSet);
		} else {
			((LinearLayout) mainView.findViewById(R.id.walknwin_leaders_list))
					.setVisibility(View.GONE);
			((LinearLayout) mainView.findViewById(R.id.walknwin_winners))
					.setVisibility(View.VISIBLE);
			createWinnersUI(dataToSet);
		}
	}

	/**
	 * Groups records by their "day" integer, keeping each day's list in array order, which callers
	 * treat as rank order (index 0 is the leader). Every record needs all ten listed fields with
	 * matching types.
	 */
	private HashMap<Integer, ArrayList<DecathlonLeaderBoard>> getLeaderboardMap(
			JSONArray leaderJSonArray) {

		HashMap<Integer, ArrayList<DecathlonLeaderBoard>> lDecathlonLeaderboardMap = null;
		try {
			lDecathlonLeaderboardMap = new HashMap<Integer, ArrayList<DecathlonLeaderBoard>>();
			for (int i = 0; i < leaderJSonArray.length(); i++) {
				// An existing day gets the new record appended; a first-seen day gets a new
				// one-element list.
				if (lDecathlonLeaderboardMap.containsKey(leaderJSonArray
						.getJSONObject(i).getInt("day"))) {
					ArrayList<DecathlonLeaderBoard> lLeaderList = lDecathlonLeaderboardMap
							.get(leaderJSonArray.getJSONObject(i).getInt("day"));
					lLeaderList
							.add(new DecathlonLeaderBoard(leaderJSonArray
									.getJSONObject(i).getString("contest"),
									leaderJSonArray.getJSONObject(i).getInt(
											"year"), leaderJSonArray
											.getJSONObject(i).getInt("month"),
									leaderJSonArray.getJSONObject(i).getInt(
											"day"), leaderJSonArray
											.getJSONObject(i)
											.getInt("position"),
									leaderJSonArray.getJSONObject(i).getLong(
											"updateTime"), leaderJSonArray
											.getJSONObject(i).getString("name"),
									leaderJSonArray.getJSONObject(i).getInt(
											"steps"), leaderJSonArray
											.getJSONObject(i).getInt("points"),
									leaderJSonArray.getJSONObject(i)
											.getBoolean("isMe")));
					lDecathlonLeaderboardMap.put(
							leaderJSonArray.getJSONObject(i).getInt("day"),
							lLeaderList);
				} else {
					ArrayList<DecathlonLeaderBoard> lLeaderList = new ArrayList<DecathlonLeaderBoard>();
					lLeaderList
							.add(new DecathlonLeaderBoard(leaderJSonArray
									.getJSONObject(i).getString("contest"),
									leaderJSonArray.getJSONObject(i).getInt(
											"year"), leaderJSonArray
											.getJSONObject(i).getInt("month"),
									leaderJSonArray.getJSONObject(i).getInt(
											"day"), leaderJSonArray
											.getJSONObject(i)
											.getInt("position"),
									leaderJSonArray.getJSONObject(i).getLong(
											"updateTime"), leaderJSonArray
											.getJSONObject(i).getString("name"),
									leaderJSonArray.getJSONObject(i).getInt(
											"steps"), leaderJSonArray
											.getJSONObject(i).getInt("points"),
									leaderJSonArray.getJSONObject(i)
											.getBoolean("isMe")));
					lDecathlonLeaderboardMap.put(
							leaderJSonArray.getJSONObject(i).getInt("day"),
							lLeaderList);
				}
			}
			return lDecathlonLeaderboardMap;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return lDecathlonLeaderboardMap;
	}

	/**
	 * Opening this tab styles it active, resets the other two flags and their styling, and shows
	 * only the participate panel. Closing restyles it inactive and hides the panel.
	 */
	private void onParticipateExpandButtonPress() {
		if (isParticipateHidden) {
			isParticipateHidden = false;
			walknwinParticipateButtonLayout
					.setBackgroundResource(R.drawable.blue_border_bottom);
			walknwinParticipateImageButton
					.setBackgroundResource(R.drawable.participate_pending_active);
			walknwinParticipateButtonText.setTextColor(getResources().getColor(
					R.color.secondary));

			isKnowHidden = true;
			isLeadersHidden = true;

			walknwinKnowMoreButtonLayout
					.setBackgroundResource(R.drawable.grey_border_right_top);
			walknwinKnowMoreImageButton
					.setBackgroundResource(R.drawable.ic_knowmore);
			walknwinKnowMoreButtonText.setTextColor(getResources().getColor(
					R.color.medium_grey));

			walknwinLeadersButtonLayout
					.setBackgroundResource(R.drawable.grey_border_right_top);
			walknwinLeadersImageButton
					.setBackgroundResource(R.drawable.leader_inactive);
			walknwinLeadersButtonText.setTextColor(getResources().getColor(
					R.color.medium_grey));

			((LinearLayout) mainView
					.findViewById(R.id.walknwinExpand))
					.setVisibility(View.GONE);
			((RelativeLayout) mainView
					.findViewById(R.id.walknwinLeadersLayout))
					.setVisibility(View.GONE);
			((LinearLayout) mainView
					.findViewById(R.id.walknwinParticipateLayout))
					.setVisibility(View.VISIBLE);
			((LinearLayout) mainView.findViewById(R.id.walknwin_bottombar))
					.setBackgroundResource(R.drawable.grey_border_top_bottom);
		} else {
			isParticipateHidden = true;
			walknwinParticipateButtonLayout
					.setBackgroundResource(R.drawable.grey_border_right_top);
			walknwinParticipateImageButton
					.setBackgroundResource(R.drawable.participate_pending_inactive);
			walknwinParticipateButtonText.setTextColor(getResources().getColor(
					R.color.medium_grey));

			((LinearLayout) mainView
					.findViewById(R.id.walknwinExpand))
					.setVisibility(View.GONE);
			((LinearLayout) mainView
					.findViewById(R.id.walknwinParticipateLayout))
					.setVisibility(View.GONE);
			((LinearLayout) mainView.findViewById(R.id.walknwin_bottombar))
					.setBackgroundResource(R.drawable.grey_border_top);
		}
	}

	/**
	 * Opening fetches or reloads leaderboard data before styling, and shows only the leaders
	 * panel. Closing hides all panels without a fetch.
	 */
	private void onLeadersExpandButtonPress() {
		if (isLeadersHidden) {
			isLeadersHidden = false;
			try {
				// A JSON error here comes only from a corrupt cached string; it is printed and the
				// tab still opens.
				fetchLeaderboardData();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			walknwinLeadersButtonLayout
					.setBackgroundResource(R.drawable.blue_border_bottom);
			walknwinLeadersImageButton
					.setBackgroundResource(R.drawable.leader_active);
			walknwinLeadersButtonText.setTextColor(getResources().getColor(
					R.color.secondary));

			isKnowHidden = true;
			isParticipateHidden = true;

			walknwinKnowMoreButtonLayout
					.setBackgroundResource(R.drawable.grey_border_right_top);
			walknwinKnowMoreImageButton
					.setBackgroundResource(R.drawable.ic_knowmore);
			walknwinKnowMoreButtonText.setTextColor(getResources().getColor(
					R.color.medium_grey));

			walknwinParticipateButtonLayout
					.setBackgroundResource(R.drawable.grey_border_right_top);
			walknwinParticipateImageButton
					.setBackgroundResource(R.drawable.participate_pending_inactive);
			walknwinParticipateButtonText.setTextColor(getResources().getColor(
					R.color.medium_grey));
			((LinearLayout) mainView
					.findViewById(R.id.walknwinParticipateLayout))
					.setVisibility(View.GONE);
			((LinearLayout) mainView
					.findViewById(R.id.walknwinExpand))
					.setVisibility(View.GONE);
			((RelativeLayout) mainView
					.findViewById(R.id.walknwinLeadersLayout))
					.setVisibility(View.VISIBLE);
			((LinearLayout) mainView.findViewById(R.id.walknwin_bottombar))
					.setBackgroundResource(R.drawable.grey_border_top_bottom);
		} else {
			isLeadersHidden = true;
			walknwinLeadersButtonLayout
					.setBackgroundResource(R.drawable.grey_border_right_top);
			walknwinLeadersImageButton
					.setBackgroundResource(R.drawable.leader_inactive);
			walknwinLeadersButtonText.setTextColor(getResources().getColor(
					R.color.medium_grey));

			((LinearLayout) mainView
					.findViewById(R.id.walknwinExpand))
					.setVisibility(View.GONE);
			((LinearLayout) mainView
					.findViewById(R.id.walknwinParticipateLayout))
					.setVisibility(View.GONE);
			((RelativeLayout) mainView
					.findViewById(R.id.walknwinLeadersLayout))
					.setVisibility(View.GONE);
			((LinearLayout) mainView.findViewById(R.id.walknwin_bottombar))
					.setBackgroundResource(R.drawable.grey_border_top);
		}
	}

	/**
	 * Opening shows only the know-more panel and resets the other two tabs. Closing hides that
	 * panel and restyles the tab.
	 */
	protected void onKnowExpandButtonPress() {
		if (isKnowHidden) {
			isKnowHidden = false;

			walknwinKnowMoreButtonLayout
					.setBackgroundResource(R.drawable.blue_border_bottom);
			walknwinKnowMoreImageButton
					.setBackgroundResource(R.drawable.ic_knowmore_selected);
			walknwinKnowMoreButtonText.setTextColor(getResources().getColor(
					R.color.secondary));

			isParticipateHidden = true;
			isLeadersHidden = true;

			walknwinParticipateButtonLayout
					.setBackgroundResource(R.drawable.grey_border_right_top);
			walknwinParticipateImageButton
					.setBackgroundResource(R.drawable.participate_pending_inactive);
			walknwinParticipateButtonText.setTextColor(getResources().getColor(
					R.color.medium_grey));

			walknwinLeadersButtonLayout
					.setBackgroundResource(R.drawable.grey_border_right_top);
			walknwinLeadersImageButton
					.setBackgroundResource(R.drawable.leader_inactive);
			walknwinLeadersButtonText.setTextColor(getResources().getColor(
					R.color.medium_grey));

			((LinearLayout) mainView
					.findViewById(R.id.walknwinExpand))
					.setVisibility(View.VISIBLE);
			((LinearLayout) mainView
					.findViewById(R.id.walknwinParticipateLayout))
					.setVisibility(View.GONE);
			((RelativeLayout) mainView
					.findViewById(R.id.walknwinLeadersLayout))
					.setVisibility(View.GONE);
			((LinearLayout) mainView.findViewById(R.id.walknwin_bottombar))
					.setBackgroundResource(R.drawable.grey_border_top_bottom);
		} else {
			isKnowHidden = true;

			walknwinKnowMoreButtonLayout
					.setBackgroundResource(R.drawable.grey_border_right_top);
			walknwinKnowMoreImageButton
					.setBackgroundResource(R.drawable.ic_knowmore);
			walknwinKnowMoreButtonText.setTextColor(getResources().getColor(
					R.color.medium_grey));

			((LinearLayout) mainView
					.findViewById(R.id.walknwinExpand))
					.setVisibility(View.GONE);
			((LinearLayout) mainView.findViewById(R.id.walknwin_bottombar))
					.setBackgroundResource(R.drawable.grey_border_top);
		}
	}

	/**
	 * Labels the okay button from the stored flag, which defaults to false (not participating) and
	 * then gives "Okay!".
	 */
	private void showParticipation() {
		boolean isParticipating = PreferenceManager
				.getDefaultSharedPreferences(getActivity()).getBoolean(
						FelizREST.SP_IS_PARTICIPATING_KEY, false);
		if (!isParticipating) {
			((Button) mainView.findViewById(R.id.participate_okay_btn))
					.setText("Okay!");
		} else {
			((Button) mainView.findViewById(R.id.participate_okay_btn))
					.setText("Withdraw");
		}

	}

	/**
	 * Routes each registered view id to its handler; ids not handled here fall through to the
	 * default and are ignored.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.walknwin_participate_btn:
			onParticipateExpandButtonPress();
			break;
		case R.id.walknwin_leaders_btn:
			// Every click on the leaders tab resets the selected day to today and shows the
			// progress bar before toggling. Closing the tab still runs these steps.
			currentDayInMillisecs = getToday();
			((TextView) mainView.findViewById(R.id.leaders_date)).setText("Today");
			((ProgressBar) mainView.findViewById(R.id.leaders_progress))
					.setVisibility(View.VISIBLE);
			((LinearLayout) mainView.findViewById(R.id.walknwin_winners))
					.setVisibility(View.GONE);
			onLeadersExpandButtonPress();
			break;
		case R.id.walknwin_know_more_btn:
			onKnowExpandButtonPress();
			break;
		case R.id.leaders_prev:
			// Steps back one day: 86,400,000 ms is 24 hours, and the day of month is then read
			// from the new time.
			currentDayInMillisecs -= (1000 * 60 * 60 * 24);
			// Stepping back always leaves a later day, so next is enabled. Checks the day before
			// the one just moved to. If that day has no records, prev is disabled so the user
			// cannot step onto an empty day.
			((Button) mainView.findViewById(R.id.leaders_next)).setEnabled(true);
			((Button) mainView.findViewById(R.id.leaders_next))
					.setBackgroundResource(R.drawable.schedule_next_active);
			if(!mDecathlonLeaderboardMap.containsKey(getDayOfMonth(currentDayInMillisecs-(1000 * 60 * 60 * 24)))){
				((Button) mainView.findViewById(R.id.leaders_prev)).setEnabled(false);
				
				((Button) mainView.findViewById(R.id.leaders_prev))
						.setBackgroundResource(R.drawable.schedule_prev_inactive);
			}
			
			((TextView) mainView.findViewById(R.id.leaders_date)).setText(getReadableDate(currentDayInMillisecs));
			updateUI();
			break;
		case R.id.leaders_next:
			// Steps forward one day and re-enables prev, since the day just left is earlier and
			// has data.
			currentDayInMillisecs += (1000 * 60 * 60 * 24);
			((Button) mainView.findViewById(R.id.leaders_prev)).setEnabled(true);
			((Button) mainView.findViewById(R.id.leaders_prev))
					.setBackgroundResource(R.drawable.schedule_prev_active);
			// Reaching today's day number disables next and labels the date "Today"; the "Today"
			// text overrides the readable date set just before.
			if (!isToday()) {
				((TextView) mainView.findViewById(R.id.leaders_date)).setText(getReadableDate(currentDayInMillisecs));
			} else {
				((TextView) mainView.findViewById(R.id.leaders_date)).setText(getReadableDate(getToday()));
				((Button) mainView.findViewById(R.id.leaders_next)).setEnabled(false);
				((Button) mainView.findViewById(R.id.leaders_next))
						.setBackgroundResource(R.drawable.schedule_next_inactive);
				((TextView) mainView.findViewById(R.id.leaders_date)).setText("Today");
				
			}
			updateUI();
			break;

		// Enrols or withdraws depending on the stored flag; the label changes only when the server
		// call succeeds.
		case R.id.participate_okay_btn:
			modifyContestParticipation();
			break;
		default:
			break;
		}

	}

	/**
	 * Redraws from the map already in memory without a network call. A day with no records leaves
	 * the previous drawing on screen, while the date label has already moved.
	 */
	private void updateUI() {
		int currentSelectedDay = getDayOfMonth(currentDayInMillisecs);
		if(mDecathlonLeaderboardMap.containsKey(currentSelectedDay)) {
			ArrayList<DecathlonLeaderBoard> dataToSet = mDecathlonLeaderboardMap
				.get(currentSelectedDay);
			displayRecordsForDay(dataToSet,isToday());
		}
	}
	
}
