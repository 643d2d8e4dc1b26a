/*
 * Shows a user's profile: name, reach level and a seek bar of progress toward the next level's
 * score. onCreateView takes the user id from the hosting activity, and loadProfileData fetches the
 * level and point rules from RippleService, then loads the user row from Parse in the background.
 * Its callback fills in the texts and calls setPointText, which finds the next level in levelList.
 * Two receivers, registered in onCreate and removed in onDestroy, reload on login and replay the
 * bar's fill animation. Taps on the name, the points text and the gear open the login, levels or
 * settings screens.
 */
package com.LantaVex.Ripple.fragments;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.LantaVex.Ripple.HomeActivity;
import com.LantaVex.Ripple.LevelsViewActivity;
import com.LantaVex.Ripple.LoginSignupActivity;
import com.LantaVex.Ripple.MoreInfoActivity;
import com.LantaVex.Ripple.OtherUserProfile;
import com.LantaVex.Ripple.R;
import com.LantaVex.Ripple.models.RippleLevel;
import com.LantaVex.Ripple.models.RipplePoint;
import com.LantaVex.Ripple.service.RippleService;
import com.LantaVex.Ripple.util.RippleDialog;
import com.LantaVex.Ripple.util.RippleUtil;
import com.parse.GetCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;

public class ProfileFragment extends Fragment implements View.OnClickListener {

	private TextView txt_user_name, txt_points_to_go, txt_level_name, txt_reach;
	private ImageButton setting_gear;
	private SeekBar pointSeek;
	private String userId;
	/**
	 * Replaced on each load; setPointText takes the first level whose minScore exceeds the score,
	 * so this list must be in ascending minScore order for that match to be the next level.
	 */
	ArrayList<RippleLevel> levelList = new ArrayList<RippleLevel>();
	ArrayList<RipplePoint> pointList = new ArrayList<RipplePoint>();
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private RippleDialog dialog;
	AlphaAnimation anim;

	/**
	 * Both branches reload only when online; a signed-in user with no connection gets just a
	 * console line.
	 */
	SwipeRefreshLayout.OnRefreshListener swipeListener = new SwipeRefreshLayout.OnRefreshListener() {
		public void onRefresh() {
			if (ParseUser.getCurrentUser() != null) {
				if (RippleUtil.isInternetAvailable(getActivity())) {
					loadProfileData(userId);
				} else {
					System.out.println("Update data");
				}
			} else if (RippleUtil.isInternetAvailable(getActivity())) {
				loadProfileData(userId);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.activity_profile, container, false);
		objectId(view);
		// Exact class comparison, so a subclass of either activity leaves userId null.
		if (getActivity().getClass() == HomeActivity.class) {
			HomeActivity homeActivity = (HomeActivity) getActivity();
			userId = homeActivity.getProfileUserId();
		} else if (getActivity().getClass() == OtherUserProfile.class) {
			OtherUserProfile otherUserProfile = (OtherUserProfile) getActivity();
			userId = otherUserProfile.getProfileUserId();

			// The settings gear is hidden when viewing another user's profile.
			setting_gear.setVisibility(View.GONE);
		}

		// When offline at creation, the texts keep their layout defaults until a refresh or a
		// login broadcast reloads them.
		if (RippleUtil.isInternetAvailable(getActivity())) {

			loadProfileData(userId);
		}

		return view;
	}

	private void objectId(View view) {
		dialog = new RippleDialog(getActivity());
		txt_user_name = (TextView) view.findViewById(R.id.txt_user_name);
		txt_points_to_go = (TextView) view.findViewById(R.id.txt_points_to_go);
		setting_gear = (ImageButton) view.findViewById(R.id.setting_gear);
		pointSeek = (SeekBar) view.findViewById(R.id.seekBar);
		// Display only; the user cannot drag the bar.
		pointSeek.setEnabled(false);
		txt_level_name = (TextView) view.findViewById(R.id.txt_level_name);
		txt_level_name.setVisibility(View.VISIBLE);
		txt_points_to_go.setOnClickListener(this);
		txt_user_name.setOnClickListener(this);
		setting_gear.setOnClickListener(this);
		
		anim = new AlphaAnimation(1.00f, 0.50f); // Change alpha from fully visible to half visible
        anim.setDuration(1000); // duration - one second

	}

	private void loadProfileData(String userId) {

		// Both calls run on the calling thread, which is the UI thread here, and return fresh
		// lists on each call.
		levelList = RippleService.getRippleLevels();
		pointList = RippleService.getRipplePoints();

		// Two fixed one-point entries are added at the head of the fetched rules on every load.
		RipplePoint firstRipplePoint = new RipplePoint();
		firstRipplePoint.event = "You start your first ripple";
		firstRipplePoint.points = 1;
		RipplePoint firstSpreadPoint = new RipplePoint();
		firstSpreadPoint.event = "Your first ripple is spread 5 times";
		firstSpreadPoint.points = 1;
		pointList.add(0, firstRipplePoint);
		pointList.add(1, firstSpreadPoint);

		ParseQuery<ParseObject> query = ParseQuery.getQuery("_User");
		// Retrieve the object by id
		query.getInBackground(userId, new GetCallback<ParseObject>() {
			public void done(final ParseObject object, ParseException e) {
				try {
					if (object != null) {
						// A missing field or a failed Integer cast throws into the empty catch
						// below, leaving the remaining texts unchanged.
						txt_level_name.setText(object.get("reachLevel").toString());
						int reachCount = (Integer) object.get("reach");
						RippleUtil.USER_SCORE = (Integer) object.get("score");
						// The fetched score goes both to RippleUtil.USER_SCORE and to the current
						// user's local "score" field before the bar is drawn.
						ParseUser.getCurrentUser().put("score", (Integer) object.get("score"));
						setPointText(RippleUtil.USER_SCORE, reachCount);

						// For a registered user, the query cache is cleared and the name is set
						// after one second. For an anonymous user, only someone else's profile
						// gets the login prompt, whose text onClick checks for.
						if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
							ParseQuery.clearAllCachedResults();
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									System.out.println("## Sigun Up user name is "
											+ object.get("username").toString());
									txt_user_name.setText(object.get("username").toString());
								}
							}, 1000);
						} else {
							// else for
							// anonymous user
							if (!userId.equals(ParseUser.getCurrentUser().getObjectId())) { // for
																							// other
																							// user
																							// id
								txt_user_name.setText(Html
										.fromHtml(" <font color='#E5A927'> login or sign up </font>"));
							}
						}

						// Has no callback, so the refreshed object does not update the texts here.
						object.fetchInBackground();
					}
				} catch (Exception ex) {

				}
			}
		});

	}

	private void setPointText(int point, int reach) {

		// Defaults used when levelList is empty or no level's minScore is above the score: the bar
		// spans 0 to 10 and the next reach shows as 12.
		int currentPoint = 0;
		int nextPoint = 10;
		int nextLevel = 12;

		// Example: score 25 with levels at minScore 0, 10 and 30 stops at index 2, giving
		// nextPoint 30, currentPoint 10, toGo 5, seekMax 20 and progress 15.
		for (int i = 0; i < levelList.size(); i++) {

			if (point < levelList.get(i).minScore) {
				nextLevel = levelList.get(i).reach;
				nextPoint = levelList.get(i).minScore;
				// The previous level's minScore, 0 below the first level.
				currentPoint = i > 0 ? levelList.get(i - 1).minScore : 0;
				break;
			}
		}

		// Example: score 7 with the next level at minScore 10 and this one at 0 gives toGo 3,
		// seekMax 10 and progress 7.
		final int toGo = nextPoint - point;
		txt_points_to_go.setText(Html.fromHtml("<font color='#2B84DB'>" + toGo + " points to have <i> " + nextLevel
				+ " reach</i></font>"));
		int seekMax = nextPoint - currentPoint;
		int seekProg = point - currentPoint;
		pointSeek.setMax(seekMax);

		pointSeek.setProgress(seekProg);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.setting_gear:
			Intent intent = new Intent(getActivity(), MoreInfoActivity.class);
			startActivity(intent);
			System.out.println("touchedSettingGear");
			break;
		case R.id.txt_user_name:
			// Only the prompt text set for anonymous viewers opens login, with goToHome false so
			// that screen does not go on to the home screen.
			if (txt_user_name.getText().toString().contains("login or sign up")) {
				Intent intent_login = new Intent(getActivity(), LoginSignupActivity.class);
				intent_login.putExtra("goToHome", false);
				startActivity(intent_login);
			}

			break;
		case R.id.txt_points_to_go:
			Intent levelsIntent = new Intent(getActivity(), LevelsViewActivity.class);
			startActivity(levelsIntent);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActivity().registerReceiver(loginReceiver, loginIntentFilter);
		getActivity().registerReceiver(progressReceiver, progressIntentFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(loginReceiver);
		getActivity().unregisterReceiver(progressReceiver);
	}

	public class LoginReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Reloads for the logged-in user's own id, not the userId chosen in onCreateView.
			if (ParseUser.getCurrentUser() != null) {
				loadProfileData(ParseUser.getCurrentUser().getObjectId());
			}
		}
	}

	public class ProgressReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			System.out.println("show prog");
			if(pointSeek!=null){
			// Reads back the range and progress set by setPointText, then replays the fill from 0
			// to that progress over one second.
			int seekMax = pointSeek.getMax();
			int seekProg = pointSeek.getProgress();
			
			
			pointSeek.setMax(seekMax);
			
			// Animate the progress from zero up to its current value
			ValueAnimator anim = ValueAnimator.ofInt(0, seekProg);
			  anim.setDuration(1000);
			anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
			    
			    public void onAnimationUpdate(ValueAnimator animation) {
			        int animProgress = ((Integer)animation.getAnimatedValue()).intValue();
			        pointSeek.setProgress(animProgress);
			         
			    } 
			});
			anim.start();
			}
		}
	}
	
	@Override
    public void onResume() {
            super.onResume();
            System.out.println("OINKKKKKK");
    }

	/**
	 * Held in fields so the same instances registered in onCreate are the ones unregistered in
	 * onDestroy.
	 */
	LoginReceiver loginReceiver = new LoginReceiver();
	IntentFilter loginIntentFilter = new IntentFilter("userlogin");
	
	ProgressReceiver progressReceiver = new ProgressReceiver();
	IntentFilter progressIntentFilter = new IntentFilter("pointProgress");
	
}
