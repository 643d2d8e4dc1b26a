package com.LantaVex.Ripple.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.LantaVex.Ripple.R;
import com.LantaVex.Ripple.RippleDetailActivity;
import com.LantaVex.Ripple.UserListActivity;
import com.LantaVex.Ripple.adapter.FeedAdapter;
import com.LantaVex.Ripple.models.Ripple;
import com.LantaVex.Ripple.service.RippleService;
import com.LantaVex.Ripple.util.RippleDialog;
import com.LantaVex.Ripple.util.RipplePref;
import com.LantaVex.Ripple.util.RippleUtil;
import com.flurry.android.FlurryAgent;
import com.parse.ParseAnalytics;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;
import com.universalImagedownloader.ImageLoader;
import com.wdullaer.swipeactionadapter.SwipeActionSwipeableCellAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Home feed: the nearby (pending) ripples and the ripples of followed users, switched by the two
 * labels on top. Rows are spread or dismissed by button or by swipe, paged in blocks of 25 with
 * pull-to-refresh and load-more via the adapter's onLoadNext callback.
 */
public class FeedFragment extends Fragment implements FeedAdapter.FeedAdapterListener, SwipeActionSwipeableCellAdapter.SwipeActionListener, View.OnClickListener {
	/**
	 * Static, so the lists outlive the fragment and are shared with RippleDetailActivity, which
	 * reads and removes rows by position.
	 */
	public static ArrayList<Ripple> pendingRippleList = new ArrayList<Ripple>();
	/**
	 * GetData replaces both lists with new objects, so read them through these fields rather than
	 * keeping another reference.
	 */
	public static ArrayList<Ripple> followingRippleList = new ArrayList<Ripple>();
	/**
	 * The device location, also saved as the current user's "location"; read when ripples are
	 * started, spread, dismissed and commented.
	 */
	public static ParseGeoPoint geopoint;
	/**
	 * Set by other screens before they send "removeRipplesFromHomeFeed".
	 */
	public static Ripple rippleToRemove;
	/**
	 * Static, and recreated with each new view.
	 */
	static ImageLoader imgLoader;
	private ListView listview;
	private FeedAdapter adapter;
	protected SwipeActionSwipeableCellAdapter mAdapter;
	private RelativeLayout message_relate;
	private TextView no_ripple_txt;
	private TextView nearby_tab;
	private TextView following_tab;
	private Button search_users_btn;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	View view;

	/**
	 * true while the following list is shown, false for the nearby list.
	 */
	boolean isFollowingList;

	/**
	 * A page shorter than 25 items ends paging for that list; it is also cleared while a page is
	 * loading, so one page is not asked for twice.
	 */
	boolean hasMorePendingList, hasMoreFollowingList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_feed, container, false);
		// Clearing here also empties what RippleDetailActivity reads until the first load ends.
		pendingRippleList.clear();
		followingRippleList.clear();
		isFollowingList = false;
		hasMorePendingList = false;
		hasMoreFollowingList = false;
		objectIDs(view);
		// Without a current user nothing is fetched and the list stays empty.
		if (ParseUser.getCurrentUser() != null) {
			new GetData(false).execute();
		}
		return view;
	}

	private void objectIDs(View view) {
		mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.activity_feed_swipe_refresh_layout);
		// Four equal colors, so the spinner stays a single color.
		mSwipeRefreshLayout.setColorScheme(R.color.yellow_color, R.color.yellow_color, R.color.yellow_color, R.color.yellow_color);
		mSwipeRefreshLayout.setOnRefreshListener(swipeListener);
		imgLoader = new ImageLoader(getActivity());
		listview = (ListView) view.findViewById(R.id.feed_list);
		message_relate = (RelativeLayout) view.findViewById(R.id.message_relate);
		no_ripple_txt = (TextView) view.findViewById(R.id.no_ripple_txt);
		no_ripple_txt.setTypeface(RippleUtil.ROBOTO_REGULAR);
		no_ripple_txt.setVisibility(View.GONE);
		search_users_btn = (Button) view.findViewById(R.id.feed_search_users_btn);
		search_users_btn.setOnClickListener(this);

		nearby_tab = (TextView) view.findViewById(R.id.feed_nearby_tab);
		nearby_tab.setTypeface(RippleUtil.ROBOTO_REGULAR);
		nearby_tab.setOnClickListener(this);
		following_tab = (TextView) view.findViewById(R.id.feed_following_tab);
		following_tab.setTypeface(RippleUtil.ROBOTO_REGULAR);
		following_tab.setOnClickListener(this);
		setTabColors();

		listview.setOnItemClickListener(listClickListener);

		// The row adapter is wrapped for swipe support, as on OtherUserProfile: negative keys are
		// left swipes, which dismiss; positive keys are right swipes, which spread.
		adapter = new FeedAdapter(getActivity(), R.layout.custom_row, pendingRippleList, imgLoader, this);
		mAdapter = new SwipeActionSwipeableCellAdapter(adapter);
		mAdapter.setSwipeActionListener(this).setListView(listview);
		// These four keys are the only directions onSwipe acts on.
		mAdapter.addBackground(-2, R.layout.row_bg_left_far)
				.addBackground(-1, R.layout.row_bg_left)
				.addBackground(2, R.layout.row_bg_right_far)
				.addBackground(1, R.layout.row_bg_right);
		listview.setAdapter(mAdapter);
	}

	/**
	 * Takes the last known GPS (else network) location as geopoint and saves it as the current
	 * user's "location", which the nearby query reads. Without a known location both stay as they
	 * were.
	 */
	private void setLocation() {
		LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		if (location != null && ParseUser.getCurrentUser() != null) {
			// The point kept and saved is what addRandomToLoc returns, not the raw fix.
			geopoint = RippleUtil.addRandomToLoc(location);
			ParseUser.getCurrentUser().put("location", geopoint);
			// The save runs in the background; GetData does not wait for it before its query.
			ParseUser.getCurrentUser().saveInBackground();
		}
	}

	private ArrayList<Ripple> currentList() {
		if (isFollowingList)
			return followingRippleList;
		return pendingRippleList;
	}

	private void setTabColors() {
		if (isFollowingList) {
			following_tab.setTextColor(getResources().getColor(R.color.blue_bg));
			nearby_tab.setTextColor(Color.parseColor("#999999"));
		} else {
			nearby_tab.setTextColor(getResources().getColor(R.color.blue_bg));
			following_tab.setTextColor(Color.parseColor("#999999"));
		}
	}

	/**
	 * Shows the chosen list at once and reloads it from its first page.
	 */
	private void switchList(boolean following) {
		isFollowingList = following;
		setTabColors();
		if (ParseUser.getCurrentUser() != null && RippleUtil.isInternetAvailable(getActivity())) {
			// The empty text waits for the load, so it is not shown for a list not yet fetched.
			adapter.notifyDataChanged(currentList());
			noRipple(true);
			mSwipeRefreshLayout.setRefreshing(true);
			new GetData(following).execute();
		} else {
			// Offline or without a user nothing is fetched. The held list is shown, or its empty
			// text.
			notifyDataChanged(0);
		}
	}

	@Override
	public void notifyDataChanged(int index) {
		try {
			// Any exception from the adapter is ignored, and the empty text below is still set
			// from the list size.
			adapter.notifyDataChanged(currentList());
		} catch (Exception e) {
		}
		if (currentList().size() == 0)
			noRipple(false);
		else
			noRipple(true);
	}

	//on refresh loading
	SwipeRefreshLayout.OnRefreshListener swipeListener = new SwipeRefreshLayout.OnRefreshListener() {

		@Override
		public void onRefresh() {
			if (ParseUser.getCurrentUser() != null && RippleUtil.isInternetAvailable(getActivity())) {
				// Reloads only the list on screen; GetData's onPostExecute stops the spinner.
				new GetData(isFollowingList).execute();
			} else {
				// Nothing will load, so the spinner started by the pull is stopped here.
				mSwipeRefreshLayout.setRefreshing(false);
			}
		}
	};

	//item click listener
	AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			segueToRippleDetail(position, false);
		}
	};

	LoginReceiver loginReceiver = new LoginReceiver();
	IntentFilter loginIntentFilter = new IntentFilter("userlogin");

	RefreshReceiver refreshReceiver = new RefreshReceiver();
	IntentFilter refreshFilter = new IntentFilter("feedRefresh");

	RefreshReceiver commentRefreshReceiver = new RefreshReceiver();
	IntentFilter commentRefreshFilter = new IntentFilter("feedCommentRefresh");

	RemoveRippleReceiver removeRippleReceiver = new RemoveRippleReceiver();
	IntentFilter removeRippleFilter = new IntentFilter("removeRipplesFromHomeFeed");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered on the activity for the fragment's whole life, not its view's, so broadcasts
		// are handled while the view is gone. onDestroy unregisters them.
		getActivity().registerReceiver(loginReceiver, loginIntentFilter);
		getActivity().registerReceiver(refreshReceiver, refreshFilter);
		getActivity().registerReceiver(commentRefreshReceiver, commentRefreshFilter);
		getActivity().registerReceiver(removeRippleReceiver, removeRippleFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(loginReceiver);
		getActivity().unregisterReceiver(refreshReceiver);
		getActivity().unregisterReceiver(commentRefreshReceiver);
		getActivity().unregisterReceiver(removeRippleReceiver);
	}

	/**
	 * Loads the first page of one list: nearby (getNearByRipples, which reads the user's saved
	 * location) or following.
	 */
	public class GetData extends AsyncTask<Void, Void, Void> {
		private boolean following;

		public GetData(boolean following) {
			this.following = following;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before the query, so the location is updated first.
			setLocation();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Replaces the static list with a new object; the adapter is handed the new list in
			// onPostExecute.
			if (following) {
				// Offset 0 gives the first page.
				followingRippleList = RippleService.getFollowingRipples(0);
			} else {
				// The first nearby page comes from getNearByRipples; later pages come from
				// getPendingRipples with an offset.
				pendingRippleList = RippleService.getNearByRipples();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mSwipeRefreshLayout.setRefreshing(false);
			message_relate.setVisibility(View.VISIBLE);
			if (following) {
				// 25 is the page size. A full page allows one more request, which can come back
				// empty.
				hasMoreFollowingList = followingRippleList.size() >= 25;
			} else {
				hasMorePendingList = pendingRippleList.size() >= 25;
			}
			// A list loaded while the other is shown is kept but not redrawn.
			if (following == isFollowingList) {
				notifyDataChanged(0);
			}
			// Config values (composer hint, no-ripples text) are synced at most once a day.
			RippleService.getSettings(getActivity());
			super.onPostExecute(result);
		}
	}

	/**
	 * isShow true hides the empty-state views; false shows the empty text of the current list over
	 * the (empty) list, with the user search button on the following list. The list itself stays
	 * visible so pull-to-refresh works on an empty feed.
	 */
	private void noRipple(boolean isShow) {
		// The container stays visible in both cases; only the text and its view are toggled.
		message_relate.setVisibility(View.VISIBLE);
		RelativeLayout no_ripple_txt_view = (RelativeLayout) view.findViewById(R.id.no_ripple_txt_view);
		if (!isShow) {
			if (isFollowingList) {
				no_ripple_txt.setText(RipplePref.getDefaultNoFollowingRipples());
				search_users_btn.setVisibility(View.VISIBLE);
			} else {
				no_ripple_txt.setText(RipplePref.getdefaultNoPendingRippleString(getActivity()));
				search_users_btn.setVisibility(View.GONE);
			}
			no_ripple_txt_view.setVisibility(View.VISIBLE);
			no_ripple_txt.setVisibility(View.VISIBLE);
		} else {
			no_ripple_txt_view.setVisibility(View.GONE);
			no_ripple_txt.setVisibility(View.GONE);
		}
	}

	public class RefreshReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Redraws only, with no fetch; used for both "feedRefresh" and "feedCommentRefresh".
			notifyDataChanged(0);
		}
	}

	/**
	 * Drops rippleToRemove (matched by id) from both lists after another screen acted on it.
	 */
	public class RemoveRippleReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (rippleToRemove != null) {
				removeFromFeed(rippleToRemove);
				// Cleared so that a repeated broadcast without a new value removes nothing.
				rippleToRemove = null;
			}
		}
	}

	public class LoginReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Anonymous Parse users get no fetch on login; only linked accounts reload the feed.
			if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()))
				new GetData(isFollowingList).execute();
		}
	}

	private void removeFromFeed(Ripple ripple) {
		// Runs backwards, so a removal does not shift rows not yet checked. Every copy with the
		// same rippleId goes from both lists, and each row's rippleId must be non-null.
		for (int i = pendingRippleList.size() - 1; i >= 0; i--) {
			if (pendingRippleList.get(i).rippleId.equals(ripple.rippleId))
				pendingRippleList.remove(i);
		}
		for (int i = followingRippleList.size() - 1; i >= 0; i--) {
			if (followingRippleList.get(i).rippleId.equals(ripple.rippleId))
				followingRippleList.remove(i);
		}
		notifyDataChanged(0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.feed_nearby_tab:
			switchList(false);
			break;
		case R.id.feed_following_tab:
			switchList(true);
			break;
		case R.id.feed_search_users_btn:
			Intent intent = new Intent(getActivity(), UserListActivity.class);
			intent.putExtra(UserListActivity.key_show_search, UserListActivity.Flag_showSearch);
			startActivity(intent);
			break;
		}
	}

	@Override
	public void onLoadNext() {
		if (isFollowingList) {
			if (hasMoreFollowingList) {
				// Cleared before the task, so reaching the end again during a load starts nothing.
				// LoadNextData sets it again from the page size.
				hasMoreFollowingList = false;
				new LoadNextData(true).execute();
			}
		} else {
			if (hasMorePendingList) {
				hasMorePendingList = false;
				new LoadNextData(false).execute();
			}
		}
	}

	@Override
	public void segueToRippleDetail(int position, boolean toComment) {
		Intent intent = new Intent(getActivity(), RippleDetailActivity.class);
		if (isFollowingList) {
			// The flag tells RippleDetailActivity which static list the position indexes.
			intent.putExtra(RippleDetailActivity.key_flag, RippleDetailActivity.Flag_FollowingRippleList);
		} else {
			intent.putExtra(RippleDetailActivity.key_flag, RippleDetailActivity.Flag_FeedActivity);
		}
		// Position is passed as a string and indexes the shown list as it is at the time of the
		// click.
		intent.putExtra(RippleDetailActivity.key_postion, String.valueOf(position));
		if (toComment) {
			intent.putExtra(RippleDetailActivity.key_comments_up, RippleDetailActivity.Flag_CommentsUP);
		}
		startActivity(intent);
	}

	/**
	 * Appends the next page (offset = rows already loaded) to the list it was asked for.
	 */
	class LoadNextData extends AsyncTask<Void, Void, Void> {
		private boolean following;
		private ArrayList<Ripple> moreRippleList;

		LoadNextData(boolean following) {
			this.following = following;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (following) {
				// The offset is the list size when the task runs, so rows already loaded are
				// skipped.
				moreRippleList = RippleService.getFollowingRipples(followingRippleList.size());
			} else {
				moreRippleList = RippleService.getPendingRipples(pendingRippleList.size());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (following) {
				// The page goes to the list it was asked for, even if the other tab is shown now.
				followingRippleList.addAll(moreRippleList);
				hasMoreFollowingList = moreRippleList.size() >= 25;
			} else {
				pendingRippleList.addAll(moreRippleList);
				hasMorePendingList = moreRippleList.size() >= 25;
			}
			if (following == isFollowingList) {
				notifyDataChanged(0);
			}
			super.onPostExecute(result);
		}
	}

	@Override
	public boolean hasActions(int position) {
		// Only ripples not yet acted on (state 0) can be swiped.
		return currentList().get(position).actedUponState == 0;
	}

	@Override
	public boolean shouldDismiss(int position, int direction) {
		// The swipe adapter never removes rows itself; removeFromFeed does.
		return false;
	}

	@Override
	public void onSwipe(int[] positionList, int[] directionList) {
		for (int i = 0; i < positionList.length; i++) {
			int direction = directionList[i];
			int position = positionList[i];
			switch (direction) {
			case -1:
			case -2:
				dismissRipple(position);
				break;
			case 1:
			case 2:
				spreadRipple(position);
				break;
			default:
				break;
			}
		}
	}

	public void dismissRipple(int position) {
		Ripple ripple = currentList().get(position);
		// actedUponState is 0 when not acted on, 1 when spread and 2 when dismissed. It is set
		// before the call, so hasActions turns false for this row.
		ripple.actedUponState = 2;
		// Ripples that have a miniRippleId (the user's own copy) use a different service call
		// than the others.
		if (ripple.miniRippleId != null) {
			RippleService.dismissRipple(ripple);
		} else {
			RippleService.dismissSwipeableRipple(ripple);
		}
		// Removed from both lists, so the position no longer indexes this ripple.
		removeFromFeed(ripple);

		Intent pointsIncrementor = new Intent("addPoints");
		// Each dismiss, like each spread, broadcasts "addPoints".
		getActivity().sendBroadcast(pointsIncrementor);

		Map<String, String> feedViewFlurryParams = new HashMap<String, String>();
		feedViewFlurryParams.put("feed", isFollowingList ? "following_feed" : "home_feed");
		FlurryAgent.logEvent("Ripple_Dismissed", feedViewFlurryParams);
		ParseAnalytics.trackEventInBackground("RippleDismissed", feedViewFlurryParams);

		// The flag is cleared before the dialog, so the explanation is shown only once.
		if (RipplePref.getIsFirstDismiss(getActivity())) {
			RipplePref.setFirstDismiss(getActivity(), false);
			RippleDialog dialog = new RippleDialog(getActivity());
			dialog.displayAlert("Ripple dismissed", "A dismissed ripple leaves your feed and is not passed on by you. Swipe a ripple left to dismiss it, right to spread it.", false);
		}
	}

	public void spreadRipple(int position) {
		Ripple mRipple = currentList().get(position);
		// 1 marks the ripple spread.
		mRipple.actedUponState = 1;
		if (mRipple.miniRippleId != null) {
			RippleService.propagateRipple(mRipple);
		} else {
			RippleService.propagateSwipeableRipple(mRipple);
		}
		// The spread ripple leaves both feed lists, just as a dismissed one does.
		removeFromFeed(mRipple);

		Intent pointsIncrementor = new Intent("addPoints");
		getActivity().sendBroadcast(pointsIncrementor);

		// The profile's spread list puts this ripple on top when it gets "spreadRefresh".
		RippleFragment.newSpreadRipple = mRipple;
		Intent refreshSpreadRipples = new Intent("spreadRefresh");
		getActivity().sendBroadcast(refreshSpreadRipples);

		Map<String, String> params = new HashMap<String, String>();
		params.put("feed", isFollowingList ? "following_feed" : "home_feed");
		ParseAnalytics.trackEventInBackground("RipplePropagated", params);
		FlurryAgent.logEvent("Ripple_Spread", params);

		if (RipplePref.getIsFirstSpread(getActivity())) {
			RipplePref.setFirstSpread(getActivity(), false);
			RippleDialog dialog = new RippleDialog(getActivity());
			dialog.displayAlert("Ripple spread", "You passed this ripple on to the people nearest you. Swipe a ripple right to spread it, left to dismiss it.", false);
		}
	}
}
