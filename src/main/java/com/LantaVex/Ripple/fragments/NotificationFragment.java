/*
 * Shows the signed-in user's notifications in a pull-to-refresh list and opens the related ripple
 * when one is tapped. GetData loads the list from RippleService off the UI thread into the static
 * notificationList, which the adapter, the click listener and the receivers all read.
 * onPostExecute then builds the adapter or shows the empty message through noRipple. Three
 * receivers, registered in onCreate and removed in onDestroy, reload on login, redraw on a feed
 * refresh broadcast and relay push alerts. After each load, a push that opened the app from the
 * background is routed through goToMyRippleFromPush, and PushTask reports back through onSuccess.
 */
package com.LantaVex.Ripple.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.LantaVex.Ripple.HomeActivity;
import com.LantaVex.Ripple.PushNotifications;
import com.LantaVex.Ripple.R;
import com.LantaVex.Ripple.RippleDetailActivity;
import com.LantaVex.Ripple.adapter.NotificationAdapter;
import com.LantaVex.Ripple.models.Notification;
import com.LantaVex.Ripple.service.RippleService;
import com.LantaVex.Ripple.task.PushTask;
import com.LantaVex.Ripple.util.RippleUtil;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;
import com.universalImagedownloader.ImageLoader;
import com.wdullaer.swipeactionadapter.SwipeActionAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class NotificationFragment extends Fragment implements NotificationAdapter.NotificationAdapterListener,
		PushTask.PushListener {
	private RelativeLayout message_relate;

	private ListView listview;
	private TextView no_ripple_txt;
	/**
	 * Static and public, so the list outlives any single fragment instance; GetData assigns a new
	 * list object here rather than filling the existing one.
	 */
	public static ArrayList<Notification> notificationList = new ArrayList<Notification>();
	private NotificationAdapter adapter;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	protected SwipeActionAdapter mAdapter;
	public static ParseGeoPoint geopoint;
	static ImageLoader imgLoader;
	private LocationManager locationManager;
	private LocationListener locationListener;
	View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept in a field because noRipple later looks up the empty-message container in this
		// view.
		view = inflater.inflate(R.layout.activity_notify, container, false);
		objectIDs(view);

		// Loads only when a Parse user exists; otherwise message_relate stays hidden as set in
		// objectIDs.
		if (ParseUser.getCurrentUser() != null) new GetData().execute();
		return view;
	}

	private void setListView() {
		// Called from onPostExecute after every non-empty load, so the adapter is rebuilt around
		// the list object GetData just stored.
		adapter = new NotificationAdapter(getActivity(), R.layout.notification_row, notificationList, imgLoader, this);
		listview.setAdapter(adapter);
	}

	@Override
	public void notifyDataChanged(int flag) {
		// The adapter is null until the first non-empty load; the empty catch absorbs that case so
		// the empty-list check below still runs.
		try {
			adapter.notifyDataChanged(notificationList);
		} catch (Exception e) {

		}
		if (notificationList.size() == 0) {
			noRipple(false);
		}
	}

	AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
				// The row is marked read and redrawn before the server is told through
				// RippleService, so the change shows at once.
				notificationList.get(position).isRead = true;
				adapter.notifyDataSetChanged();
				RippleService.completeNotification(notificationList.get(position).notificationId);
				
				// A notification with a ripple id opens the detail screen, with the position
				// passed as a string; one without a ripple id goes to
				// HomeActivity.learnPointUpdate instead.
				if(notificationList.get(position).rippleId!=null){
					Intent intent = new Intent(getActivity(), RippleDetailActivity.class);
					intent.putExtra(RippleDetailActivity.key_flag, RippleDetailActivity.Flag_NotificationActivity);
					intent.putExtra(RippleDetailActivity.key_postion, String.valueOf(position));
					intent.putExtra(RippleDetailActivity.key_comments_up, RippleDetailActivity.Flag_CommentsUpNotify);
					intent.putExtra(RippleDetailActivity.key_ripple_id, notificationList.get(position).rippleId);
					startActivity(intent);
				}
				else{
					((HomeActivity)getActivity()).learnPointUpdate();
				}
			
			
		}

	};

	SwipeRefreshLayout.OnRefreshListener swipeListener = new SwipeRefreshLayout.OnRefreshListener() {
		public void onRefresh() {
			// Clears and redraws first, so old rows disappear while the reload runs.
			notificationList.clear();
			notifyDataChanged(0);
			if (ParseUser.getCurrentUser() != null) {
				// When offline, the spinner is stopped and the empty message shown; when online,
				// the empty message is hidden until onPostExecute decides.
				if (RippleUtil.isInternetAvailable(getActivity())) {
					noRipple(true);
					new GetData().execute();
				} else {
					mSwipeRefreshLayout.setRefreshing(false);
					noRipple(false);
				}
			}
		}
	};

	private void objectIDs(View view) {
		mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.activity_feed_swipe_refresh_layout);
		mSwipeRefreshLayout.setColorScheme(R.color.yellow_color, R.color.yellow_color, R.color.yellow_color, R.color.yellow_color);
		mSwipeRefreshLayout.setOnRefreshListener(swipeListener);
		imgLoader = new ImageLoader(getActivity());
		listview = (ListView) view.findViewById(R.id.feed_list);
		message_relate = (RelativeLayout) view.findViewById(R.id.message_relate);
		// Hidden until a load or refresh finishes; noRipple makes it visible again.
		message_relate.setVisibility(View.GONE);
		no_ripple_txt = (TextView) view.findViewById(R.id.no_ripple_txt);
		no_ripple_txt.setTypeface(RippleUtil.ROBOTO_REGULAR);
		listview.setOnItemClickListener(listClickListener);
		no_ripple_txt.setText("You have no notifications");

	}

	/**
	 * The receivers are registered once for the fragment's life, and unregistered in onDestroy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActivity().registerReceiver(loginReceiver, loginIntentFilter);
		getActivity().registerReceiver(refreshReceiver, refreshFilter);
		getActivity().registerReceiver(pushReceiver, pushIntentFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(loginReceiver);
		getActivity().unregisterReceiver(refreshReceiver);
		getActivity().unregisterReceiver(pushReceiver);
	}

	/**
	 * onPreExecute clears the list on the UI thread and shows that at once, then doInBackground
	 * replaces the static field with a new list.
	 */
	public class GetData extends AsyncTask<Void, Void, Void> {

		@Override
        protected void onPreExecute() {
			notificationList.clear();
			if (adapter != null) adapter.notifyDataSetChanged();
	        super.onPreExecute();
        }
		@Override
		protected Void doInBackground(Void... params) {
			// Runs on the worker thread, so the blocking service call stays off the UI thread.
			notificationList = RippleService.getNotifications();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The spinner is stopped whether or not anything was loaded.
			mSwipeRefreshLayout.setRefreshing(false);
			message_relate.setVisibility(View.VISIBLE);
			if (notificationList.size() > 0) {
				try {
					noRipple(true);
					setListView();
				} catch (Exception e) {

				}

			} else {
				try {
					// The adapter may still be null here if no earlier load returned rows; the
					// catch covers that.
					adapter.notifyDataChanged(notificationList);
				} catch (Exception e) {

				}
				noRipple(false);

			}
			// Checked only after the list has loaded, and cleared before use so the push is
			// handled once; RippleUtil.PUSH_RIPPLE_ID may be null, which goToMyRippleFromPush
			// handles.
			if(PushNotifications.isPushOpenFromBackground){
				PushNotifications.isPushOpenFromBackground = false;
				goToMyRippleFromPush(RippleUtil.PUSH_RIPPLE_ID);
			}
			super.onPostExecute(result);
		}
	}

	public class LoginReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Reloads only for a non-anonymous user, so an anonymous session sent this broadcast
			// does not fetch notifications.
			if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
				new GetData().execute();
			}
		}
	}

	LoginReceiver loginReceiver = new LoginReceiver();
	IntentFilter loginIntentFilter = new IntentFilter("userlogin");

	public class RefreshReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			try {
				// The broadcast carries no data; it only redraws whatever notificationList holds,
				// and the catch covers a null adapter.
				adapter.notifyDataChanged(notificationList);
				if (notificationList.size() == 0) {
					noRipple(false);
				}
			} catch (Exception e) {

			}
		}
	}

	RefreshReceiver refreshReceiver = new RefreshReceiver();
	IntentFilter refreshFilter = new IntentFilter("feedRefresh");

	public class PushReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Relays the alert text as a "spread" broadcast under "message", unless the push
			// opened the app from the background, in which case onPostExecute routes it.
			if (!PushNotifications.isPushOpenFromBackground && PushNotifications.ALERT != null) {
				Intent i = new Intent("spread");
				i.putExtra("message", PushNotifications.ALERT);
				getActivity().sendBroadcast(i);
			}
		}
	}

	/**
	 * isShow true hides the empty-message view and false shows it; either way the surrounding
	 * message_relate becomes visible.
	 */
	private void noRipple(boolean isShow) {
		message_relate.setVisibility(View.VISIBLE);
		if (isShow == false) {
			((RelativeLayout) view.findViewById(R.id.no_ripple_txt_view)).setVisibility(View.VISIBLE);
		} else {
			((RelativeLayout) view.findViewById(R.id.no_ripple_txt_view)).setVisibility(View.GONE);
		}
	}

	PushReceiver pushReceiver = new PushReceiver();
	IntentFilter pushIntentFilter = new IntentFilter("pushreceiver");

	private void goToMyRippleFromPush(String rippleId) {
		if(rippleId != null ) {
			// From HONEYCOMB on, execute() runs tasks one at a time, so the thread pool lets
			// PushTask run alongside other AsyncTasks such as GetData.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
	            new PushTask(getActivity(), this, rippleId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	        }else{
	            new PushTask(getActivity(), this, rippleId).execute();
	        }	
		}else{
			// With no ripple id, a profile push updates learn points and clears its flag;
			// otherwise any pending alert clears PropagateRippleTableViewController.
			if (RippleUtil.goToProfileFromPush) {
					((HomeActivity) getActivity()).learnPointUpdate();
					RippleUtil.goToProfileFromPush = false;
			} else {
				if (PushNotifications.ALERT != null) {
					RippleUtil.PropagateRippleTableViewController = false;
				}
			}
		}
		
	}

	@Override
	public void onSuccess(HashMap<String, Object> rippleJsonObjects) {
		// The intent carries only the flag, so the fetched ripple reaches the detail screen
		// through this static field.
		RippleUtil.rippleJsonObjectsForPush = rippleJsonObjects;
		try{
			Intent intent = new Intent(getActivity(), RippleDetailActivity.class);
			intent.putExtra(RippleDetailActivity.key_flag, RippleDetailActivity.Flag_FeedActivity);
			startActivity(intent);
		}catch(Exception e ){
			
		}
		
	}
}
