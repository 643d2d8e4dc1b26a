/*
 * Shows a user's profile header above a paged list of their ripples. One tab holds ripples they
 * started ("MINE") and one holds ripples they spread ("SPREAD"), each in either of two sort
 * orders. RippledAsyncTask fetches a page from an offset and returns it to onSucess, which appends
 * it to the static list of the active tab; the adapter's listener calls onLoadNext to fetch the
 * next page from that list's size. The active tab and sort live in the static RippleUtil.TYPE and
 * RippleUtil.SORT_METHOD, which fetch results and receivers read instead of local state. Profile
 * fields come from a Parse user query, and edits and a cropped profile photo are saved to the
 * current Parse user.
 */
package com.LantaVex.Ripple.fragments;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.LantaVex.Ripple.HomeActivity;
import com.LantaVex.Ripple.LevelsViewActivity;
import com.LantaVex.Ripple.LoginSignupActivity;
import com.LantaVex.Ripple.MoreInfoActivity;
import com.LantaVex.Ripple.R;
import com.LantaVex.Ripple.RippleDetailActivity;
import com.LantaVex.Ripple.UserListActivity;
import com.LantaVex.Ripple.adapter.RippledAdapater;
import com.LantaVex.Ripple.adapter.SocialMediaAdapter;
import com.LantaVex.Ripple.models.Ripple;
import com.LantaVex.Ripple.models.RippleLevel;
import com.LantaVex.Ripple.service.RippleService;
import com.LantaVex.Ripple.task.ResizeImapeTask;
import com.LantaVex.Ripple.task.RippledAsyncTask;
import com.LantaVex.Ripple.util.AsyncTaskListener;
import com.LantaVex.Ripple.util.PushAnimation;
import com.LantaVex.Ripple.util.RippleDialog;
import com.LantaVex.Ripple.util.RipplePref;
import com.LantaVex.Ripple.util.RippleUtil;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.universalImagedownloader.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as the click listener for the header controls, as the listener for RippledAsyncTask results
 * and as the adapter's listener for page requests. Broadcast receivers registered for the
 * fragment's life reload or redraw the list when other screens create, spread or comment on
 * ripples.
 */
public class RippleFragment extends Fragment implements View.OnClickListener, AsyncTaskListener,
        RippledAdapater.RippledAdapaterListener {
    /**
     * Built anew on each profile load; the social account dialog calls notifyDataSetChanged on it
     * after saving a handle so the rows redraw.
     */
    SocialMediaAdapter smAdapter;
    View view;

    /**
     * Profile layout inflated once and added as the list's non-selectable header, so it scrolls
     * with the ripples and takes list position 0.
     */
    ViewGroup header;
    /**
     * Static, so the loaded pages outlive this instance and are shared by every instance;
     * onCreateView clears both, and the one adapter is switched between them with
     * notifyDataChanged.
     */
    public static ArrayList<Ripple> mineList = new ArrayList<>();
    public static ArrayList<Ripple> spreadList = new ArrayList<>();
    private ListView socialMediaList;
    private RipplePref pref;
    private ImageLoader imgLoader;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ImageView profile_image;
    private TextView txt_user_name, txt_points_to_go, txt_following, txt_followers, txt_reach, txt_reachlabel,
            txt_followerLabel, txt_followingLabel, sort_by_txt;

    private TextView no_ripple_txt, mine_txt, spread_txt;
    /**
     * Tab buttons; their text colour marks the active tab, blue for selected and grey for the
     * other.
     */
    private RelativeLayout mine_view, spread_view;

    private RelativeLayout top_header_view;

    /**
     * Sort choice panel, hidden at start and expanded or collapsed with PushAnimation from the top
     * header.
     */
    private RelativeLayout sort_by_anim_view;

    private TextView mostrecent, mostspread;

    private RelativeLayout mostrecent_event, mostspread_event;
    private ImageButton setting_gear;

    private static ListView rippled_list;

    /**
     * True while the sort panel is open; the list's touch listener then consumes move events so
     * the list cannot scroll under the panel.
     */
    private boolean isSwipeList;
    /**
     * Paging flags, one per tab. onSucess sets a flag false when a page comes back short or empty,
     * and the flag is set true again whenever its list is cleared for a fresh fetch; onLoadNext
     * only fetches while the flag is true.
     */
    boolean hasMoreMineList = true;
    boolean hasMoreSpreadList = true;
    RippledAdapater adapter;

    private PushAnimation pushAnim;
    /**
     * Level thresholds read by setPointText; refilled from RippleService at the start of each
     * profile load.
     */
    ArrayList<RippleLevel> levelList = new ArrayList<RippleLevel>();

    private Animation animationFadeIn, animationFadeOut;
    private RippleDialog dialog;
    private TextView aboutMe;
    private TextView interests,interestLabel;


    /**
     * Fixed account types in display order; the social account click listener maps a row position
     * back to its type through this list.
     */
    ArrayList<String> socialMediaAccountArray = new ArrayList<>();

    /**
     * True only when the host is HomeActivity; passed to SocialMediaAdapter for each profile load.
     */
    private boolean isCurrentUser = false;
    private HashMap<String, String> socialMediaIconToName = new HashMap<>();

    /**
     * Whose profile loadProfileData fetches on create and on swipe refresh; only set when the host
     * is HomeActivity.
     */
    private String userId;
    /**
     * Shows progress from the current level's minimum score to the next one; it is disabled, so
     * the user cannot drag it.
     */
    private SeekBar pointSeek;

    // Camera ==================
    private File imageFile;
    /**
     * File URI given to the camera as its output target, so the captured picture is read back from
     * pathToOurFile rather than from the result intent.
     */
    private Uri uriImage;
    /**
     * Request codes that let onActivityResult tell a gallery pick from a camera capture.
     */
    private static final int RESULT_LOAD_IMAGE = 2000;
    private static final int REQUEST_IMAGE_CAPTURED = 1000;
    /**
     * bitmapOfRipple holds the decoded, rotated and center-cropped square; ThumbImage is its 100
     * by 100 version that is shown and uploaded.
     */
    private Bitmap ThumbImage, bitmapOfRipple;
    private String picturePath;
    private String sdCardPath = Environment.getExternalStorageDirectory()
            + "/Ripple/Image/";
    private String pathToOurFile = sdCardPath + "ripple.jpg";

    /**
     * Kept in a field so the upload callback can attach this same file to the user once its save
     * has finished.
     */
    private ParseFile finalImageFile;

    // =======================

    LoginReceiver loginReceiver = new LoginReceiver();
    /**
     * Each receiver is paired with the action string it listens for; broadcasts of these actions
     * make this fragment reload or redraw.
     */
    IntentFilter loginIntentFilter = new IntentFilter("userlogin");

    RippleDataReceiver rippleDataReceiver = new RippleDataReceiver();
    IntentFilter rippleIntentFilter = new IntentFilter("rippleCreate");

    RefreshReceiver refreshReceiver = new RefreshReceiver();
    IntentFilter refreshFilter = new IntentFilter("mineRefresh");

    SpreadRefreshReceiver spreadRefreshReceiver = new SpreadRefreshReceiver();
    IntentFilter spreadRefreshFilter = new IntentFilter("spreadRefresh");

    IncrementPointsReceiver incrementPointsReceiver = new IncrementPointsReceiver();
    IntentFilter incrementPointsFilter = new IntentFilter("addPoints");

    CommentRefreshReceiver commentRefreshReceiver = new CommentRefreshReceiver();
    IntentFilter commentRefreshFilter = new IntentFilter("commentRefresh");

    ProgressReceiver progressReceiver = new ProgressReceiver();
    IntentFilter progressIntentFilter = new IntentFilter("pointProgress");

    PointsRefreshReceiver pointsRefreshReceiver = new PointsRefreshReceiver();
    IntentFilter pointsRefreshFilter = new IntentFilter("pointsRefreshProfile");
    /**
     * Read and cleared by SpreadRefreshReceiver, which puts it at the top of spreadList.
     */
    public static Ripple newSpreadRipple;

    /**
     * Inflates the layout and resets both static lists and paging flags so a new view starts
     * empty. It then wires the views, and when online starts the first page fetch at offset 0 and
     * the profile load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity_ripple, container, false);
        mineList.clear();
        spreadList.clear();
        hasMoreMineList = true;
        hasMoreSpreadList = true;
        objectId(view);
        socialMediaAccountArray.clear();
        socialMediaAccountArray.add("Instagram");
        socialMediaAccountArray.add("Twitter");
        socialMediaAccountArray.add("Website");

        // Exact class comparison: a subclass of HomeActivity would not match, which would leave
        // userId null and isCurrentUser false.
        if (getActivity().getClass() == HomeActivity.class) {
            HomeActivity homeActivity = (HomeActivity) getActivity();
            userId = homeActivity.getProfileUserId();
            top_header_view.setVisibility(View.VISIBLE);
            isCurrentUser = true;
        }

        if (RippleUtil.isInternetAvailable(getActivity())) {
            // Hiding the empty message before the fetch keeps it from showing while the first page
            // loads; onSucess then decides whether to show it.
            noRipple(true);
            new RippledAsyncTask(this, 0, RippleUtil.SORT_METHOD, null).execute();

        } else {
            noRipple(false);
        }

        if (RippleUtil.isInternetAvailable(getActivity())) {
            // Skipped offline, so the header keeps its layout defaults until a swipe refresh or a
            // broadcast reloads it.
            loadProfileData(userId);
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered once for the fragment's life, and unregistered in onDestroy.
        getActivity().registerReceiver(loginReceiver, loginIntentFilter);
        getActivity().registerReceiver(rippleDataReceiver, rippleIntentFilter);
        getActivity().registerReceiver(refreshReceiver, refreshFilter);
        getActivity().registerReceiver(spreadRefreshReceiver, spreadRefreshFilter);
        getActivity().registerReceiver(incrementPointsReceiver, incrementPointsFilter);
        getActivity().registerReceiver(commentRefreshReceiver, commentRefreshFilter);
        getActivity().registerReceiver(progressReceiver, progressIntentFilter);
        getActivity().registerReceiver(pointsRefreshReceiver, pointsRefreshFilter);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Unregisters all eight receivers registered in onCreate. Each must be unregistered exactly
     * once, since unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(loginReceiver);
        getActivity().unregisterReceiver(rippleDataReceiver);
        getActivity().unregisterReceiver(refreshReceiver);
        getActivity().unregisterReceiver(spreadRefreshReceiver);
        getActivity().unregisterReceiver(commentRefreshReceiver);
        getActivity().unregisterReceiver(progressReceiver);
        getActivity().unregisterReceiver(pointsRefreshReceiver);
        getActivity().unregisterReceiver(incrementPointsReceiver);

    }

    /**
     * Finds and wires every view. Header views are looked up through header, not the fragment
     * root, because they live in the separately inflated profile layout. Must run before any fetch
     * or broadcast is handled, since onSucess, noRipple and the receivers use the adapter, list
     * and text views set here.
     */
    private void objectId(View view) {
        pref = new RipplePref();
        animationFadeIn = AnimationUtils
                .loadAnimation(getActivity(), R.anim.black_opcacity_fade_in);
        animationFadeOut = AnimationUtils.loadAnimation(getActivity(),
                R.anim.black_opacity_fade_out);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view
                .findViewById(R.id.activity_rippled_swipe_refresh_layout);
        mSwipeRefreshLayout.setColorScheme(R.color.yellow_color, R.color.yellow_color, R.color.yellow_color, R.color.yellow_color);

        mSwipeRefreshLayout.setOnRefreshListener(swipeListener);

        LayoutInflater inflater = (LayoutInflater) view.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        no_ripple_txt = (TextView) view.findViewById(R.id.no_ripple_txt);

        // The dimming overlay behind the sort panel starts hidden; its visibility also serves as
        // the "panel open" test in the list item click listener.
        view.findViewById(R.id.background_view_dialog).setVisibility(View.GONE);

        rippled_list = (ListView) view.findViewById(R.id.rippled_list);


        rippled_list.setFocusable(false);
        rippled_list.setFocusableInTouchMode(false);
        // The list is passed only so layout params are created; attach is false because
        // addHeaderView adds it below.
        header = (ViewGroup) inflater.inflate(R.layout.activity_profile, rippled_list, false);

        txt_user_name = (TextView) header.findViewById(R.id.txt_user_name);
        txt_points_to_go = (TextView) header.findViewById(R.id.txt_points_to_go);
        setting_gear = (ImageButton) header.findViewById(R.id.setting_gear);
        ((ImageButton) header.findViewById(R.id.follow_friends)).setVisibility(View.GONE);
        txt_following = (TextView) header.findViewById(R.id.txt_following);
        txt_followers = (TextView) header.findViewById(R.id.txt_followers);
        txt_followingLabel = (TextView) header.findViewById(R.id.followingLabel);
        txt_reach = (TextView) header.findViewById(R.id.txt_reach);
        txt_reachlabel = (TextView) header.findViewById(R.id.reachlabel);
        txt_followerLabel = (TextView) header.findViewById(R.id.followerLabel);
        profile_image = (ImageView) header
                .findViewById(R.id.profile_img);
        aboutMe = (TextView) header.findViewById(R.id.about_me);
        interestLabel = (TextView) header.findViewById(R.id.interestslabel);
        interests = (TextView) header.findViewById(R.id.interests);


        txt_followerLabel.setOnClickListener(this);
        txt_reachlabel.setOnClickListener(this);
        txt_reach.setOnClickListener(this);
        txt_following.setOnClickListener(this);
        txt_followingLabel.setOnClickListener(this);
        txt_followers.setOnClickListener(this);
        profile_image.setOnClickListener(this);
        aboutMe.setOnClickListener(this);
        interests.setOnClickListener(this);
        socialMediaList = (ListView) header.findViewById(R.id.social_media_list);
        socialMediaList.setFocusable(false);

        mine_view = (RelativeLayout) header.findViewById(R.id.mine_view);
        mine_view.setOnClickListener(this);

        spread_view = (RelativeLayout) header.findViewById(R.id.spread_view);
        spread_view.setOnClickListener(this);
        mine_txt = (TextView) header.findViewById(R.id.mine_txt);

        spread_txt = (TextView) header.findViewById(R.id.spread_txt);
        sort_by_txt = (TextView) header.findViewById(R.id.sort_by_txt_value);
        // Starts with the mine tab and the most recent sort highlighted.
        mine_txt.setTextColor(getResources().getColor(R.color.blue_bg));

        spread_txt.setTypeface(RippleUtil.ROBOTO_REGULAR);
        mine_txt.setTypeface(RippleUtil.ROBOTO_REGULAR);
        sort_by_txt.setTypeface(RippleUtil.ROBOTO_REGULAR);

        sort_by_anim_view = (RelativeLayout) header.findViewById(R.id.sort_by_anim_view);
        sort_by_anim_view.setVisibility(View.GONE);

        top_header_view = (RelativeLayout) header.findViewById(R.id.top_header_view);
        top_header_view.setOnClickListener(this);

        mostrecent = (TextView) header.findViewById(R.id.mostrecent);
        mostspread = (TextView) header.findViewById(R.id.mostspread);
        mostrecent.setTextColor(getResources().getColor(R.color.blue_bg));

        mostrecent_event = (RelativeLayout) header.findViewById(R.id.mostrecent_event);
        mostspread_event = (RelativeLayout) header.findViewById(R.id.mostspread_event);
        mostrecent_event.setOnClickListener(this);
        mostspread_event.setOnClickListener(this);
        imgLoader = new ImageLoader(getActivity());

        if (header != null) {
            // Added before setAdapter. The null data and false selectable flag keep the header out
            // of item clicks, and it shifts every ripple's list position up by one.
            rippled_list.addHeaderView(header, null, false);
        }
        // The adapter starts on mineList; tab switches change its backing list with
        // notifyDataChanged instead of building a new adapter.
        adapter = new RippledAdapater(getActivity(), R.layout.rippled_list_view_row, mineList, imgLoader, this);
        rippled_list.setAdapter(adapter);
        view.findViewById(R.id.background_view_dialog).setOnClickListener(this);

        // Returning true consumes the event. With the sort panel open only ACTION_MOVE is
        // consumed, so taps still reach the list (and close the panel through the item listener)
        // but scrolling is blocked; with it closed the listener returns false and the list handles
        // touches normally.
        rippled_list.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isSwipeList) {
                    return event.getAction() == MotionEvent.ACTION_MOVE;
                } else {
                    return isSwipeList;
                }
            }
        });
        rippled_list.setOnItemClickListener(listClickListener);

        dialog = new RippleDialog(getActivity());

        // Seek Bar
        pointSeek = (SeekBar) header.findViewById(R.id.seekBar);
        pointSeek.setEnabled(false);
        txt_points_to_go.setOnClickListener(this);
        txt_user_name.setOnClickListener(this);
        setting_gear.setOnClickListener(this);
        // Fades from full to half opacity over one second.
        anim = new AlphaAnimation(1.0f, 0.5f);
        anim.setDuration(1000);

        // Only builds the path object; no file exists until the camera writes one there.
        try {
            imageFile = new File(pathToOurFile);
        } catch (Exception e) {
            Log.d("",
                    "Exception Occured at the time capturing Image from Camera",
                    e);
        }
        uriImage = Uri.fromFile(imageFile);

    }

    /**
     * Fetches the _User record by id in the background and fills the header in the callback.
     * levelList is refreshed first because setPointText reads it inside that callback. The swipe
     * spinner is stopped right after the query starts, not when it returns.
     */
    private void loadProfileData(String userId) {
        levelList = RippleService.getRippleLevels();
        final ParseQuery<ParseObject> query = ParseQuery.getQuery(
                "_User");
        query.getInBackground(userId, new GetCallback<ParseObject>() {

            @Override
            public void done(final ParseObject object, ParseException e) {
                try {
                    if (object != null) {
                        // Both reach and score are unboxed directly, so the record must carry
                        // both; if either is missing the exception lands in the catch below and
                        // the rest of the header is not updated.
                        int reach = (Integer) object.get("reach");
                        // Publishes the score globally; firstCreatedRipple adds to this value and
                        // saves it back.
                        RippleUtil.USER_SCORE = (int) object.get("score");
                        int currentPoint = (int) object.get("score");
                        setPointText(currentPoint,reach);
                        // isLinked is true for an anonymous user, so this branch handles a
                        // signed-up user and shows their name, while the else branch shows a login
                        // prompt.
                        if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) { // registered user

                            ParseQuery.clearAllCachedResults();
                            // Posted on a Handler for the calling thread, so the name is set one
                            // second later rather than at once.
                            new Handler().postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            System.out.println("## Sign Up user name is "+object.get("username").toString());
                                            txt_user_name.setText(object.get("username").toString());
                                        }
                                    },1000);
                        } else {
                            // onClick opens the login screen by matching this prompt's text, so
                            // the two strings must change together.
                            txt_user_name.setText(Html.fromHtml(" <font color='#E5A927'> login or sign up </font>"));
                        }

                        // Followers shows the stored followingNumber field, while following is
                        // counted from the size of the following array; each falls back to 0 when
                        // absent.
                        if (object.get("followingNumber") != null) {
                            txt_followers.setText(object
                                    .get("followingNumber").toString());
                        } else {
                            txt_followers.setText("0");
                        }
                        ArrayList<String> stringList = (ArrayList<String>) object.get("following");
                        if (stringList != null) {
                            txt_following.setText(Integer.toString(stringList.size()));
                        } else {
                            txt_following.setText("0");
                        }
                        if (object.get("reach") != null) {
                            txt_reach.setText(
                                    object.get("reach").toString());
                        } else {
                            txt_reach.setText("0");
                        }

                        if (object.get("profileImg") != null) {
                            final ParseFile imageFile = (ParseFile) object.get("profileImg");
                            // Image bytes are downloaded and decoded in a second callback; on an
                            // error the current image is left unchanged.
                            imageFile.getDataInBackground(new GetDataCallback() {
                                @Override
                                public void done(byte[] bytes, ParseException e) {
                                    if (null == e) {
                                        Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                        profile_image.setImageBitmap(bmp);
                                    }
                                }
                            });
                        }

                        txt_followers.setTextColor(getResources()
                                .getColor(R.color.blue_bg));
                        txt_following.setTextColor(getResources()
                                .getColor(R.color.blue_bg));
                        txt_reach.setTextColor(getResources().getColor(
                                R.color.blue_bg));
                        txt_reachlabel.setTextColor(getResources().getColor(
                                R.color.blue_bg));
                        txt_followerLabel.setTextColor(getResources().getColor(
                                R.color.blue_bg));
                        txt_followingLabel.setTextColor(getResources().getColor(
                                R.color.blue_bg));

                        // A missing or empty field shows grey placeholder text inviting the user
                        // to fill it in; tapping it opens the matching edit dialog in onClick.
                        if (object.get("aboutMe") != null && !(object.get("aboutMe").equals(""))) {
                            aboutMe.setText(object.get("aboutMe").toString());
                            aboutMe.setTextColor(getResources().getColor(
                                    R.color.black));
                        } else {
                            aboutMe.setText("Add a description about yourself");
                            aboutMe.setTextColor(Color.parseColor("#666666"));
                        }
                        if (object.get("interests") != null && !(object.get("interests").equals(""))) {
                                interests.setText(object.get("interests").toString());
                            interests.setTextColor(getResources().getColor(
                                    R.color.black));

                                } else {
                                    interests.setText("Add your interests");
                            interests.setTextColor(Color.parseColor("#666666"));
                        }

                        // social Media here --------------------
                        ViewGroup.LayoutParams params = socialMediaList.getLayoutParams();
                        params.height = 380;
                        socialMediaList.setLayoutParams(params);

                        // Rebuilt on every profile load over the same fixed account list.
                        smAdapter = new SocialMediaAdapter(getActivity(), R.layout.row_social_media, socialMediaAccountArray, isCurrentUser, null);
                        socialMediaList.setAdapter(smAdapter);
                        socialMediaList.setOnItemClickListener(socialMediaClickListener);
                        // Refreshes the local copy of the record in the background; the header has
                        // already been filled from the version returned by the query.
                        object.fetchInBackground();
                    }
                } catch (Exception e1) {
                }
            }
        });

        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Finds the first level whose minScore is above the score and measures progress from the level
     * before it. With levels (minScore 0, reach 5), (10, 10), (25, 20) and score 14 the loop stops
     * at j = 2, so the text reads 11 points to have 20 reach and the bar gets max 25 - 10 = 15 and
     * progress 14 - 10 = 4. levelList must rise in minScore and the score must be at least the
     * first level's minScore, because a match at j reads level j - 1.
     */
    private void setPointText(int currentPoint, int reach) {
        // Defaults kept when no level has a higher minScore, as with an empty levelList: the text
        // then shows 5 minus the score and the bar runs from 0 to 5.
        int snapPoint = 10;
        int pointsToGo = 5;
        int lastsnapPoint = 5;
        int lastPointToGo = 0;
        for (int j = 0; j < levelList.size(); j++) {
            if (currentPoint < levelList.get(j).minScore) {
                snapPoint = levelList.get(j).reach;
                pointsToGo = levelList.get(j).minScore;
                lastsnapPoint = levelList.get(j - 1).reach;
                lastPointToGo = levelList.get(j - 1).minScore;
                break;
            }
        }
        int toGo = pointsToGo - currentPoint;
        txt_points_to_go.setText(Html.fromHtml("<font color='#007bff'>" + toGo + " points to have <i> " + snapPoint + " reach</i></font>"));
        int max = pointsToGo - lastPointToGo;
        int progress = currentPoint - lastPointToGo;
        pointSeek.setMax(max);
        pointSeek.setProgress(progress);
    }

    /**
     * Opens an edit dialog for the tapped account type, prefilled from the current user's
     * accessibleProfiles map, and saves a non-empty entry through RippleService.
     */
    AdapterView.OnItemClickListener socialMediaClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            final EditText input = new EditText(getActivity());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            input.setLayoutParams(lp);

            alertDialog.setView(input);

            final String accountType = socialMediaAccountArray.get(position);
            // The website type starts with a URL scheme when no map or no stored value exists; any
            // type with a stored non-empty value is prefilled with it instead; otherwise the box
            // starts empty.
            if (accountType.equalsIgnoreCase("website") && (ParseUser.getCurrentUser().getMap("accessibleProfiles") == null || ParseUser.getCurrentUser().getMap("accessibleProfiles").get(accountType).equals(""))) {
                    input.setText("http://", TextView.BufferType.EDITABLE);
                } else if (ParseUser.getCurrentUser().getMap("accessibleProfiles") != null && !(ParseUser.getCurrentUser().getMap("accessibleProfiles").get(accountType).equals(""))) {
                    input.setText((String) ParseUser.getCurrentUser().getMap("accessibleProfiles").get(accountType), TextView.BufferType.EDITABLE);
            }


            alertDialog.setTitle(socialMediaAccountArray.get(position));
            alertDialog.setMessage("Enter your " + socialMediaAccountArray.get(position) + " handle");

            alertDialog.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String handle = input.getText().toString();
                            // Empty input is ignored, so the stored handle stays as it was.
                            if (handle != null && !handle.equals("")) {
                                RippleService.saveSocialMediaAccounts(accountType, handle);
                                smAdapter.notifyDataSetChanged();
                            }
                        }
                    });
            alertDialog.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

            alertDialog.show();
        }
    };

    /**
     * One handler for every header control, dispatched on view id. The tab and sort cases set the
     * shared RippleUtil.TYPE or SORT_METHOD before clearing a list and fetching from offset 0,
     * because onSucess routes the returned page by TYPE.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.setting_gear:
                Intent intent = new Intent(getActivity(),MoreInfoActivity.class);
                startActivity(intent);
                break;


            case R.id.txt_user_name:
                if(txt_user_name.getText().toString().contains("login or sign up")){
                    Intent loginIntent = new Intent(getActivity(),LoginSignupActivity.class);
                    loginIntent.putExtra("goToHome",false);
                    startActivity(loginIntent);
                }
                break;

            case R.id.profile_img:
                // view here is the fragment's root view field, not the clicked view v.
                takePhotoDialog(view.getContext());
                break;
            // The count and its label both open the followed users list with the search box
            // hidden.
            case R.id.txt_following:
                Intent following = new Intent(getActivity(), UserListActivity.class);
                following.putExtra(UserListActivity.key_show_search, UserListActivity.Flag_hideSearch);
                startActivity(following);

                break;
            case R.id.txt_followers:
                // Followers has no list screen; tapping it only shows an informational dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setTitle("Coming Soon!");
                builder.setMessage("We're working on letting you see a list of your followers. Stay tuned!");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
                break;

            case R.id.followingLabel:
                Intent followingLabel = new Intent(getActivity(), UserListActivity.class);
                followingLabel.putExtra(UserListActivity.key_show_search, UserListActivity.Flag_hideSearch);
                startActivity(followingLabel);

                break;
            case  R.id.txt_points_to_go:
                Intent pointsIntent= new Intent(getActivity(),LevelsViewActivity.class);
                startActivity(pointsIntent);
                break;

            // Edits aboutMe on the current user. The new text is shown at once and the save is
            // queued with saveEventually, which sends it when a connection is available.
            case R.id.about_me:
                AlertDialog.Builder aboutMeDialog = new AlertDialog.Builder(getActivity());
                aboutMeDialog.setTitle("Edit about me");
                final EditText input = new EditText(getActivity());
                if ((ParseUser.getCurrentUser().get("aboutMe")) != null) {
                    input.setText(ParseUser.getCurrentUser().get("aboutMe").toString());
                }
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                input.setLayoutParams(lp);

                aboutMeDialog.setView(input);

                aboutMeDialog.setPositiveButton("Save",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String inputText = input.getText().toString();
                                // An empty entry only restores the placeholder; the stored value
                                // is kept.
                                if (!(inputText.equals("")) && inputText != null) {
                                    ParseUser.getCurrentUser().put("aboutMe", inputText);
                                    ParseUser.getCurrentUser().saveEventually();
                                    aboutMe.setText(inputText);
                                    aboutMe.setTextColor(getResources().getColor(
                                            R.color.black));
                                } else {
                                    aboutMe.setText("Add a description about yourself");
                                    aboutMe.setTextColor(Color.parseColor("#666666"));
                                }
                            }
                        });
                aboutMeDialog.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        aboutMeDialog.show();
                break;

            case R.id.interests:
                AlertDialog.Builder interestsDialog = new AlertDialog.Builder(getActivity());
                interestsDialog.setTitle("Edit interests");
                final EditText inputs = new EditText(getActivity());
                if ((ParseUser.getCurrentUser().get("interests")) != null) {
                    inputs.setText(ParseUser.getCurrentUser().get("interests").toString());

                }
                LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                inputs.setLayoutParams(lps);

                interestsDialog.setView(inputs);

                interestsDialog.setPositiveButton("Save",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String inputText = inputs.getText().toString();
                                // Unlike the about me dialog, an empty entry here is also saved in
                                // the else branch, clearing the stored interests.
                                if (!(inputText.equals("")) && inputText != null) {
                                    ParseUser.getCurrentUser().put("interests", inputText);
                                    ParseUser.getCurrentUser().saveEventually();
                                    interests.setText(inputText);
                                    interests.setTextColor(getResources().getColor(
                                            R.color.black));
                                } else {
                                    interests.setText("Add your interests");
                                    ParseUser.getCurrentUser().put("interests", inputText);
                                    ParseUser.getCurrentUser().saveEventually();
                                    interests.setTextColor(Color.parseColor("#666666"));
                                }
                            }
                        });
                interestsDialog.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                interestsDialog.show();

                break;

            // Toggles the sort panel. Opening shows the dimming overlay, sets isSwipeList to block
            // list scrolling and expands the panel; closing goes through viewDismiss.
            case R.id.top_header_view:

                if (sort_by_anim_view.getVisibility() == View.GONE) {
                    view.findViewById(R.id.background_view_dialog).setVisibility(View.VISIBLE);

                    isSwipeList = true;
                    pushAnim = new PushAnimation(sort_by_anim_view);
                    pushAnim.expand();
                    view.findViewById(R.id.background_view_dialog).startAnimation(
                            animationFadeIn);

                } else {

                    viewDismiss();

                }

                break;

            case R.id.mine_view:

                // A tab switch clears only the newly selected list and leaves the other list as it
                // was.
                RippleUtil.TYPE = "MINE";

                mine_txt.setTextColor(getResources().getColor(R.color.blue_bg));
                spread_txt.setTextColor(Color.parseColor("#999999"));
                mineList.clear();
                // The adapter is moved onto the cleared list before fetching, so the old tab's
                // rows disappear at once.
                adapter.notifyDataChanged(mineList);

                if (RippleUtil.isInternetAvailable(getActivity())) {
                    noRipple(true);
                    new RippledAsyncTask(this, 0, RippleUtil.SORT_METHOD, null).execute();

                } else {

                    noRipple(false);

                }

                break;

            case R.id.spread_view:

                RippleUtil.TYPE = "SPREAD";

                mine_txt.setTextColor(Color.parseColor("#999999"));
                spread_txt.setTextColor(getResources().getColor(R.color.blue_bg));
                spreadList.clear();
                adapter.notifyDataChanged(spreadList);

                if (RippleUtil.isInternetAvailable(getActivity())) {
                    noRipple(true);
                    new RippledAsyncTask(this, 0, RippleUtil.SORT_METHOD, null).execute();

                } else {

                    noRipple(false);

                }

                break;

            // Choosing a sort resets the active tab's list and paging flag and refetches from
            // offset 0 with the new SORT_METHOD. It then closes the panel the same way viewDismiss
            // does and updates the labels.
            case R.id.mostrecent_event:
                RippleUtil.SORT_METHOD = 0;


                if (RippleUtil.TYPE.equalsIgnoreCase("MINE")) {
                    mineList.clear();
                    adapter.notifyDataChanged(mineList);
                    hasMoreMineList = true;

                } else {

                    spreadList.clear();
                    adapter.notifyDataChanged(spreadList);
                    hasMoreSpreadList = true;
                }

                if (RippleUtil.isInternetAvailable(getActivity())) {
                    noRipple(true);
                    new RippledAsyncTask(this, 0, RippleUtil.SORT_METHOD, null)
                            .execute();

                } else {

                    noRipple(false);

                }

                isSwipeList = false;
                pushAnim = new PushAnimation(sort_by_anim_view);
                pushAnim.collapse();
                view.findViewById(R.id.background_view_dialog).startAnimation(animationFadeOut);
                view.findViewById(R.id.background_view_dialog).setVisibility(View.GONE);

                sort_by_txt.setText("most recent");


                mostrecent.setTextColor(getResources().getColor(R.color.blue_bg));
                mostspread.setTextColor(Color.parseColor("#999999"));

                break;

            case R.id.mostspread_event:

                // Same steps as most recent, with sort method 1.
                RippleUtil.SORT_METHOD = 1;

                if (RippleUtil.TYPE.equalsIgnoreCase("MINE")) {

                    mineList.clear();
                    adapter.notifyDataChanged(mineList);
                    hasMoreMineList = true;

                } else {

                    spreadList.clear();
                    adapter.notifyDataChanged(spreadList);
                    hasMoreSpreadList = true;
                }

                if (RippleUtil.isInternetAvailable(getActivity())) {
                    noRipple(true);
                    new RippledAsyncTask(this, 0, RippleUtil.SORT_METHOD, null)
                            .execute();

                } else {

                    noRipple(false);

                }

                isSwipeList = false;
                pushAnim = new PushAnimation(sort_by_anim_view);
                pushAnim.collapse();

                view.findViewById(R.id.background_view_dialog).startAnimation(animationFadeOut);
                view.findViewById(R.id.background_view_dialog).setVisibility(View.GONE);
                sort_by_txt.setText("most spread");

                mostrecent.setTextColor(Color.parseColor("#999999"));
                mostspread.setTextColor(getResources().getColor(R.color.blue_bg));

                break;

            case R.id.background_view_dialog:

                viewDismiss();

                break;

        }
    }

    /**
     * Offers the gallery or the camera for a new profile photo; the tapped row is matched by label
     * text, so items and the checks below must use identical strings. The result comes back
     * through onActivityResult under RESULT_LOAD_IMAGE or REQUEST_IMAGE_CAPTURED.
     */
    public void takePhotoDialog(Context context) {

        final CharSequence[] items = {"Choose from library", "Take photo",
                "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Add Profile Image!");
        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals("Take photo")) {
                    dialog.dismiss();
                    Intent Imageintent = new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera writes the full picture to uriImage; the result intent is not
                    // read for this request.
                    Imageintent.putExtra(MediaStore.EXTRA_OUTPUT, uriImage);
                    Imageintent.putExtra("return-data", true);
                    startActivityForResult(Imageintent, REQUEST_IMAGE_CAPTURED);

                } else if (items[item].equals("Choose from library")) {
                    dialog.dismiss();
                    Intent i = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    i.setType("image/*");
                    startActivityForResult(i, RESULT_LOAD_IMAGE);

                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }


    /**
     * Turns a picked or captured image into a square 100 by 100 thumbnail, shows it, and uploads
     * it as the current user's profile image. Each branch decodes the image, then rotates and
     * resizes it through ResizeImapeTask before cropping.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ResizeImapeTask resizeImapeTask = new ResizeImapeTask();

//	Choose From library-------------------------------------

        if (requestCode == RESULT_LOAD_IMAGE && resultCode == getActivity().RESULT_OK && null != data) {

            // First streams the content URI directly; if the provider reports no file, the catch
            // falls back to a file path read from the MediaStore DATA column.
            Uri selectedImage = data.getData();
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(selectedImage));
                int rotateImage = resizeImapeTask.getCameraPhotoOrientation(getActivity(), selectedImage);
                bitmapOfRipple = resizeImapeTask.reSizedBitmap(getActivity(), bitmap, true, rotateImage);
            } catch (FileNotFoundException e) {
// get file path
                Cursor cursor = getActivity().getContentResolver().query(selectedImage, null, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                picturePath = cursor.getString(columnIndex);
                cursor.close();

                int rotateImage = resizeImapeTask.getCameraPhotoOrientation(getActivity(), uriImage);
                bitmapOfRipple = resizeImapeTask.reSizedBitmap(getActivity(), BitmapFactory.decodeFile(picturePath), true, rotateImage);

            }
            // An image that could not be decoded leaves the photo as it was.
            if (bitmapOfRipple == null)
                return;
            // Center crop to a square on the shorter side. A 400 by 300 image has ratio above 1,
            // so a 300 by 300 block is kept starting at x = 200 - 150 = 50; a 300 by 400 image
            // keeps 300 by 300 from y = 50. A square image is left as it is.
            float imageRatio = (float) bitmapOfRipple.getWidth() / (float) bitmapOfRipple.getHeight();
            if (imageRatio > 1) {
                bitmapOfRipple = Bitmap.createBitmap(bitmapOfRipple, (bitmapOfRipple.getWidth() / 2) - (bitmapOfRipple.getHeight() / 2), 0, bitmapOfRipple.getHeight(), bitmapOfRipple.getHeight());
            } else if (imageRatio < 1) {
                bitmapOfRipple = Bitmap.createBitmap(bitmapOfRipple, 0, (bitmapOfRipple.getHeight() / 2) - (bitmapOfRipple.getWidth() / 2), bitmapOfRipple.getWidth(), bitmapOfRipple.getWidth());
            }

            // This small bitmap, not the full crop, is what gets shown and uploaded.
            ThumbImage = ThumbnailUtils.extractThumbnail(bitmapOfRipple, 100, 100);

            profile_image.setImageBitmap(ThumbImage);


            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            // PNG is lossless, so the quality argument does not change the bytes.
            ThumbImage.compress(Bitmap.CompressFormat.PNG, 100, stream);

            byte[] byteArray = stream.toByteArray();

            finalImageFile = new ParseFile("profile.jpg", byteArray);

            final ParseUser currentUser = ParseUser.getCurrentUser();
            // The file is uploaded first and linked to the user only after that save succeeds; if
            // the upload fails the stored profile image stays as it was, though the new thumbnail
            // is already on screen.
            finalImageFile.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        currentUser.put("profileImg", finalImageFile);
                        currentUser.saveEventually();
                    }
                }
            });
        } else if (requestCode == REQUEST_IMAGE_CAPTURED && resultCode == getActivity().RESULT_OK) {

            // Camera branch: the intent's data is not needed because the picture was written to
            // uriImage, whose file path is resolved and decoded here.
            picturePath = null;
            if (uriImage != null) {
                picturePath = resizeImapeTask.getRealPathFromURI(getActivity(), uriImage);
                int rotateImage = resizeImapeTask.getCameraPhotoOrientation(getActivity(), uriImage);
                bitmapOfRipple = resizeImapeTask.reSizedBitmap(getActivity(), BitmapFactory.decodeFile(picturePath), true, rotateImage);
                if (bitmapOfRipple == null)
                    return;
                float imageRatio = (float) bitmapOfRipple.getWidth() / (float) bitmapOfRipple.getHeight();
                if (imageRatio > 1) {
                    bitmapOfRipple = Bitmap.createBitmap(bitmapOfRipple, (bitmapOfRipple.getWidth() / 2) - (bitmapOfRipple.getHeight() / 2), 0, bitmapOfRipple.getHeight(), bitmapOfRipple.getHeight());
                } else {
                    // Unlike the gallery branch, a square image also reaches createBitmap here,
                    // where equal sides give a crop covering the whole image.
                    bitmapOfRipple = Bitmap.createBitmap(bitmapOfRipple, 0, (bitmapOfRipple.getHeight() / 2) - (bitmapOfRipple.getWidth() / 2), bitmapOfRipple.getWidth(), bitmapOfRipple.getWidth());
                }
                ThumbImage = ThumbnailUtils.extractThumbnail(bitmapOfRipple, 100, 100);
                profile_image.setImageBitmap(ThumbImage);

                ByteArrayOutputStream stream = new ByteArrayOutputStream();

                ThumbImage.compress(Bitmap.CompressFormat.PNG, 100, stream);

                byte[] byteArray = stream.toByteArray();

                finalImageFile = new ParseFile("profile.jpg", byteArray);

                final ParseUser currentUser = ParseUser.getCurrentUser();
                finalImageFile.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            currentUser.put("profileImg", finalImageFile);
                            currentUser.saveEventually();
                        }
                    }
                });

            }
        }
    }

    /**
     * A tap while the sort panel is open only closes it. Otherwise the detail screen opens with
     * the tapped position minus one, since the header occupies list position 0; the index is sent
     * as a string.
     */
    AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position,
                                long id) {

            if (view.findViewById(R.id.background_view_dialog).getVisibility() == View.VISIBLE) {

                viewDismiss();

            } else {

                Intent intent = new Intent(getActivity(),
                        RippleDetailActivity.class);
                intent.putExtra(RippleDetailActivity.key_flag,
                        RippleDetailActivity.Flag_RippleActivity);
                intent.putExtra(RippleDetailActivity.key_postion,
                        String.valueOf(position - 1));

                startActivity(intent);

            }
        }

    };

    /**
     * Pull to refresh clears only the active tab's list, resets its paging flag and reloads both
     * the first page and the profile header. Offline it stops the spinner and lets noRipple show
     * the empty message if the list has no items.
     */
    SwipeRefreshLayout.OnRefreshListener swipeListener = new SwipeRefreshLayout.OnRefreshListener() {

        @Override
        public void onRefresh() {

            if (RippleUtil.TYPE.equalsIgnoreCase("MINE")) {

                mineList.clear();
                hasMoreMineList = true;
                adapter.notifyDataChanged(mineList);
            } else {

                spreadList.clear();
                hasMoreSpreadList = true;
                adapter.notifyDataChanged(spreadList);
            }

            if (RippleUtil.isInternetAvailable(getActivity())) {
                noRipple(true);
                new RippledAsyncTask(RippleFragment.this, 0, RippleUtil.SORT_METHOD, null).execute();
                loadProfileData(userId);
            } else {
                mSwipeRefreshLayout.setRefreshing(false);
                noRipple(false);

            }
        }
    };

    /**
     * Receives one page from RippledAsyncTask and appends it to the list of the tab active when
     * the result arrives, chosen by RippleUtil.TYPE. In the mine tab a page also counts as a
     * result when HomeActivity.createdRipple is set, so a just-created ripple shows even if the
     * server returned nothing.
     */
    @Override
    public void onSucess(ArrayList<Ripple> rippleList) {
        mSwipeRefreshLayout.setRefreshing(false);

        if (rippleList.size() > 0 || (HomeActivity.createdRipple != null && RippleUtil.TYPE.equalsIgnoreCase("MINE"))) {

            if (RippleUtil.TYPE.equalsIgnoreCase("MINE")) {

                // A full mine page holds at least 25 items; fewer means the end was reached, so
                // onLoadNext stops asking. For example, 25 items back keep paging on and 12 turn
                // it off.
                if (rippleList.size() < 25)
                    hasMoreMineList = false;
                else
                    hasMoreMineList = true;

                mineList.addAll(rippleList);
                // The new ripple goes on top unless the loaded list already holds its rippleId,
                // and is then cleared so a later page cannot add it again.
                if (HomeActivity.createdRipple != null) {
                    boolean found = false;
                    for (int i = 0; i < mineList.size(); i++) {
                        if (mineList.get(i).rippleId.equals(HomeActivity.createdRipple.rippleId)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found)
                        mineList.add(0, HomeActivity.createdRipple);
                    HomeActivity.createdRipple = null;
                }

                adapter.notifyDataChanged(mineList);

            } else {

                // The spread list treats fewer than 24 items as its last page.
                if (rippleList.size() < 24)
                    hasMoreSpreadList = false;
                else
                    hasMoreSpreadList = true;

                spreadList.addAll(rippleList);
                adapter.notifyDataChanged(spreadList);

            }

            noRipple(true);

        } else {
            // An empty page ends paging of this list.
            if (RippleUtil.TYPE.equalsIgnoreCase("MINE"))
                hasMoreMineList = false;
            else
                hasMoreSpreadList = false;
            noRipple(false);
        }
    }

    /**
     * Called through the adapter listener to fetch the next page. The offset is the number of
     * items already loaded in the active list, for example 50 after two full mine pages. Nothing
     * is fetched once that list's paging flag is false.
     */
    @Override
    public void onLoadNext() {
        if (RippleUtil.TYPE.equalsIgnoreCase("MINE")) {

            if (hasMoreMineList) {
                new RippledAsyncTask(RippleFragment.this, mineList.size(), RippleUtil.SORT_METHOD, null).execute();
            }

        } else {

            if (hasMoreSpreadList) {
                new RippledAsyncTask(RippleFragment.this, spreadList.size(), RippleUtil.SORT_METHOD, null).execute();

            }
        }
    }

    /**
     * true hides the empty message. false shows it only when the list's adapter reports no items,
     * and picks the wording for the active tab.
     */
    private void noRipple(boolean isShow) {
        try {

            int itemCount = rippled_list.getAdapter().getCount();
            if (!isShow) {
                if (itemCount > 0) {
                    no_ripple_txt.setVisibility(View.GONE);
                } else {

                    no_ripple_txt.setVisibility(View.VISIBLE);

                }
                if (RippleUtil.TYPE.equalsIgnoreCase("MINE")) {
                    no_ripple_txt.setText("You haven't started a ripple. Tap the pencil to create one");
                } else {
                    no_ripple_txt.setText("You haven't spread a ripple yet. Swipe a ripple on the feed to spread it");
                }
            } else {

                no_ripple_txt.setVisibility(View.GONE);

            }
        } catch (Exception e) {
        }
    }

    /**
     * Closes the sort panel, fades out and hides the overlay, and lets the list scroll again by
     * clearing isSwipeList.
     */
    private void viewDismiss() {

        isSwipeList = false;
        PushAnimation pushAnim = new PushAnimation(sort_by_anim_view);
        pushAnim.collapse();
        view.findViewById(R.id.background_view_dialog).startAnimation(animationFadeOut);
        view.findViewById(R.id.background_view_dialog).setVisibility(View.GONE);

    }

    /**
     * Grants one point for the first ripple the user creates; a stored flag of 2 marks that the
     * bonus was given, so later calls skip it. The bonus adds to the global score, saves it in the
     * background, shows the learn dialog, then records the flag. The host must be HomeActivity,
     * since learnPointUpdate is called on it on every call.
     */
    private void firstCreatedRipple() {
        int sentFirstRippleCheck = pref.getsentFirstRipple(getActivity());
        if (sentFirstRippleCheck != 2) {
            RippleUtil.USER_SCORE+=1;
            ParseUser user = ParseUser.getCurrentUser();
            user.put("score", RippleUtil.USER_SCORE);
            user.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                }
            });
            ShowLearnPointDialog(getString(R.string.learn_title), getString(R.string.learn_message),getString(R.string.learn_ok_btn));
            pref.setsentFirstRipple(getActivity(), 2);
        }
        ((HomeActivity) getActivity()).learnPointUpdate();

    }

    /**
     * Builds a non-cancelable dialog with a centered custom title; its only button opens the
     * levels screen.
     */
    private void ShowLearnPointDialog(String title, String message, String learnBtnMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        TextView myMsg = new TextView(getActivity());
        myMsg.setText(title);
        myMsg.setPadding(20, 20, 20, 20);
        myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
        myMsg.setTextSize(20);
        myMsg.setTextColor(Color.BLACK);
        builder.setCustomTitle(myMsg);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(learnBtnMessage,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(getActivity(),
                                LevelsViewActivity.class);
                        startActivity(intent);
                    }
                });

        AlertDialog alert = builder.show();
        // The message view exists only once the dialog is shown, so centering it must come after
        // show.
        TextView messageText = (TextView) alert.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);

    }

    // --------------------------------------------------------------------BroadcastReceiver-------------------------------------

    public class LoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (RippleUtil.isInternetAvailable(getActivity())) {
                noRipple(true);
                new RippledAsyncTask(RippleFragment.this, 0, RippleUtil.SORT_METHOD, null).execute();
            } else {
                noRipple(false);
            }

            if (ParseUser.getCurrentUser() != null) {
                loadProfileData(ParseUser.getCurrentUser()
                        .getObjectId());
            }
        }
    }

    /**
     * On a new ripple, grants the first ripple bonus, switches to the mine tab and reloads it from
     * offset 0; onSucess then adds HomeActivity.createdRipple at the top if the returned page
     * lacks it.
     */
    public class RippleDataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            firstCreatedRipple();
            RippleUtil.TYPE = "MINE";
            mine_txt.setTextColor(getResources().getColor(R.color.blue_bg));
            spread_txt.setTextColor(Color.parseColor("#999999"));
            mineList.clear();
            adapter.notifyDataChanged(mineList);

            if (RippleUtil.isInternetAvailable(getActivity())) {
                noRipple(true);
                new RippledAsyncTask(RippleFragment.this, 0, RippleUtil.SORT_METHOD, null).execute();
            } else {
                noRipple(false);
            }
        }
    }

    public class IncrementPointsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int score = RippleUtil.USER_SCORE;
        }
    }

    /**
     * Redraws from mineList whichever tab is showing, and shows the empty message when that list
     * is empty.
     */
    public class RefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                adapter.notifyDataChanged(mineList);

                if (mineList.size() == 0) {
                    noRipple(false);
                }

            } catch (Exception e) {
            }

        }
    }

    /**
     * Acts only when the spread tab is showing in most recent order, where a newly spread ripple
     * belongs first. It increments that ripple's numberPropagated, puts it at the top and clears
     * newSpreadRipple so a repeated broadcast cannot add it twice; in any other state the pending
     * ripple stays set.
     */
    public class SpreadRefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (RippleUtil.TYPE.equalsIgnoreCase("SPREAD")
                        && RippleUtil.SORT_METHOD == 0) {

                    if(newSpreadRipple != null){
                        newSpreadRipple.numberPropagated++;
                        spreadList.add(0, newSpreadRipple);

                    }
                    newSpreadRipple = null;

                    if (spreadList.size() > 0) {

                        noRipple(true);
                    }

                    adapter.notifyDataChanged(spreadList);
                }
            } catch (Exception e) {
            }

        }
    }

    /**
     * Re-binds the adapter to the active list so changed comment data is redrawn; nothing is
     * fetched.
     */
    public class CommentRefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (RippleUtil.TYPE.equalsIgnoreCase("MINE")) {
                    adapter.notifyDataChanged(mineList);
                } else {
                    adapter.notifyDataChanged(spreadList);
                }

            } catch (Exception e) {
            }

        }
    }

    /**
     * Starts a background refresh of the current user, then reloads the header for that user's id
     * without waiting for the refresh to finish.
     */
    public class PointsRefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                ParseUser.getCurrentUser().fetchInBackground();
            } catch (Exception e) {

            }
            loadProfileData(ParseUser.getCurrentUser().getObjectId());

        }
    }

    /**
     * Replays the point bar, animating from 0 up to the progress already set over one second;
     * setting max to its own value leaves the range unchanged.
     */
    public class ProgressReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            System.out.println("show prog");


            if (pointSeek != null) {
                int max = pointSeek.getMax();
                int progress = pointSeek.getProgress();
                pointSeek.setMax(max);
                ValueAnimator anim = ValueAnimator.ofInt(0, progress);
                anim.setDuration(1000);
                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int animProgress = (Integer) animation.getAnimatedValue();
                        pointSeek.setProgress(animProgress);
                    }
                });
                anim.start();



            }
        }
    }

    AlphaAnimation anim;
}
