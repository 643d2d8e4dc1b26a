/*
 * Shows one ripple (its text, photo, spread count, creator and comments) above a map of where it
 * travelled, inside a sliding panel: collapsing the panel reveals the map and expanding it covers
 * the map again. onCreate finds the ripple in the static list that the launching screen names
 * through the flag and position extras, or takes it from a pending push payload or loads it by id.
 * It then calls objectIDs to bind the views and loadData to fill the header and start LoadData,
 * which fetches the spread graph and comments on a worker thread, attaches the comment adapter and
 * requests the map. onMapReady draws a circle for each location and builds hidden path lines
 * breadth-first from first-wave mini ripples, which the path toggle shows or hides. Spreading,
 * dismissing, commenting and deleting write back into those same static lists and broadcast
 * refresh intents so other screens update, and a push receiver shows a short banner that can jump
 * to the pushed content.
 */
package com.LantaVex.Ripple;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.LantaVex.Ripple.adapter.CommentAdapter;
import com.LantaVex.Ripple.customwidget.SlidingUpPanelLayout;
import com.LantaVex.Ripple.fragments.FeedFragment;
import com.LantaVex.Ripple.fragments.RippleFragment;
import com.LantaVex.Ripple.fragments.TopRipplesFragment;
import com.LantaVex.Ripple.models.Comment;
import com.LantaVex.Ripple.models.MiniRipple;
import com.LantaVex.Ripple.models.Ripple;
import com.LantaVex.Ripple.service.RippleService;
import com.LantaVex.Ripple.task.AddCommentTask;
import com.LantaVex.Ripple.util.RippleDialog;
import com.LantaVex.Ripple.util.RippleUtil;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.parse.ParseAnalytics;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseUser;
import com.universalImagedownloader.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves as its own click listener for most header and screen buttons, and as the map callback, so
 * onMapReady runs only after LoadData has asked the map fragment for its map.
 */
public class RippleDetailActivity extends FragmentActivity implements
		View.OnClickListener, OnMapReadyCallback {

	/**
	 * Values for the key_flag extra: onCreate uses the flag to pick which shared list holds the
	 * ripple at position, and the spread, dismiss, comment and delete handlers use it to choose
	 * which list to update and which refresh broadcast to send.
	 */
	public static String Flag_FeedActivity = "flagfeedactivity";
	public static String Flag_RippleActivity = "flagrippleactivity";
	public static String Flag_TopRippleList = "flagtoprippleactivity";
	public static String Flag_NotificationActivity = "flagnotificationactivity";
	public static String Flag_OtherUserProfileActivity = "flagotheruserprofileactivity";
	public static String Flag_FollowingRippleList = "flagfollowingRippleList";
	public static String Flag_CommentsUP = "flagcommentsup";
	public static String Flag_CommentsUpNotify = "flagcommentsupnotify";
	public static String key_comments_up = "up";
	/**
	 * Extra key for the ripple's index; onCreate reads it with getString and Integer.parseInt, so
	 * callers must pass the index as a String, not an int extra.
	 */
	public static String key_postion = "position";
	/**
	 * Notification launches read the ripple id using this field as the key, so senders must put
	 * the id under this same field.
	 */
	public static String key_ripple_id = null;
	public static String key_flag = "flag";

	/**
	 * LoadData's worker replaces this whole list and then hands it to CommentAdapter;
	 * addCommentClicked appends to it so a new comment shows before the server call returns.
	 */
	private ArrayList<Comment> commentList = new ArrayList<Comment>();
	/**
	 * Spread graph nodes from getMiniRipplesGraph; onMapReady places a circle for each one and
	 * links parent to child by matching miniRippleId.
	 */
	private ArrayList<MiniRipple> miniRippleList = new ArrayList<MiniRipple>();
	private ListView list_comment;

	private CommentAdapter commentAdapter;
	private TextView created_at, ripple_message, creatorName, number_propagated,
			creatorCity, txt_commentNumber, txt_spread, spread;
	private ImageView rippled_image, path_toggle, reportDelete, commentImg;
	private EditText et_comment;
	private RelativeLayout rl_add_comment, rl_list;
	private LinearLayout dragview;
	/**
	 * Panel that holds the header and comments: EXPANDED covers the map and COLLAPSED reveals it.
	 * Every handler that changes the state also updates commentsDown to match.
	 */
	private SlidingUpPanelLayout mLayout;
	private GoogleMap googleMap;
	private Ripple mRipple;
	private View bottomPadding;

	ViewGroup header;
	/**
	 * Identifies the launching screen; onCreate rewrites it to Flag_NotificationActivity when the
	 * ripple came from a push payload.
	 */
	private String flag;
	/**
	 * Index into the list that the flag names; it stays 0 when the extra is absent.
	 */
	private int position;
	/**
	 * isMapLoad is set once the first over-deep zoom has been pulled back, so later user zooms
	 * past the cap are left alone; pathsShowing follows the path toggle.
	 */
	private boolean isMapLoad, commentsDown, pathsShowing;
	private RelativeLayout center_view, spreadCommentViewWrapper,
			rippled_img_view;

	private Button actedUponBtn;
	/**
	 * String taken from the push payload; the value "true" makes objectIDs hide the spread and
	 * dismiss buttons.
	 */
	private String takenActionOnRipple;
	private TextView actedUponTxt;
	private RelativeLayout suggestion_header;
	/**
	 * The current background load; onStop cancels it and onStart starts a new one if it was
	 * cancelled.
	 */
	private LoadData loadData;
	private TextView suggestion_title;
	/**
	 * Main-thread handler that posts runPush five seconds after the banner appears; the banner
	 * click handlers remove that pending post when the user closes the banner first.
	 */
	private Handler handlerTimer;

	private ImageView dismiss_firstrun_up;

	private ImageLoader imgLoader;

	/**
	 * Shared dialog helper, used here to show the full-size photo.
	 */
	RippleDialog dialog;

	// last touch position for swipe detection
	private float m_lastTouchX;
	private float m_lastTouchY;

	private Animation firstrun_slide_down;
	private Animation firstrun_slide_up;

	/**
	 * Every circle drawn in onMapReady, kept so that updateMarkerCircle can resize them all when
	 * the zoom changes.
	 */
	private ArrayList<Circle> circleList = new ArrayList<Circle>();
	/**
	 * Path polylines, all created hidden; toggleLines switches them together.
	 */
	private ArrayList<Polyline> lineList = new ArrayList<Polyline>();

	/**
	 * When an anonymous user focuses the comment box, they are sent to the login/signup screen
	 * with goToHome set to false instead of typing. The keyboard is hidden first so it does not
	 * stay open over the next screen.
	 */
	View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
				try {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
				} catch (Exception e) {
				}
				Intent intent = new Intent(RippleDetailActivity.this, LoginSignupActivity.class);
				intent.putExtra("goToHome", false);
				startActivity(intent);
			}
		}
	};

	/**
	 * A tap on the photo while the map shows (panel collapsed) only expands the panel. The
	 * full-size image opens only when the panel is already expanded or being dragged, and in any
	 * other state the tap does nothing.
	 */
	View.OnClickListener imageHandler = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rippled_image:
				if (!mLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)
						&& !mLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.DRAGGING)) {
					if (mLayout.getPanelState().equals(
							SlidingUpPanelLayout.PanelState.COLLAPSED)) {
						mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
						commentsDown = false;
					}
				} else {
					// The photo view is visible only when the ripple has an image file, so the URL
					// exists whenever this branch can be reached.
					dialog.showImageDialog(mRipple.imageFile.getUrl().trim(), imgLoader);
				}
				break;
			}
		}
	};

	/**
	 * Tapping the spread/comment count row has an effect only while the map shows: it expands the
	 * panel back over the map.
	 */
	View.OnClickListener spreadCommentViewHandler = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.spreadCommentViewWrapper:
				if (mLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.COLLAPSED)) {
					mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
					commentsDown = false;
				}
			}
		}
	};

	/**
	 * Shared by the list container, the header, the photo wrapper and the comment adapter, and
	 * attached to the photo itself once the panel has been collapsed; it turns short vertical
	 * drags into panel state changes.
	 */
	View.OnTouchListener touchlstnr = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			try {
				// Any touch while the keyboard is up closes the keyboard and keeps the panel
				// expanded.
				if (!isKeyboardVisible) {
					// Nothing to do
				} else {
					hideSoftKeyboard();
					mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
				}

				// A first visible child whose top is 0, together with first visible position 0,
				// means the list sits at its very top, so a downward drag there is not a list
				// scroll. With no children, getChildAt returns null, the catch absorbs the
				// exception, and gesture handling is skipped.
				View mView = list_comment.getChildAt(0);
				int top = mView.getTop();

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					m_lastTouchX = event.getX();
					m_lastTouchY = event.getY();
					break;
				case MotionEvent.ACTION_MOVE:
					// Collapsing needs a downward drag of more than 3 px with less than 7 px of
					// sideways drift, measured from ACTION_DOWN. For example, down at (100,50) and
					// move to (103,55) gives dy 5 > 3 and dx 3 < 7, so the panel collapses if the
					// list is at its top.
					if (!commentsDown && (event.getY() - m_lastTouchY) > 3
							&& (Math.abs(event.getX() - m_lastTouchX)) < 7
							&& mLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)
							&& top == 0 && list_comment.getFirstVisiblePosition() == 0) {
						mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
						commentsDown = true;
						// Resets the list to the first row below the header, so expanding again
						// shows the ripple from the start.
						list_comment.setSelectionAfterHeaderView();
					}
					// Expanding needs the reverse: an upward drag of more than 5 px with less than
					// 10 px of sideways drift, and only while the panel is collapsed.
					if (commentsDown && (event.getY() - m_lastTouchY) < -5
							&& (Math.abs(event.getX() - m_lastTouchX)) < 10
							&& mLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.COLLAPSED)) {
						mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
						commentsDown = false;
					}
					break;
				}
			} catch (Exception e) {
			}
			// Consumes the touch, except on the photo, whose own click still opens the full image
			// (or brings the comments back while the map shows).
			return view != rippled_image;
		}
	};

	/**
	 * Kept current by the layout listener in watchKeyboardVisibility and read by the touch and
	 * drag handlers.
	 */
	boolean isKeyboardVisible = false;

	/**
	 * Hides the push banner after its five seconds; cancel() stops any slide-up still running
	 * before it is started again.
	 */
	final Runnable runPush = new Runnable() {
		@Override
		public void run() {
			firstrun_slide_up.cancel();
			suggestion_header.startAnimation(firstrun_slide_up);
			suggestion_header.setVisibility(View.GONE);
		}
	};

	/**
	 * Listens for the "pushreceiver" action; registered in onCreate and unregistered in onDestroy.
	 */
	PushReceiver pushReceiver = new PushReceiver();
	IntentFilter pushIntentFilter = new IntentFilter("pushreceiver");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ripple_detail);

		FlurryAgent.logEvent("ViewCommentsAndMap");
		ParseAnalytics.trackEventInBackground("ViewCommentsAndMap");

		// pushPopupID must run before registerReceiver, because a broadcast that arrives
		// afterwards calls mTimer, which needs the banner views, animations and handler that
		// pushPopupID sets up.
		pushPopupID();
		registerReceiver(pushReceiver, pushIntentFilter);

		// The extras must exist and include key_flag; a missing bundle or flag throws below.
		Bundle bundle = getIntent().getExtras();
		if (bundle.containsKey(key_postion)) {
			position = Integer.parseInt(bundle.getString(key_postion));
		}

		flag = bundle.getString(key_flag);

		// Each branch reads the ripple from a static list owned by the launching screen, so
		// position must still point at the same item as when that screen started this activity.
		if (flag.equals(Flag_FeedActivity)) {
			if (RippleUtil.PUSH_RIPPLE_ID != null) {
				// Load ripple from push and takenActionOnRipple from push
				takenActionOnRipple = RippleUtil.rippleJsonObjectsForPush
						.get("takenActionOnRipple").toString();
				mRipple = RippleService
						.rippleJsonToRipple(RippleUtil.rippleJsonObjectsForPush);
				// Both statics are cleared so that a later feed launch does not reuse this push
				// payload.
				RippleUtil.rippleJsonObjectsForPush = null;
				RippleUtil.PUSH_RIPPLE_ID = null; // Reset after load
				// It stands in no feed list, so from here on it is handled as a ripple opened by id
				// from a notification.
				flag = Flag_NotificationActivity;
			} else {
				mRipple = FeedFragment.pendingRippleList.get(position);
			}
		} else if (flag.equals(Flag_RippleActivity)) {
			// RippleUtil.TYPE chooses between the user's own ripples and the ones they spread; the
			// comment handler repeats the same test when writing back, so both reads must see the
			// same TYPE.
			if (RippleUtil.TYPE.equalsIgnoreCase("MINE"))
				mRipple = RippleFragment.mineList.get(position);
			else
				mRipple = RippleFragment.spreadList.get(position);
		} else if (flag.equals(Flag_TopRippleList)) {
			mRipple = TopRipplesFragment.topRippleList.get(position);
		} else if (flag.equals(Flag_NotificationActivity)) {
			// getRipple returns the ripple directly, so onCreate waits for it before going on.
			mRipple = RippleService.getRipple(
					this.getIntent().getExtras().getString(key_ripple_id));
		} else if (flag.equals(Flag_OtherUserProfileActivity)) {
			mRipple = OtherUserProfile.rippleList.get(position);
		} else if (flag.equals(Flag_FollowingRippleList)) {
			mRipple = FeedFragment.followingRippleList.get(position);
		}

		// objectIDs must run after mRipple is set, because it sizes the photo from the ripple's
		// image dimensions. It must also run before the acted-state block below, which needs
		// header.
		objectIDs();

		// using acted state ripples
		if (mRipple.actedUponState == 0 && !flag.equals(Flag_RippleActivity)) {
			header.findViewById(R.id.rl_button).setVisibility(View.VISIBLE);
			header.findViewById(R.id.actedUponBtn).setVisibility(View.GONE);
		} else if (mRipple.actedUponState == 1) {
			hideSpreadDismissButton();

			header.findViewById(R.id.actedUponBtn).setVisibility(View.VISIBLE);
			actedUponBtn.setBackground(getResources().getDrawable(R.drawable.alreadyspread));
			actedUponTxt.setTextColor(Color.parseColor("#007bff"));
			actedUponTxt.setText("You already spread this ripple");
		} else if (mRipple.actedUponState == 2) {
			hideSpreadDismissButton();

			header.findViewById(R.id.actedUponBtn).setVisibility(View.VISIBLE);
			actedUponBtn.setBackground(getResources().getDrawable(R.drawable.alreadydismissed));
			actedUponTxt.setTextColor(Color.parseColor("#fe5b79"));
			actedUponTxt.setText("You already dismissed this ripple");
		} else {
			hideSpreadDismissButton();
			header.findViewById(R.id.actedUponBtn).setVisibility(View.GONE);
		}

		// Must run only once per activity, because it adds the header view to the list each time
		// it is called.
		loadData(mRipple);

		// show map tips
		SharedPreferences settings = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
		// Counts openings of this screen: the first opening (counter 0) shows the swipe-down tip,
		// the sixth (counter 5) shows the path-button tip, and the count stops growing once it
		// reaches 11.
		int mapOpenCounter = settings.getInt("mapOpenCounter", 0);

		if (mapOpenCounter <= 10) {
			if (mapOpenCounter == 0) {
				RippleDialog dialog = new RippleDialog(this);
				dialog.displayAlert("Bellow Tip", "Swipe down to see a map of where this post has travelled", false);
			}
			if (mapOpenCounter == 5) {
				RippleDialog dialog = new RippleDialog(this);
				dialog.displayAlert("Bellow Tip", "Tap the button on the top right to see how a post has spread through the world", false);
			}

			// commit() writes synchronously, so the new count is stored before onCreate returns.
			settings.edit().putInt("mapOpenCounter", ++mapOpenCounter).commit();
		}

	}

	/**
	 * Binds the views and listeners; called once from onCreate after mRipple is known.
	 */
	private void objectIDs() {

		dismiss_firstrun_up = (ImageView) findViewById(R.id.dismiss_firstrun_up);
		dismiss_firstrun_up.setOnClickListener(this);

		LayoutInflater inflater = getLayoutInflater();
		// list_comment is not yet assigned at this point, so the header is inflated with no
		// parent; loadData adds it to the list later.
		header = (ViewGroup) inflater.inflate(R.layout.ripple_detail, list_comment, false);

		mLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
		// The screen starts expanded, with the comments covering the map, and commentsDown is set
		// to match.
		mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
		commentsDown = false;

		imgLoader = new ImageLoader(this);
		dialog = new RippleDialog(this);

		et_comment = (EditText) findViewById(R.id.edit_comment);
		rl_add_comment = (RelativeLayout) findViewById(R.id.rl_add_comment);
		rl_list = (RelativeLayout) findViewById(R.id.rl_list);
		dragview = (LinearLayout) findViewById(R.id.dragView);

		// The comment box, list and drag handle stay hidden until LoadData's onPostExecute has
		// filled the list.
		rl_add_comment.setVisibility(View.GONE);
		rl_list.setVisibility(View.GONE);
		dragview.setVisibility(View.GONE);

		txt_spread = (TextView) findViewById(R.id.txt_header_spread);

		created_at = (TextView) header.findViewById(R.id.created_at);
		created_at.setTypeface(RippleUtil.ROBOTO_REGULAR);

		ripple_message = (TextView) header.findViewById(R.id.ripple_message);
		ripple_message.setTypeface(RippleUtil.ROBOTO_LIGHT_300);

		reportDelete = (ImageView) header.findViewById(R.id.reportDelete);

		number_propagated = (TextView) header.findViewById(R.id.numberPropagated);
		number_propagated.setTypeface(RippleUtil.ROBOTO_BOLD);

		spread = (TextView) header.findViewById(R.id.spread);

		txt_commentNumber = (TextView) header.findViewById(R.id.comment);

		commentImg = (ImageView) header.findViewById(R.id.comment_img);

		creatorName = (TextView) header.findViewById(R.id.creatorName);
		creatorName.setTypeface(RippleUtil.ROBOTO_REGULAR);
		creatorName.setOnClickListener(this);

		creatorCity = (TextView) header.findViewById(R.id.creatorCity);
		creatorCity.setTypeface(RippleUtil.ROBOTO_REGULAR);

		rippled_image = (ImageView) header.findViewById(R.id.rippled_image);
		rippled_image.setOnClickListener(imageHandler);

		path_toggle = (ImageView) findViewById(R.id.path_toggle);

		list_comment = (ListView) findViewById(R.id.comment_list);
		spreadCommentViewWrapper = (RelativeLayout) header.findViewById(R.id.spreadCommentViewWrapper);
		spreadCommentViewWrapper.setOnClickListener(spreadCommentViewHandler);

		actedUponBtn = (Button) header.findViewById(R.id.actedUponBtn);
		actedUponTxt = (TextView) header.findViewById(R.id.actedUponTxt);
		actedUponTxt.setVisibility(View.GONE);

		actedUponBtn.setOnClickListener(this);

		bottomPadding = header.findViewById(R.id.bottom_padding);

		// A push payload that reports the ripple as already acted on hides the spread and dismiss
		// buttons and clears the pending push id.
		try {
			if (takenActionOnRipple != null
					&& takenActionOnRipple.equalsIgnoreCase("true")) {
				hideSpreadDismissButton();
				RippleUtil.PUSH_RIPPLE_ID = null;
			}
		} catch (Exception e) {
		}

		((ImageView) header.findViewById(R.id.propagatebutton)).setOnClickListener(this);
		((ImageView) header.findViewById(R.id.dismiss_ripple_icon)).setOnClickListener(this);
		((ImageView) header.findViewById(R.id.image_share)).setOnClickListener(this);
		((ImageView) header.findViewById(R.id.reportDelete)).setOnClickListener(this);
		((ImageView) findViewById(R.id.back_btn)).setOnClickListener(this);
		((ImageView) findViewById(R.id.path_toggle)).setOnClickListener(this);
		((Button) findViewById(R.id.btn_post)).setOnClickListener(this);
		((FrameLayout) findViewById(R.id.mapView)).setOnClickListener(this);
		((LinearLayout) findViewById(R.id.dragView_parent)).setOnClickListener(this);
		((LinearLayout) findViewById(R.id.dragView)).setOnClickListener(this);

		center_view = (RelativeLayout) header.findViewById(R.id.center_view);
		rippled_img_view = (RelativeLayout) header.findViewById(R.id.rippled_image_view);

		// Height is twice the image's height/width ratio times the screen width in dp, used as
		// pixels and capped at 1000. Example: an 800x600 image on a 1080 px screen at density 3
		// gives dpWidth 360 and height 2*600/800*360 = 540 px. A zero width gives Infinity or NaN,
		// and both fail the < 1000 test, so the height becomes 1000.
		float height = 2.0F * mRipple.imageHeight / mRipple.imageWidth;
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
		height *= dpWidth;
		if (height < 1000)
			rippled_image.getLayoutParams().height = Math.round(height);
		else
			rippled_image.getLayoutParams().height = 1000;

		et_comment.setOnClickListener(this);
		et_comment.setOnFocusChangeListener(focusListener);

		watchKeyboardVisibility(); // To detect that softkeyboard is visible or not
		pathsShowing = false;
	}

	/**
	 * Hides both action icons; used whenever the ripple has already been acted on or cannot be
	 * acted on from here.
	 */
	private void hideSpreadDismissButton() {
		header.findViewById(R.id.dismiss_ripple_icon).setVisibility(View.GONE);
		header.findViewById(R.id.propagatebutton).setVisibility(View.GONE);
	}

	/**
	 * Fills the header from the ripple, wires the swipe listener and starts LoadData.
	 */
	private void loadData(Ripple ripple) {
		((RelativeLayout) findViewById(R.id.rl_list)).setOnTouchListener(touchlstnr);

		header.setOnTouchListener(touchlstnr);
		rippled_img_view.setOnTouchListener(touchlstnr);
		// The header is added before LoadData sets the adapter, as older ListView versions
		// require. isSelectable false keeps taps on the header from counting as list item clicks.
		list_comment.addHeaderView(header, null, false);

		Spannable spannable = new SpannableString(ripple.text);

		// The spans array is captured before the loop, so the spans added inside it are not
		// visited again. For each URL that Linkify found, the plain span is swapped for a
		// LinkSpan, which opens the link in-app, and a URLSpanNoUnderline over the same range
		// draws the link without an underline.
		Linkify.addLinks(spannable, Linkify.WEB_URLS);
		URLSpan[] spans = spannable.getSpans(0, spannable.length(),
				URLSpan.class);
		for (URLSpan urlSpan : spans) {
			LinkSpan linkSpan = new LinkSpan(urlSpan.getURL());
			int spanStart = spannable.getSpanStart(urlSpan);
			int spanEnd = spannable.getSpanEnd(urlSpan);
			spannable.setSpan(linkSpan, spanStart, spanEnd,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannable.removeSpan(urlSpan);

			URLSpan noUnderlineSpan = new URLSpanNoUnderline(urlSpan.getURL());
			spannable.setSpan(noUnderlineSpan, spanStart, spanEnd, 0);
		}
		// Without LinkMovementMethod the spans would be drawn but would not respond to taps.
		ripple_message.setMovementMethod(LinkMovementMethod.getInstance());

		creatorName.setText(ripple.creatorName);
		ripple_message.setText(spannable, TextView.BufferType.SPANNABLE);

		// show the delete icon for the user's own ripple
		if (ParseUser.getCurrentUser().getObjectId().equals(mRipple.creatorId)) {
			reportDelete.setImageResource(R.drawable.trash);
		}

		// numberPropagated 5 shows "5x" and "Spread 5 times"; exactly 1 uses the singular "time";
		// zero or negative values show 0.
		if (ripple.numberPropagated > 1) {
			number_propagated.setText(ripple.numberPropagated + "x");
			txt_spread.setText("Spread " + ripple.numberPropagated + " times");
		} else if (ripple.numberPropagated <= 0) {
			number_propagated.setText("0x");
			txt_spread.setText("Spread 0 times");
		} else {
			number_propagated.setText("1x");
			txt_spread.setText("Spread " + ripple.numberPropagated + " time");
		}
		try {
			// With an image, the header stacks photo, count row, message (19sp text on white with
			// 9dp margins) and bottom padding. Without one, the message comes first in a larger
			// boxed style, followed by the count row and the padding.
			if (ripple.imageFile != null) {
				rippled_image.setVisibility(View.VISIBLE);
				imgLoader.DisplayImage(ripple.imageFile.getUrl().trim(),
						R.drawable.stub_img, rippled_image);

				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) spreadCommentViewWrapper
						.getLayoutParams();
				params.addRule(RelativeLayout.BELOW, R.id.rippled_image_view);
				spreadCommentViewWrapper.setLayoutParams(params);

				RelativeLayout.LayoutParams messageParams = (RelativeLayout.LayoutParams) ripple_message
						.getLayoutParams();
				messageParams.addRule(RelativeLayout.BELOW,
						R.id.spreadCommentViewWrapper);
				// Converts 9dp to pixels for the current density, for example 27 px at density 3.
				int px = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 9, getResources()
								.getDisplayMetrics());
				messageParams.setMargins(px, px, px, 0);
				ripple_message.setPadding(0, 0, 0, 0);
				ripple_message.setLayoutParams(messageParams);

				ripple_message.setBackgroundColor(Color.parseColor("#ffffff"));
				ripple_message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);

				RelativeLayout.LayoutParams paramsPadding = (RelativeLayout.LayoutParams) bottomPadding
						.getLayoutParams();
				paramsPadding.addRule(RelativeLayout.BELOW, R.id.ripple_message);
				bottomPadding.setLayoutParams(paramsPadding);

			} else {
				rippled_image.setVisibility(View.GONE);

				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) spreadCommentViewWrapper
						.getLayoutParams();
				params.addRule(RelativeLayout.BELOW, R.id.ripple_message);
				spreadCommentViewWrapper.setLayoutParams(params);

				RelativeLayout.LayoutParams messageParams = (RelativeLayout.LayoutParams) ripple_message
						.getLayoutParams();
				messageParams.addRule(RelativeLayout.BELOW, R.id.rippled_image_view);
				// These margins and paddings are raw pixels, unlike the 9dp used in the image
				// layout.
				messageParams.setMargins(0, 10, 0, 0);
				ripple_message.setPadding(10, 10, 10, 20);
				ripple_message.setLayoutParams(messageParams);
				ripple_message.setBackgroundResource(R.drawable.textview_background);
				ripple_message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);

				RelativeLayout.LayoutParams paramsPadding = (RelativeLayout.LayoutParams) bottomPadding
						.getLayoutParams();
				paramsPadding.addRule(RelativeLayout.BELOW,
						R.id.spreadCommentViewWrapper);
				bottomPadding.setLayoutParams(paramsPadding);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Both null and the literal string "null" count as no city. In that case the date takes
		// the city slot and the separate date line is hidden.
		if (ripple.city != null && !ripple.city.equalsIgnoreCase("null")) {
			creatorCity.setText(ripple.city);
			created_at.setVisibility(View.VISIBLE);
			created_at.setText(RippleUtil.dateTransform(ripple.createdAt));
		} else {
			creatorCity.setText(RippleUtil.dateTransform(ripple.createdAt));
			created_at.setVisibility(View.GONE);
		}

		// A new task is created every time, because an AsyncTask can be executed only once.
		loadData = new LoadData();
		loadData.execute();
	}

	/**
	 * Fetches the graph and the comments on a worker thread, then on the main thread builds the
	 * adapter, requests the map and reveals the comment area.
	 */
	class LoadData extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			// Cleared on the main thread before the worker swaps in new lists.
			miniRippleList.clear();
			commentList.clear();

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Both fields get new list objects rather than being refilled, so anything that still
			// holds the old lists (an earlier adapter, for example) keeps seeing the old contents.
			miniRippleList = RippleService.getMiniRipplesGraph(mRipple);
			// get Ripple comments
			commentList = RippleService.getRippleComments(mRipple);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				// The adapter receives touchlstnr along with the comments.
				commentAdapter = new CommentAdapter(
						RippleDetailActivity.this, R.layout.row_comment,
						commentList, touchlstnr);
				list_comment.setAdapter(commentAdapter);
				// Set number of comments
				txt_commentNumber.setText(String.valueOf(commentList.size()));

				// The map is requested only now, once miniRippleList has loaded, because
				// onMapReady draws from that list.
				SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
						.findFragmentById(R.id.map);
				mapFragment.getMapAsync(RippleDetailActivity.this);

				rl_add_comment.setVisibility(View.VISIBLE);
				rl_list.setVisibility(View.VISIBLE);
				dragview.setVisibility(View.VISIBLE);
			} catch (Exception e) {
			}

			super.onPostExecute(result);
		}

	}

	/**
	 * One dispatcher for the activity's own click listeners, keyed by view id.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.back_btn:
			onBackPressed();
			break;

		// Flips pathsShowing, swaps the icon and applies the new visibility to every stored line.
		case R.id.path_toggle:
			if (pathsShowing) {
				pathsShowing = false;
				path_toggle.setImageResource(R.drawable.no_path);
				toggleLines();
			} else {
				pathsShowing = true;
				path_toggle.setImageResource(R.drawable.path);
				toggleLines();
			}
			break;

		// Tapping the drag handle collapses the panel to show the map and also attaches touchlstnr
		// to the photo, so an upward swipe on it can bring the comments back. With the keyboard
		// up, the tap only closes the keyboard.
		case R.id.dragView:
			if (!isKeyboardVisible) {
				mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
				commentsDown = true;
				rippled_image.setOnTouchListener(touchlstnr);
			} else {
				hideSoftKeyboard();
				mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
			}
			break;

		// Behaves the same as a tap on the handle itself.
		case R.id.dragView_parent:
			if (!isKeyboardVisible) {
				mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
				commentsDown = true;
				rippled_image.setOnTouchListener(touchlstnr);
			} else {
				hideSoftKeyboard();
				mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
			}
			break;

		case R.id.edit_comment:
			if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
				try {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
				} catch (Exception e) {
				}
				Intent intent = new Intent(RippleDetailActivity.this, LoginSignupActivity.class);
				intent.putExtra("goToHome", false);
				startActivity(intent);
			}
			break;

		// The count is read after addCommentClicked has appended the local comment, so it includes
		// that comment; blank input leaves the count unchanged.
		case R.id.btn_post:
			addCommentClicked();
			// Set number of comments
			txt_commentNumber.setText(String.valueOf(commentList.size()));

			mRipple.numberComments = commentList.size();

			// The updated ripple is written back at position in the launching list so that list's
			// row shows the new comment count. The feed and top lists also broadcast a redraw, and
			// the size checks skip the write when that list has been emptied in the meantime.
			if (flag.equals(Flag_FeedActivity)) {
				if (FeedFragment.pendingRippleList.size() > 0) {
					FeedFragment.pendingRippleList.set(position, mRipple);

					Intent i = new Intent("feedCommentRefresh");
					sendBroadcast(i);
				}
			} else if (flag.equals(Flag_RippleActivity)) {
				if (RippleUtil.TYPE.equalsIgnoreCase("MINE"))
					RippleFragment.mineList.set(position, mRipple);
				else
					RippleFragment.spreadList.set(position, mRipple);
			} else if (flag.equals(Flag_TopRippleList)) {
				if (TopRipplesFragment.topRippleList.size() > 0) {
					TopRipplesFragment.topRippleList.set(position, mRipple);
					Intent i = new Intent("exploreCommentRefresh");
					sendBroadcast(i);
				}
			} else if (flag.equals(Flag_OtherUserProfileActivity)) {
				if (OtherUserProfile.rippleList.size() > 0) {
					OtherUserProfile.rippleList.set(position, mRipple);
				}
			}
			break;

		// Opens the creator's profile unless the map is showing; in that case the tap only expands
		// the panel.
		case R.id.creatorName:
			try {
				SlidingUpPanelLayout.PanelState curstate = mLayout
						.getPanelState();
				if (!curstate.equals(SlidingUpPanelLayout.PanelState.COLLAPSED)) {
					String userId = mRipple.creatorId;
					Intent intentUser = new Intent(RippleDetailActivity.this,
							OtherUserProfile.class);
					intentUser.putExtra("userId", userId);
					startActivity(intentUser);
				} else {
					mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
					commentsDown = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		// Ripples with a miniRippleId are spread through propagateRipple; the rest go through the
		// swipeable variant.
		case R.id.propagatebutton:
			if (mRipple.miniRippleId != null) {
				RippleService.propagateRipple(mRipple);
			} else {
				RippleService.propagateSwipeableRipple(mRipple);
			}
			Map<String, String> dimensions;
			dimensions = new HashMap<String, String>();
			dimensions.put("feed", "map_view");
			FlurryAgent.logEvent("Ripple_Spread", dimensions);
			ParseAnalytics.trackEventInBackground("RipplePropagated", dimensions);

			// Hands the ripple to the spread list and broadcasts so that list refreshes.
			RippleFragment.newSpreadRipple = mRipple;
			Intent intent = new Intent("spreadRefresh");
			sendBroadcast(intent);

			// Each launcher updates its own list: the feed and following lists drop the item at
			// position, while the top and profile lists mark it as spread (1) and ask the home
			// feed, through rippleToRemove, to drop it.
			if (flag.equals(Flag_FeedActivity)) {
				FeedFragment.pendingRippleList.remove(position);
				Intent i = new Intent("feedRefresh");
				sendBroadcast(i);
			}
			if (flag.equals(Flag_TopRippleList)) {
				TopRipplesFragment.topRippleList.get(position).actedUponState = 1;
				FeedFragment.rippleToRemove = mRipple;
				Intent j = new Intent("removeRipplesFromHomeFeed");
				sendBroadcast(j);
			}
			if (flag.equals(Flag_OtherUserProfileActivity)) {
				OtherUserProfile.rippleList.get(position).actedUponState = 1;

				Intent k = new Intent("updateOtherUserList");
				sendBroadcast(k);

				FeedFragment.rippleToRemove = mRipple;
				Intent j = new Intent("removeRipplesFromHomeFeed");
				sendBroadcast(j);
			}
			if (flag.equals(Flag_FollowingRippleList)) {
				FeedFragment.followingRippleList.remove(position);
				Intent i = new Intent("feedRefresh");
				sendBroadcast(i);
			}

			// ///////////**************Propagation Points Logic*************/////////////////
			sendBroadcast(new Intent("incrementPoints"));

			sendBroadcast(new Intent("addPoints"));
			// ///////////**************Propagation Points Logic*************/////////////////
			onBackPressed();
			break;

		// Works like the spread case but calls the dismiss service, marks state 2 and logs a
		// dismiss event.
		case R.id.dismiss_ripple_icon:
			if (mRipple.miniRippleId != null) {
				RippleService.dismissRipple(mRipple);
			} else {
				RippleService.dismissSwipeableRipple(mRipple);
			}
			// dimensions was declared in the propagate case; a switch shares one scope, so this
			// case reuses the variable and gives it a new map.
			dimensions = new HashMap<String, String>();
			dimensions.put("feed", "map_view");
			FlurryAgent.logEvent("Ripple_Dismissed", dimensions);
			ParseAnalytics.trackEventInBackground("RippleDismissed", dimensions);

			if (flag.equals(Flag_FeedActivity)) {
				FeedFragment.pendingRippleList.remove(position);
				Intent i = new Intent("feedRefresh");
				sendBroadcast(i);
			}
			if (flag.equals(Flag_TopRippleList)) {
				TopRipplesFragment.topRippleList.get(position).actedUponState = 2;
				FeedFragment.rippleToRemove = mRipple;
				Intent j = new Intent("removeRipplesFromHomeFeed");
				sendBroadcast(j);
			}
			if (flag.equals(Flag_OtherUserProfileActivity)) {
				OtherUserProfile.rippleList.get(position).actedUponState = 2;

				Intent k = new Intent("updateOtherUserList");
				sendBroadcast(k);

				FeedFragment.rippleToRemove = mRipple;
				Intent j = new Intent("removeRipplesFromHomeFeed");
				sendBroadcast(j);
			}

			if (flag.equals(Flag_FollowingRippleList)) {
				FeedFragment.followingRippleList.remove(position);
				Intent i = new Intent("feedRefresh");
				sendBroadcast(i);
			}

			// ///////////**************Dismiss Points Logic*************/////////////////
			sendBroadcast(new Intent("incrementPoints"));

			sendBroadcast(new Intent("addPoints"));
			// ///////////**************Dismiss Points Logic*************/////////////////

			onBackPressed();
			break;

		// A translate with zero distance serves only as a 2-second timer. While it runs, the badge
		// and counts are hidden and the acted-upon text takes their place; when it ends,
		// everything is restored.
		case R.id.actedUponBtn:
			TranslateAnimation showAnim = new TranslateAnimation(0, 0, 0, 0);
			showAnim.setDuration(2000);
			showAnim.setFillAfter(true);

			showAnim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					actedUponTxt.setVisibility(View.VISIBLE);
					actedUponBtn.setAlpha(0);
					spread.setAlpha(0);
					number_propagated.setAlpha(0);
					txt_commentNumber.setAlpha(0);
					commentImg.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					actedUponBtn.setAlpha(1);
					spread.setAlpha(1);
					number_propagated.setAlpha(1);
					txt_commentNumber.setAlpha(1);
					commentImg.setVisibility(View.VISIBLE);
					actedUponTxt.setVisibility(View.GONE);
				}
			});
			actedUponBtn.startAnimation(showAnim);
			break;

		// Tapping the banner hides it, cancels the pending auto-hide and jumps to the pushed
		// content.
		case R.id.suggestion_header:
			try {
				suggestion_header.startAnimation(firstrun_slide_up);
				suggestion_header.setVisibility(View.GONE);
				handlerTimer.removeCallbacks(runPush);
				pushAction();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		// The banner's close button hides it without navigating anywhere.
		case R.id.dismiss_firstrun_up:
			try {
				suggestion_header.startAnimation(firstrun_slide_up);
				suggestion_header.setVisibility(View.GONE);
				handlerTimer.removeCallbacks(runPush);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case R.id.center_view:
			SlidingUpPanelLayout.PanelState curstate = mLayout.getPanelState();
			if (!curstate.equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
				mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
				commentsDown = false;
			}
			break;
		// The options depend on ownership: the creator sees delete and anyone else sees report,
		// with Cancel always last.
		case R.id.reportDelete:
			ArrayList<String> arrayList = new ArrayList<String>();

			if (ParseUser.getCurrentUser().getObjectId().equals(mRipple.creatorId)) {
				arrayList.add("Delete this ripple");
			} else {
				arrayList.add("Report Content");
			}
			arrayList.add("Cancel");
			final CharSequence[] items = arrayList
					.toArray(new CharSequence[arrayList.size()]);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Options:");
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// Items are matched by their label text, so the labels above and these checks
					// must change together. The server delete and the mineList removal happen only
					// when the screen was opened from Flag_RippleActivity; from other screens the
					// choice just closes the screen.
					if (items[item].equals("Delete this ripple")) {
						if (flag.equals(Flag_RippleActivity)) {
							RippleService.deleteRipple(mRipple);
							RippleFragment.mineList.remove(position);

							Intent i = new Intent("mineRefresh");
							sendBroadcast(i);
						}
						onBackPressed();
					} else if (items[item].equals("Report Content")) {
						showReportDialog();
					} else {
						dialog.dismiss();
					}
				}
			});
			builder.show();
			break;

		// Shares the creator name, the text and a web link carrying the ripple id. When the photo
		// has loaded, it is also written as a JPEG to a fixed file on external storage and
		// attached.
		case R.id.image_share:
			String text = "Shared on Ripple by " + mRipple.creatorName
					+ "- " + mRipple.text
					+ " \n\nhttp://www.sharelink.example/ripple.html?id="
					+ mRipple.rippleId;

			Intent share = new Intent(Intent.ACTION_SEND);

			try {
				// If the drawable is null or not a BitmapDrawable, this throws, and the outer
				// catch falls back to a text-only share.
				Bitmap icon = ((BitmapDrawable) rippled_image.getDrawable())
						.getBitmap();

				if ((mRipple.imageFile != null) && icon != null) {
					share.setType("image/jpeg");
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					// Quality 100 keeps the JPEG at full quality; the same file is overwritten on
					// every share.
					icon.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
					File f = new File(
							Environment.getExternalStorageDirectory()
									+ "/Ripple/Image/temp_file.jpg");
					try {
						f.getParentFile().mkdirs();
						f.createNewFile();
						FileOutputStream fo = new FileOutputStream(f);
						fo.write(bytes.toByteArray());
						fo.flush();
						fo.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					share.putExtra(
							Intent.EXTRA_STREAM,
							Uri.parse("file:///sdcard/Ripple/Image/temp_file.jpg"));
				} else {
					share.setType("text/plain");
				}
			} catch (Exception e) {
				share.setType("text/plain");
				e.printStackTrace();
			}

			share.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(Intent.createChooser(share, "Share via"));

			break;
		default:
			break;
		}
	}

	/** To hide soft keyboard **/
	public void hideSoftKeyboard() {
		// With nothing focused there is no window token to pass, so nothing is done.
		if (getCurrentFocus() != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
					.getWindowToken(), 0);
		}
	}

	/**
	 * Asks for confirmation: only the Report button calls flagRipple, while Cancel or tapping
	 * outside just closes the dialog.
	 */
	private void showReportDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Report this ripple?");
		builder.setMessage("If reported, this ripple will be reviewed and removed if found inappropriate. Users who repeatedly post reported content will be blocked.");
		builder.setCancelable(true);
		builder.setPositiveButton("Report",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						RippleService.flagRipple(mRipple.rippleId);
					}
				});

		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.show();
	}

	/**
	 * Closes the keyboard and keeps the panel expanded. For non-blank text it posts the comment in
	 * the background and appends a local copy so the comment shows at once.
	 */
	private void addCommentClicked() {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(et_comment.getWindowToken(), 0);

			mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
		} catch (Exception e) {
		}

		String txt_comment = et_comment.getText().toString().trim();

		// The text is trimmed first, so input made only of whitespace posts nothing.
		if (!txt_comment.equals("")) {
			et_comment.setText("");
			// From API 11 the task runs on the thread pool, so it does not wait behind other
			// AsyncTasks, such as LoadData, on the serial executor.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new AddCommentTask(this, txt_comment, mRipple)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {

				new AddCommentTask(this, txt_comment, mRipple).execute();
			}

			// The local copy is stamped with the device's current time.
			Calendar cal = Calendar.getInstance();

			Comment comment = new Comment();
			try {
				comment.creatorUsername = ParseUser.getCurrentUser().getUsername();
				comment.city = "null";
			} catch (Exception e) {
				comment.creatorUsername = "";
			}
			comment.commentText = txt_comment;
			comment.createdAt = cal.getTime();

			commentList.add(comment);
			// Until LoadData completes, the adapter is null and the exception is ignored; the list
			// that LoadData installs then replaces this one.
			try {
				commentAdapter.notifyDataSetChanged();
			} catch (Exception e) {
			}
		}

	}

	@Override
	protected void onStop() {
		try {
			// Cancelling on stop keeps onPostExecute from touching views once the screen is no
			// longer shown (onStart loads again); before loadData has been created the exception
			// is swallowed.
			loadData.cancel(true);
		} catch (Exception e) {
		}
		super.onStop();
	}

	@Override
	public void onMapReady(GoogleMap map) {
		// Stored in a field; the drawing below works through the map parameter.
		googleMap = map;

		if (map != null) {
			// Tapping the map while the panel is expanded collapses it, the same way the drag
			// handle does.
			map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

				@Override
				public void onMapClick(LatLng point) {
					SlidingUpPanelLayout.PanelState curstate = mLayout
							.getPanelState();
					if (curstate == SlidingUpPanelLayout.PanelState.EXPANDED) {
						mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
						rippled_image.setOnTouchListener(touchlstnr);
						commentsDown = true;
					}
				}

			});

			// Clear old circles and lines
			circleList.clear();
			lineList.clear();

			// Collect locations for the camera bounds
			ArrayList<LatLng> locList = new ArrayList<LatLng>();

			// Generate graph
			// Walk the list from the end, draw first wave lines, add them to frontier
			ArrayList<MiniRipple> frontier = new ArrayList<MiniRipple>();
			// Walks miniRippleList backwards. Every node gets a circle and a bounds point, and
			// first-wave nodes also get depth 1, a place in the frontier and a hidden line from
			// the ripple's origin.
			for (int i = miniRippleList.size() - 1; i >= 0; i--) {
				MiniRipple miniRipple = miniRippleList.get(i);
				if (miniRipple.isFirstWave) {
					// First wave, add to frontier
					frontier.add(miniRipple);
					miniRipple.depth = 1;

					PolylineOptions lineOptions = new PolylineOptions()
							.add(new LatLng(mRipple.latitude, mRipple.longitude))
							.add(new LatLng(miniRipple.latitude,
									miniRipple.longitude))
							.color(0xFFA31EFC)
							.width(3);

					Polyline line = map.addPolyline(lineOptions);
					lineList.add(line);
					line.setVisible(false);
				}
				locList.add(new LatLng(miniRipple.latitude, miniRipple.longitude));
				// Circles start at a 100 m radius; updateMarkerCircle rescales them on every
				// camera change.
				circleList.add(drawMarkerWithCircle(100, new LatLng(miniRipple.latitude,
						miniRipple.longitude), map, 0x90007BFF,
						0x90007BFF, 0));
			}

			// Add mRipple location
			if (mRipple.latitude != 0 && mRipple.longitude != 0) {
				circleList.add(drawMarkerWithCircle(100, new LatLng(mRipple.latitude,
						mRipple.longitude), map, 0x97A31EFC,
						0xFFA31EFC, 0));

				locList.add(new LatLng(mRipple.latitude, mRipple.longitude));
			}

			// build() needs at least one included point; with no mini ripples and no origin
			// location there is nothing to show or draw.
			if (locList.isEmpty())
				return;
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			for (LatLng marker : locList) {
				builder.include(marker);
			}
			LatLngBounds bounds = builder.build();

			int padding = 25; // offset from edges of the map in pixels
			final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);

			// Cap the initial zoom and rescale circles on camera changes
			map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

				@Override
				public void onCameraChange(CameraPosition position) {
					// Zoom out a bit
					float maxZoom = 17.0F;
					// Only the first camera change past zoom 17 is pulled back. For example,
					// bounds around a single point zoom in very far and are animated back out to
					// 17, after which isMapLoad stops further corrections.
					if (isMapLoad == false) {
						if (position.zoom > maxZoom) {
							isMapLoad = true;
							map.animateCamera(CameraUpdateFactory.zoomTo(maxZoom));
						}
					}
					updateMarkerCircle(position.zoom, map);
				}
			});

			// moveCamera jumps straight to the bounds, and animateCamera then applies the same
			// update again.
			map.moveCamera(cu);
			map.animateCamera(cu);

			// Begin Searching
			// Check all branches, add children to frontier and draw their
			// lines, continue
			while (frontier.size() > 0) {
				// Breadth-first search: take the head of the frontier, find each child id in
				// miniRippleList by linear search, give the child depth+1, queue it and draw a
				// hidden line from parent to child, then remove the head. A node listed as a child
				// of two parents is queued and drawn once for each parent.
				MiniRipple currentMR = frontier.get(0);
				for (int i = 0; i < currentMR.children.size(); i++) {
					// Find corresponding MiniRipple
					String nextId = currentMR.children.get(i);
					for (int j = 0; j < miniRippleList.size(); j++) {
						MiniRipple nextMR = miniRippleList.get(j);
						if (nextId.equals(nextMR.miniRippleId)) {
							// Add to frontier and draw line
							frontier.add(nextMR);
							nextMR.depth = currentMR.depth + 1;

							PolylineOptions lineOptions = new PolylineOptions()
									.add(new LatLng(currentMR.latitude,
											currentMR.longitude))
									.add(new LatLng(nextMR.latitude,
											nextMR.longitude))
									.color(0xFF2B84DB)
									.width(2);

							Polyline line = map.addPolyline(lineOptions);
							lineList.add(line);
							line.setVisible(false);
						}
					}
				}
				// Now remove searched MiniRipple
				frontier.remove(currentMR);
			}

		}
	}

	/**
	 * Applies pathsShowing to every stored line; before the map is ready the list is empty and
	 * nothing changes.
	 */
	private void toggleLines() {
		if (pathsShowing) {
			for (Polyline line : lineList) {
				line.setVisible(true);
			}
		} else {
			for (Polyline line : lineList) {
				line.setVisible(false);
			}
		}
	}

	/**
	 * Above zoom 16 every circle stays at 100 m; otherwise the radius is (20 - zoom)^4.2,
	 * truncated. For example, zoom 10 gives 10^4.2, about 15848 m, and zoom 16 gives 4^4.2, about
	 * 337 m, so the size jumps down to 100 once the zoom passes 16.
	 */
	private void updateMarkerCircle(float zoom, GoogleMap map) {
		int radius;
		if (zoom > 16)
			radius = 100;
		else
			radius = (int) (Math.pow(20 - zoom, 4.2));
		for (int i = 0; i < circleList.size(); i++) {
			Circle circle = circleList.get(i);
			circle.setRadius(radius);
		}
	}

	private void drawLineRippleToMiniRipple(Ripple ripple, MiniRipple miniRipple) {

	}

	/**
	 * Adds a circle to the map and returns it so the caller can keep it for resizing. The
	 * parameters map directly onto CircleOptions, with the radius in metres and shadeColor used as
	 * the fill.
	 */
	private Circle drawMarkerWithCircle(int radius, LatLng position, GoogleMap mGoogleMap,
			int strokeColor, int shadeColor, int strokeWidth) {
		CircleOptions circleOptions = new CircleOptions().center(position)
				.radius(radius).fillColor(shadeColor).strokeColor(strokeColor)
				.strokeWidth(strokeWidth);

		return mGoogleMap.addCircle(circleOptions);
	}

	// detect keyboard visibility
	private void watchKeyboardVisibility() {

		// The keyboard counts as open when the root view is more than a third taller than
		// rl_parent. For example, root 1920 px and parent 1100 px give a difference of 820 > 640,
		// so it counts as visible.
		final RelativeLayout view = (RelativeLayout) findViewById(R.id.rl_parent);

		view.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {

						int heightDiff = view.getRootView().getHeight()
								- view.getHeight();
						if (heightDiff > view.getRootView().getHeight() / 3) {
							isKeyboardVisible = true;
						} else {
							isKeyboardVisible = false;
						}
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports to ParseApplication that this screen is in the foreground; onPause makes the
		// matching activityPaused call.
		ParseApplication.activityResumed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		ParseApplication.activityPaused();
	}

	// /**** Timer For Push Popup ***/
	private void mTimer() {

		// Shows the pending alert text in the banner and nulls PushNotifications.ALERT so the same
		// alert is not shown twice. It then slides the banner in and schedules runPush to hide it
		// after 5 seconds.
		suggestion_title.setText(PushNotifications.ALERT);
		PushNotifications.ALERT = null;

		suggestion_header.startAnimation(firstrun_slide_down);
		suggestion_header.setVisibility(View.VISIBLE);

		handlerTimer.postDelayed(runPush, 5000);

	}

	// /**** Open links in the message in-app **/
	private class LinkSpan extends URLSpan {
		private LinkSpan(String url) {
			super(url);
		}

		@Override
		public void onClick(View view) {
			// Instead of the default browser intent, opens the URL in ArticelLinkDetail, passing
			// it as both the title and the link.
			String url = this.getURL();
			try {
				Intent intent = new Intent(RippleDetailActivity.this, ArticelLinkDetail.class);
				intent.putExtra("title", url);
				intent.putExtra("articelLink", url);
				startActivity(intent);

			} catch (Exception e) {
			}

		}

	}

	// /***** Remove underlines on links ***/
	private static class URLSpanNoUnderline extends URLSpan {
		public URLSpanNoUnderline(String url) {
			super(url);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			// Keeps the default link colour from super and turns off only the underline.
			super.updateDrawState(ds);
			ds.setUnderlineText(false);
		}
	}

	private void pushPopupID() {

		// Loads the banner animations, binds the hidden banner and creates the handler on the main
		// thread; all of this must be ready before any broadcast reaches PushReceiver.
		firstrun_slide_down = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.firstrun_slide_down);
		firstrun_slide_up = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.firstrun_slide_up);

		suggestion_header = (RelativeLayout) findViewById(R.id.suggestion_header);
		suggestion_header.setVisibility(View.GONE);
		suggestion_header.setOnClickListener(this);

		suggestion_title = (TextView) findViewById(R.id.suggestion_title);

		handlerTimer = new Handler();

	}

	public class PushReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Shows the banner only when isPushOpenFromBackground is false and alert text is
			// waiting.
			if (!PushNotifications.isPushOpenFromBackground) {
				if (PushNotifications.ALERT != null) {
					mTimer();
				}
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// A load that onStop cancelled starts again.
		if (loadData != null && loadData.isCancelled()) {
			// On the first start, the task created in onCreate is already running and not
			// cancelled, so this does nothing.
			loadData = new LoadData();
			loadData.execute();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(pushReceiver);
	}

	public void pushAction() {
		try {
			// Cannot bounce to right ripple if PUSH ID NULL
			if (RippleUtil.PUSH_RIPPLE_ID == null) {
				if (RippleUtil.goToProfileFromPush == true) {
					Intent intent = new Intent(RippleDetailActivity.this, HomeActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("RippleDetail", "true");
					startActivity(intent);
				} else if (RippleUtil.PropagateRippleTableViewController == true) {
					RippleUtil.PropagateRippleTableViewController = false;
					Intent intent = new Intent(RippleDetailActivity.this, HomeActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		try {
			// No position extra is needed here: with PUSH_RIPPLE_ID set, the feed branch in the
			// new screen's onCreate loads the pushed ripple from RippleUtil.
			Intent intent = new Intent(RippleDetailActivity.this, RippleDetailActivity.class);
			intent.putExtra(RippleDetailActivity.key_flag,
					RippleDetailActivity.Flag_FeedActivity);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} catch (Exception e) {
		}

	}
	
}
