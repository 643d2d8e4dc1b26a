/*
 * Shows a paged list of top ripples fetched from RippleService, with pull-to-refresh, an
 * empty-state message, and taps that open RippleDetailActivity. onCreateView resets the shared
 * static topRippleList and, when a Parse user is signed in, starts GetData. GetData fetches from
 * offset 0 off the main thread and binds a new TrendingAdapter in onPostExecute. Later pages come
 * through onLoadNext, which runs LoadNextData from the current list size and appends the results
 * via onSuccessMoreRipples. A page of fewer than 25 items clears hasMoreTrendingList, which stops
 * further fetches. Three broadcast receivers, registered in onCreate, react to login, feed-refresh
 * and push intents.
 */
package com.LantaVex.Ripple.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.LantaVex.Ripple.PushNotifications;
import com.LantaVex.Ripple.R;
import com.LantaVex.Ripple.RippleDetailActivity;
import com.LantaVex.Ripple.adapter.TrendingAdapter;
import com.LantaVex.Ripple.models.Ripple;
import com.LantaVex.Ripple.service.RippleService;
import com.LantaVex.Ripple.task.PushTask;
import com.LantaVex.Ripple.util.RipplePref;
import com.LantaVex.Ripple.util.RippleUtil;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseUser;
import com.universalImagedownloader.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class TopRipplesFragment extends Fragment implements TrendingAdapter.TrendingAdapterListener, TrendingAdapter.SegueToDetailListener, PushTask.PushListener, View.OnClickListener{
	/**
	 * Static, so it outlives this fragment instance; GetData assigns a new list here rather than
	 * filling the old one, so the adapter has to be rebuilt or handed the new reference.
	 */
	public static ArrayList<Ripple> topRippleList = new ArrayList<Ripple>();
	/**
	 * Carries the last page fetched by LoadNextData from its background step to its main-thread
	 * step.
	 */
	public static ArrayList<Ripple> moreTopRippleList = new ArrayList<Ripple>();
	public static ArrayList<String> followerList = new ArrayList<String>();
	/**
	 * Recreated in objectIDs each time the view is built, and passed to every new TrendingAdapter.
	 */
	static ImageLoader imgLoader;
	private ListView listview;
	private int mOffset;
	private TrendingAdapter adapter;
	private FrameLayout circle_anim;
	private RelativeLayout message_relate;
	private TextView no_ripple_txt;
	private RipplePref pref;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private boolean scrollGoingUp = true;
	
	/**
	 * hasMoreTrendingList gates LoadNextData: while it is false, no page is fetched. Both flags
	 * are reset to true on each onCreateView.
	 */
	boolean hasMoreFollowingList, hasMoreTrendingList;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.activity_explore_feed, container, false);
		// Cleared so that a re-created view never shows items from an earlier load.
		topRippleList.clear();
		hasMoreFollowingList = true;
		hasMoreTrendingList = true;
		// Must run before GetData, whose onPostExecute uses mSwipeRefreshLayout, message_relate
		// and listview.
		objectIDs(view);
		// With no current user, nothing loads here; LoginReceiver starts the load after a
		// non-anonymous login.
		if (ParseUser.getCurrentUser() != null){
			new GetData().execute();
		}
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	//sets the adapter to the list.
	private void setListView(){
		// Builds a fresh adapter over whatever list object topRippleList holds now, which matters
		// because GetData swaps in a new instance.
		adapter = new TrendingAdapter(getActivity(), R.layout.custom_gallery_row, topRippleList, imgLoader, this, this);
		listview.setAdapter(adapter);
	}
	
	/**
	 * Passes the whole list to the adapter. Any exception, such as a null adapter before the first
	 * GetData has finished, is caught and ignored. An empty list then switches to the empty-state
	 * views.
	 */
	public void notifyDataChanged(int index){
		try {
			adapter.notifyDataChanged(topRippleList);
		} catch (Exception e) {
		}
		if (topRippleList.size() == 0)
			noRipple(false);
	}
	
	/**
	 * Binds views and listeners; it must run before noRipple or GetData touch these fields.
	 */
	private void objectIDs(View view) {
		pref = new RipplePref();
		mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.activity_feed_swipe_refresh_layout);
		mSwipeRefreshLayout.setColorScheme(R.color.yellow_color, R.color.yellow_color, R.color.yellow_color, R.color.yellow_color);
		mSwipeRefreshLayout.setOnRefreshListener(swipeListener);
		imgLoader= new ImageLoader(getActivity());
		listview = (ListView) view.findViewById(R.id.feed_list);
		message_relate = (RelativeLayout) view.findViewById(R.id.message_relate);
		no_ripple_txt = (TextView) view.findViewById(R.id.no_ripple_txt);
		no_ripple_txt.setTypeface(RippleUtil.ROBOTO_REGULAR);
		
		listview.setOnItemClickListener(listClickListener);
		no_ripple_txt.setText(pref.getDefaultNoTopRipples());
		// The empty-state text stays hidden until a load comes back empty.
		no_ripple_txt.setVisibility(View.GONE);
	}
	
	//on refresh loading
	SwipeRefreshLayout.OnRefreshListener swipeListener = new SwipeRefreshLayout.OnRefreshListener() {

		@Override
		public void onRefresh() {
			// Empties the list first, so notifyDataChanged shows the empty state until new data
			// arrives.
			topRippleList.clear();
			notifyDataChanged(0);
			if (ParseUser.getCurrentUser()!= null) {
				if (RippleUtil.isInternetAvailable(getActivity())) {
					// The spinner stops at once; noRipple(true) shows the list area again while
					// GetData reloads from offset 0.
					mSwipeRefreshLayout.setRefreshing(false);
					noRipple(true);
					new GetData().execute();
				}
				else{
					// When offline, the cleared list stays hidden behind the empty-state message.
					mSwipeRefreshLayout.setRefreshing(false);
					noRipple(false);
				}
			} else {
				mSwipeRefreshLayout.setRefreshing(false);
			}
		}
	};

	//item click listener
	AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			segueToDetail(position, false);
		}
	};

	/**
	 * Each receiver is paired with the filter on the next line; these action strings must match
	 * the ones the senders broadcast.
	 */
	LoginReceiver loginReceiver = new LoginReceiver();
	IntentFilter loginIntentFilter= new IntentFilter("userlogin");
	
	RefreshReceiver refreshReceiver = new RefreshReceiver();
	IntentFilter refreshFilter = new IntentFilter("feedRefresh");
	
	PushReceiver pushReceiver = new PushReceiver();
	IntentFilter pushIntentFilter = new IntentFilter("pushreceiver");
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("####Rsister receiver");
		// Registered once for the fragment's life, and unregistered in onDestroy.
		getActivity().registerReceiver(loginReceiver, loginIntentFilter);
		getActivity().registerReceiver(refreshReceiver, refreshFilter);
		getActivity().registerReceiver(pushReceiver, pushIntentFilter);
	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the registrations in onCreate, and uses the same activity for each call.
		getActivity().unregisterReceiver(loginReceiver);
		getActivity().unregisterReceiver(refreshReceiver);
		getActivity().unregisterReceiver(pushReceiver);
	}
	
	View view;
	/**
	 * Loads the first page. doInBackground only replaces the list; all view work waits for
	 * onPostExecute on the main thread.
	 */
	public class GetData extends AsyncTask<Void, Void, Void>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// A new list reference; an existing adapter keeps the old one until setListView runs.
			topRippleList = RippleService.getTopRipples(0);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mSwipeRefreshLayout.setRefreshing(false);
			message_relate.setVisibility(View.VISIBLE);

			// Rebinding here points the list view at the new topRippleList.
			setListView();
			
			if (topRippleList.size() > 0){
		        try{
		        	noRipple(true);
		        	// 25 is treated as a full page. A first page of 18 items ends paging, while
		        	// exactly 25 leaves it on.
		        	if (topRippleList.size() < 25){
		        		hasMoreTrendingList = false;
		        	} else {
		        		hasMoreTrendingList = true;
		        	}
		        	adapter.notifyDataChanged(topRippleList);
		        }
		        catch (Exception e)
		        {}
			}
			else{
				// An empty first page shows the empty-state views and restores the default
				// message.
				noRipple(false);
				no_ripple_txt.setText(pref.getDefaultNoTopRipples());
			}
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * isShow true shows the list and hides the empty-state views; false does the reverse.
	 */
	private void noRipple(boolean isShow){
		// message_relate is shown in both cases. The empty-state views are looked up again on each
		// call; the local no_ripple_txt uses the same id as the field.
		message_relate.setVisibility(View.VISIBLE);
		if (!isShow){
			RelativeLayout no_ripple_txt_view = (RelativeLayout) view.findViewById(R.id.no_ripple_txt_view);
			no_ripple_txt_view.setVisibility(View.VISIBLE);
			TextView no_ripple_txt = (TextView)view.findViewById(R.id.no_ripple_txt);
			no_ripple_txt.setVisibility(View.VISIBLE);
			listview.setVisibility(View.GONE);
		}
		else{
			RelativeLayout no_ripple_txt_view = (RelativeLayout) view.findViewById(R.id.no_ripple_txt_view);
			no_ripple_txt_view.setVisibility(View.GONE);
			TextView no_ripple_txt = (TextView)view.findViewById(R.id.no_ripple_txt);
			no_ripple_txt.setVisibility(View.GONE);
			listview.setVisibility(View.VISIBLE);
		}
	}

	
	@Override
	public void onSuccess(HashMap<String, Object> rippleJsonObjects) {
		// Stores the push result in RippleUtil for the detail screen to read. The Intent carries
		// the top-list flag but no position. Any exception from building or starting the Intent is
		// swallowed.
		RippleUtil.rippleJsonObjectsForPush = rippleJsonObjects;

		try {
			Intent intent = new Intent(getActivity(), RippleDetailActivity.class);			
			intent.putExtra(RippleDetailActivity.key_flag, RippleDetailActivity.Flag_TopRippleList);
			startActivity(intent);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Re-pushes the current list to the adapter and shows the empty state if the list is empty.
	 * Exceptions, such as a null adapter, are caught.
	 */
	public class RefreshReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				adapter.notifyDataChanged(topRippleList);
				if (topRippleList.size() == 0)
					noRipple(false);
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Reloads the first page only when the current user is not an anonymous one.
	 */
	public class LoginReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()))
				new GetData().execute();
		}
	}
	/**
	 * Relays PushNotifications.ALERT as a "spread" broadcast, but only when the push was not
	 * opened from the background and an alert is present.
	 */
	public class PushReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if(!PushNotifications.isPushOpenFromBackground)
			if (PushNotifications.ALERT != null) {
				Intent i = new Intent("spread");
				i.putExtra("message", PushNotifications.ALERT);
				getActivity().sendBroadcast(i);
			}

		}
	}
	
	@Override
	public void onLoadNext() {
		// One load at a time, so a page is not asked for twice from the same offset.
		if (loadNextData != null && loadNextData.getStatus() != AsyncTask.Status.FINISHED) return;
		// The running task is kept in the field so that the status check above can see it.
		loadNextData = new LoadNextData();
		loadNextData.execute();
	}
	
	@Override
	public void segueToDetail(int position, boolean commentsUp) {
		Intent intent = new Intent(getActivity(), RippleDetailActivity.class);			
		intent.putExtra(RippleDetailActivity.key_flag, RippleDetailActivity.Flag_TopRippleList);
		intent.putExtra(RippleDetailActivity.key_postion, String.valueOf(position));
		if (commentsUp){
			intent.putExtra(RippleDetailActivity.key_comments_up, RippleDetailActivity.Flag_CommentsUP);
		}
		startActivity(intent);
	}
	
	@Override
	public void onClick(View v) {
		
	}
	
	private LoadNextData loadNextData;
	
	/**
	 * An empty page ends paging too.
	 */
	public void onSuccessMoreRipples(ArrayList<Ripple> addedRippleList){
		mSwipeRefreshLayout.setRefreshing(false);
		if (addedRippleList.size() > 0){
				
			// Uses the same 25 threshold as GetData. With 50 items loaded, a page of 25 makes 75
			// and keeps paging on; a page of 10 makes 60 and ends it.
			if (addedRippleList.size() < 25){
				hasMoreTrendingList = false;
				topRippleList.addAll(addedRippleList);
				adapter.notifyDataChanged(topRippleList);
			}
			else{
				hasMoreTrendingList = true;
				topRippleList.addAll(addedRippleList);
				adapter.notifyDataChanged(topRippleList);
			}
			noRipple(true);
		} else {
			hasMoreTrendingList = false;
		}
	}
	
	/**
	 * Uses the current list size as the offset, so with 50 items loaded it asks for ripples from
	 * 50.
	 */
	class LoadNextData extends AsyncTask<Void, Void, Void>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (hasMoreTrendingList){
				moreTopRippleList = RippleService.getTopRipples(topRippleList.size());
			}
			else{
				// nothing more to load; don't re-add the previous page
				moreTopRippleList = new ArrayList<Ripple>();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// Always hands onSuccessMoreRipples a list, possibly empty, on the main thread.
			onSuccessMoreRipples(moreTopRippleList);						
			super.onPostExecute(result);
		}
	}
}
