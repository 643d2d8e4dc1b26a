/*
 * Hosts the app's four-tab home screen and a slide-up composer for posting a ripple with an
 * optional photo and tweet. onCreate builds the views through objectIDs, binds a ViewPager of four
 * fragments to a TabPageIndicator, and may jump to the profile tab when launched with a
 * RippleDetail extra. The composer flow runs from onClick (open, add photo, toggle Twitter, tap
 * pebble) through onActivityResult (decode, rotate, shrink, thumbnail) and the pebble animation to
 * startRipple, which launches StartRipple and possibly TweetTask. onViewDismiss then resets the
 * shared fields bitmapOfRipple, ThumbImage, picturePath and isTweet. A "spread" broadcast,
 * received only between onStart and onStop, shows a suggestion header that hides after five
 * seconds or on tap, and tapping it routes through pushAction.
 */
package com.LantaVex.Ripple;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.LantaVex.Ripple.customwidget.CustomViewPager;
import com.LantaVex.Ripple.customwidget.IconPagerAdapter;
import com.LantaVex.Ripple.customwidget.RippleBackground;
import com.LantaVex.Ripple.customwidget.TabPageIndicator;
import com.LantaVex.Ripple.fragments.FeedFragment;
import com.LantaVex.Ripple.fragments.NotificationFragment;
import com.LantaVex.Ripple.fragments.RippleFragment;
import com.LantaVex.Ripple.fragments.TopRipplesFragment;
import com.LantaVex.Ripple.models.Ripple;
import com.LantaVex.Ripple.task.ResizeImapeTask;
import com.LantaVex.Ripple.task.StartRipple;
import com.LantaVex.Ripple.task.TweetTask;
import com.LantaVex.Ripple.util.RipplePref;
import com.LantaVex.Ripple.util.RippleUtil;
import com.parse.ParseAnalytics;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * Home Activity contain user  profile,feed,toprippple and notification fragment
 */

public class HomeActivity extends FragmentActivity implements View.OnClickListener, StartRipple.StartRippleListener {

    /**
     * Request codes that onActivityResult uses to tell a camera capture from a gallery pick; the
     * two values only need to differ from each other.
     */
    private static final int REQUEST_IMAGE_CAPTURED = 1000;
    private static final int RESULT_LOAD_IMAGE = 2000;
    /**
     * Static holder for the ripple returned by StartRipple; onSuccess sets it just before sending
     * the "rippleCreate" broadcast, which carries no extras of its own.
     */
    public static Ripple createdRipple;
    private EditText ripple_txt;
    private RelativeLayout choose_photo_event, ripple_creator_view,share_to_twitter,thumb_view;
    private TextView ripple_count;
    private Animation zoomAnimation;
    private ImageView dismiss, ripple_creator, pebble, zoomAnimIV, pebble_anim_view,dismiss_thumb,thumnail,dismiss_firstrun_up,image_view_share_twitter;
    private RippleBackground ripple_bg;
    private RelativeLayout pebele_anim;
    private RipplePref pref;
    /**
     * Whether startRipple should also tweet; turned on by the share_to_twitter toggle and cleared
     * by startRipple and onViewDismiss.
     */
    private boolean isTweet;
    private LinearLayout linear_bottom_shareview;
    /**
     * 150 by 150 thumbnail of the attached photo, shown in thumb_view while a photo is attached.
     */
    private Bitmap ThumbImage;
    /**
     * File path of the attached photo, handed to TweetTask; it stays null when a gallery image
     * decodes straight from its content stream.
     */
    private String picturePath;
    private ImageView takePhoto;
    private File imageFile;
    /**
     * Photo to post with the ripple; startRipple compresses it to JPEG, and null there means a
     * text-only ripple.
     */
    private Bitmap bitmapOfRipple;
    private String sdCardPath = Environment.getExternalStorageDirectory()+"/Ripple/Image/";
    /**
     * Single fixed output file for camera captures, so each new capture overwrites the previous
     * one.
     */
    private String pathToOurFile = sdCardPath+"ripple.jpg";
    private Uri uriImage;
    private Animation pebbleStartAnim,slide_down, slide_up,firstrun_slide_up,firstrun_slide_down;
    /*Fragments shown in the tabs*/
    Fragment[] data = { new FeedFragment(), new TopRipplesFragment(), new NotificationFragment(), new RippleFragment() };
    /**
     * Tab icons by position, matching the data array above (0 feed, 1 top ripples, 2
     * notifications, 3 profile). getCount uses this array's length, so both arrays must keep the
     * same length and order.
     */
    private static final int[] ICONS = new int[] {
            R.drawable.tab_feed_btn,
            R.drawable.tab_top_btn,
            R.drawable.tab_notification_btn,
            R.drawable.tab_profile_btn
    };

    private RelativeLayout suggestion_header;
    private TextView suggestion_title;
    /**
     * Schedules runPush, which hides the suggestion header after a delay.
     */
    private Handler handlerTimer;
    private TabPageIndicator indicator;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        /*Fetch the CurrentUser data from server*/
        if (ParseUser.getCurrentUser() != null) {
            // Refreshes the cached user in the background without waiting for the result.
            ParseUser.getCurrentUser().fetchInBackground();
        }

           try{
        // Reads this package's signing certificates and logs each one's SHA digest,
        // Base64-encoded, under the tag "KeyHash:". Both exceptions are caught and ignored, so
        // startup carries on either way.
        PackageInfo info = getPackageManager().getPackageInfo(
                "com.LantaVex.Ripple",
                PackageManager.GET_SIGNATURES);
        for (Signature signature : info.signatures ) {
            MessageDigest md = MessageDigest.getInstance("SHA");
            md.update(signature.toByteArray());
            Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
        }
    } catch (PackageManager.NameNotFoundException e) {

    } catch (NoSuchAlgorithmException e){

    }
    /* initialize objects */
        objectIDs();
        // Reports the app open to Parse analytics, passing the launching intent.
        ParseAnalytics.trackAppOpenedInBackground(getIntent());

        // Locate the viewpager
        PagerAdapter adapter = new PagerAdapter(
                getSupportFragmentManager());

        ViewPager pager = (CustomViewPager) findViewById(R.id.pager);
        // Set the PagerAdapter into ViewPager
        pager.setAdapter(adapter);
        if (ParseUser.getCurrentUser() != null) {
            // A limit of 3 keeps the three pages beside the current one alive, so all four
            // fragments stay created. Without a user the pager keeps its default limit of 1.
            pager.setOffscreenPageLimit(3);
        }

        // Create-Initialize the TabPageIndicator ForViewPager

        indicator = (TabPageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        indicator.setOnPageChangeListener(tabListener);

        /*Go to profile tab when the launching intent asks for it*/

            Bundle extras = getIntent().getExtras();
            // Jumps to the profile only when the extra "RippleDetail" equals "true", ignoring
            // case, and the static goToProfileFromPush flag is set. The flag is cleared afterwards
            // so a later launch does not jump again.
            if (extras!=null&& extras.containsKey("RippleDetail")&& RippleUtil.goToProfileFromPush) {
                if (extras.getString("RippleDetail").equalsIgnoreCase("true")) {
                    learnPointUpdate();
                    RippleUtil.goToProfileFromPush = false;
                }
            }


    }

    /*Clear the point progress flag and switch to the profile tab*/
    public void learnPointUpdate() {

        // Clears the point-progress flag before switching tabs; index 3 is the profile tab in
        // ICONS and data.
        if (RipplePref.getShowPointProg(this)) {
            RipplePref.setShowPointProg(this, false);
        }
        indicator.setCurrentItem(3);

    }

    ViewPager.OnPageChangeListener tabListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {


            // On the feed tab (position 0), a pending point-progress flag is cleared and a
            // "pointProgress" broadcast is sent. Because the flag is cleared first, later visits
            // to the feed send nothing until it is set again.
            if (position == 0) {

                if (RipplePref.getShowPointProg(HomeActivity.this)) {
                    RipplePref.setShowPointProg(HomeActivity.this, false);
                    Intent i = new Intent("pointProgress");
                    sendBroadcast(i);

                }
            }


        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

    };

    /**
     * Registered in onStart and unregistered in onStop, so spread messages reach the header only
     * while the activity is visible.
     */
    FirstSpreadView firstSpreadReceiver = new FirstSpreadView();
    IntentFilter firstSpreadFilter = new IntentFilter("spread");

    /*Shows the suggestion header when a spread broadcast arrives*/
    public class FirstSpreadView extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {

                // Shows the "message" extra in the header, clears PushNotifications.ALERT and
                // starts the slide-in and auto-hide timer. Any exception is swallowed, and the
                // broadcast then has no further effect.
                CharSequence message = intent.getCharSequenceExtra("message");
                suggestion_title.setText(message);
                PushNotifications.ALERT = null;
                mTimer();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onSuccess(Ripple mRipple) {
        // StartRipple callback: stores the new ripple for receivers of "rippleCreate", announces
        // it, then switches to the profile tab (3).
        createdRipple = mRipple;
        Intent i = new Intent("rippleCreate");
        sendBroadcast(i);
        indicator.setCurrentItem(3);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dismiss:
                // The composer is not reset here. The slide_down listener set in
                // createRippleAnimListener calls onViewDismiss when the slide ends.
                hideSoftKeyboard();
                ripple_creator_view.startAnimation(slide_down);
                break;

            case R.id.ripple_creator:
                // With no user, or only an anonymous one, the login screen opens with goToHome
                // false. A signed-in user gets the composer only while a connection is available,
                // and otherwise sees an alert.
                if (ParseUser.getCurrentUser() == null || ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                    Intent intent = new Intent(HomeActivity.this, LoginSignupActivity.class);
                    intent.putExtra("goToHome", false);
                    startActivity(intent);
                } else {
                if(RippleUtil.isInternetAvailable(getApplicationContext())) {
                    hideSoftKeyboard();
                    // Opening the composer shows the text field and share bar and hides any
                    // thumbnail; the photo fields themselves were last cleared by onViewDismiss or
                    // startRipple.
                    ripple_creator_view.startAnimation(slide_up);
                    ripple_txt.setVisibility(View.VISIBLE);
                    findViewById(R.id.linear_bottom_shareview).setVisibility(View.VISIBLE);
                    thumb_view.setVisibility(View.GONE);
                    ripple_creator_view.setVisibility(View.VISIBLE);
                    } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("No Connection!");
                        builder.setMessage("Ripple needs internet or data connection to post ripples.");
                    builder.setCancelable(true);

                    builder.setPositiveButton(
                            "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    builder.show();
                    }
                }

                break;

            case R.id.choose_photo_event:

                // takePhoto is visible only while no photo is attached, so the picker is offered
                // at most once per photo.
                if (takePhoto.getVisibility() == View.VISIBLE){
                    takePhotoDialog(this);
                }
                break;

            case R.id.dismiss_thumb:

                // Detaches the photo only while one is attached (takePhoto hidden), then restores
                // the photo and pebble buttons and clears the three photo fields.
                if (takePhoto.getVisibility() == View.GONE) {
                    thumb_view.setVisibility(View.GONE);
                    takePhoto.setVisibility(View.VISIBLE);
                    pebble.setVisibility(View.VISIBLE);
                    bitmapOfRipple = null;
                    ThumbImage = null;
                    picturePath = null;
                }
                break;

            case R.id.share_to_twitter:
                ParseUser user = ParseUser.getCurrentUser();
                // Toggle: a second tap turns tweeting off and dims the icon. Otherwise an unlinked
                // account is first linked to Twitter behind an overlay, and isTweet turns on only
                // when linking succeeds (e == null). On failure the overlay goes away and the icon
                // stays dimmed.
                if (isTweet) {
                    image_view_share_twitter.setAlpha(0.5f);
                    isTweet = false;
                    break;
                }
                if (!ParseTwitterUtils.isLinked(user)) {

                    findViewById(R.id.twitter_login_bg).setVisibility(View.VISIBLE);
                    ParseTwitterUtils.link(user, HomeActivity.this, new SaveCallback() {

                        @Override
                        public void done(ParseException e) {
                            findViewById(R.id.twitter_login_bg).setVisibility(View.GONE);
                            if (e == null) {
                                image_view_share_twitter.setAlpha(1f);
                                isTweet = true;

                            }

                        }
                    });

                } else {
                    image_view_share_twitter.setAlpha(1f);
                    isTweet = true;
                    findViewById(R.id.twitter_login_bg).setVisibility(View.GONE);


                }
                break;
            case R.id.pebble:
                // Posting needs non-empty text. The text, pebble and keyboard are hidden and the
                // pebble animation plays. When it ends, the ripple background animates for 2000
                // ms, then startRipple runs before onViewDismiss, because startRipple reads
                // ripple_txt and bitmapOfRipple, which onViewDismiss clears.
                if (ripple_txt.getText().toString().length() > 0) {
                    ripple_txt.setVisibility(View.GONE);
                    pebble.setVisibility(View.INVISIBLE);
                    hidePebbleKeyboard(ripple_txt);

                    pebele_anim.clearAnimation();
                    pebele_anim.startAnimation(pebbleStartAnim);
                    pebbleStartAnim.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            pebble_anim_view.setVisibility(View.INVISIBLE);
                            ripple_bg.startRippleAnimation();
                            new Handler().postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    ripple_bg.stopRippleAnimation();
                                    startRipple();
                                    onViewDismiss();
                                    pebble_anim_view.setVisibility(View.VISIBLE);
                                }
                            }, 2000);

                        }
                    });

                } else {
                    Toast.makeText(this, "Please add something to share", Toast.LENGTH_SHORT)
                            .show();
                }
                break;

            case R.id.suggestion_header:

                try {
                    // Tapping the header hides it, cancels the pending auto-hide and routes
                    // through pushAction.
                    suggestion_header.startAnimation(firstrun_slide_up);
                    suggestion_header.setVisibility(View.GONE);
                    handlerTimer.removeCallbacks(runPush);
                    pushAction();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;

            case R.id.dismiss_firstrun_up:

                try {
                    suggestion_header.startAnimation(firstrun_slide_up);
                    suggestion_header.setVisibility(View.GONE);
                    // Same as tapping the header but without routing anywhere.
                    handlerTimer.removeCallbacks(runPush);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }

    }

    private void startRipple() {
        // With a photo, StartRipple gets its JPEG bytes plus pixel width and height; text-only
        // ripples pass null, 0, 0. On Honeycomb and later, executeOnExecutor with the thread pool
        // runs tasks in parallel, since plain execute there is serial.
        if (bitmapOfRipple != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new StartRipple(ripple_txt.getText().toString(), getBytesFromBitmap(bitmapOfRipple), bitmapOfRipple.getWidth(), bitmapOfRipple.getHeight(), this, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new StartRipple(ripple_txt.getText().toString(), getBytesFromBitmap(bitmapOfRipple), bitmapOfRipple.getWidth(), bitmapOfRipple.getHeight(), this, this).execute();
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new StartRipple(ripple_txt.getText().toString(), null, 0, 0, this, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new StartRipple(ripple_txt.getText().toString(), null, 0, 0, this, this).execute();
            }
        }

        // The text and picture path are copied into finals so the dialog below still has them
        // after the fields are cleared at the end of this method.
        if (isTweet) {
            final String text = ripple_txt.getText().toString();
            final String picture = picturePath;
            // Tweets over 140 characters open a dialog holding an editable copy. The positive
            // button gets a null listener and is rebound in onShow, so tapping Ok keeps the dialog
            // open while the text is still too long and dismisses it only after TweetTask starts.
            if (text.length() > 140) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle("Tweet");
                alert.setMessage("Your ripple is too long to tweet.");
                final EditText input = new EditText(this);
                alert.setView(input);
                input.setText(text);

                alert.setPositiveButton("Ok", null);

                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                        dialog.dismiss();
                    }
                });

                final AlertDialog dialog = alert.create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                        b.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String txt = input.getText().toString();
                                // Example: 150 characters gives extraCount 150 - 140 = 10, shown
                                // as "too long by 10 characters".
                                if (txt.length() > 140) {
                                    int extraCount = txt.length() - 140;
                                    Toast.makeText(HomeActivity.this, "Uh oh! This tweet is too long by " + extraCount + " characters.", Toast.LENGTH_SHORT).show();
                                } else {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                        new TweetTask(txt, picture).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    } else {
                                        new TweetTask(txt, picture).execute();
                                    }
                                    dialog.dismiss();
                                }
                            }
                        });
                    }
                });
                dialog.show();



            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    new TweetTask(text, picturePath).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new TweetTask(text, picturePath).execute();
                }
            }
        }
        // Runs straight away, before any tweet dialog is answered; the dialog has already captured
        // the text and the picture path.
        bitmapOfRipple = null;
        ThumbImage = null;
        picturePath = null;
        isTweet = false;
    }

    private void objectIDs() {

        // Must run before any view is used; onCreate calls it before setting up the pager. It
        // loads the shared typefaces into static RippleUtil fields, loads the animations, finds
        // the views and sets their listeners.
        pref = new RipplePref();

        RippleUtil.ROBOTO_REGULAR = Typeface.createFromAsset(getAssets(),
                "fonts/roboto_regular.ttf");
        RippleUtil.ROBOTO_BOLD = Typeface.createFromAsset(getAssets(),
                "fonts/roboto_bold.ttf");
        RippleUtil.ROBOTO_THIN = Typeface.createFromAsset(getAssets(),
                "fonts/roboto_thin.ttf");
        RippleUtil.ROBOTO_LIGHT_300 = Typeface.createFromAsset(getAssets(), "fonts/roboto_thin.ttf");

        RippleUtil.ROBOTO_REGULAR_400 = Typeface.createFromAsset(getAssets(),
                "fonts/Roboto-Medium.ttf");

        slide_down = AnimationUtils.loadAnimation(this, R.anim.slide_out_down);
        slide_up = AnimationUtils.loadAnimation(this, R.anim.slide_up_dialog);
        pebbleStartAnim = AnimationUtils.loadAnimation(this, R.anim.scale_image);
        zoomAnimation = AnimationUtils.loadAnimation(this, R.anim.start_peeble_zoom_anim);
        firstrun_slide_down = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.firstrun_slide_down);

        firstrun_slide_up = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.firstrun_slide_up);

        suggestion_header = (RelativeLayout) findViewById(R.id.suggestion_header);
        suggestion_header.setVisibility(View.GONE);
        suggestion_header.setOnClickListener(this);
        suggestion_title = (TextView) findViewById(R.id.suggestion_title);
        handlerTimer = new Handler();

        pebele_anim = (RelativeLayout) findViewById(R.id.pebele_anim);
        zoomAnimIV = (ImageView) findViewById(R.id.zoomAnimIV);
        pebble_anim_view = (ImageView) findViewById(R.id.pebble_anim_view);
        ripple_bg = (RippleBackground) findViewById(R.id.ripple_bg);
        // Needs zoomAnimation and slide_down, so it comes after they are loaded above.
        createRippleAnimListener();

        ripple_txt = (EditText) findViewById(R.id.ripple_txt);
        // Uses the stored default ripple text as the hint when one exists.
        if(pref.getdefaultRippleString(this) !=null){
            ripple_txt.setHint(pref.getdefaultRippleString(this));
        }

        choose_photo_event = (RelativeLayout) findViewById(R.id.choose_photo_event);
        choose_photo_event.setOnClickListener(this);

        ripple_creator = (ImageView) findViewById(R.id.ripple_creator);
        ripple_creator.setOnClickListener(this);

        dismiss = (ImageView) findViewById(R.id.dismiss);
        dismiss.setOnClickListener(this);


        dismiss_firstrun_up = (ImageView) findViewById(R.id.dismiss_firstrun_up);
        dismiss_firstrun_up.setOnClickListener(this);

        dismiss_thumb = (ImageView) findViewById(R.id.dismiss_thumb);
        dismiss_thumb.setOnClickListener(this);

        share_to_twitter = (RelativeLayout) findViewById(R.id.share_to_twitter);
        share_to_twitter.setOnClickListener(this);

        share_to_twitter.setAlpha(.5f);

        pebble = (ImageView) findViewById(R.id.pebble);
        pebble.setOnClickListener(this);

        ripple_creator_view = (RelativeLayout) findViewById(R.id.ripple_creator_view);
        ripple_creator_view.setVisibility(View.GONE);

        thumnail = (ImageView) findViewById(R.id.thumnail);
        thumb_view = (RelativeLayout) findViewById(R.id.thumb_view);
        takePhoto = (ImageView) findViewById(R.id.takePhoto);
        image_view_share_twitter = (ImageView) findViewById(R.id.image_view_share_twitter);
        linear_bottom_shareview = (LinearLayout) findViewById(R.id.linear_bottom_shareview);

        // Show the character count instead of the share bar while the keyboard is up
        ripple_creator_view.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        // Root height minus composer height; more than 100 px is taken to mean the
                        // keyboard is up. Example: root 1920 and composer 1200 give 720, so the
                        // counter shows and the share bar hides. ripple_count is assigned below,
                        // but this callback only runs on later layout passes, by which time it is
                        // set.
                        int heightDiff = ripple_creator_view
                                .getRootView().getHeight()
                                - ripple_creator_view.getHeight();
                        if (heightDiff > 100) {
                            ripple_count.setVisibility(View.VISIBLE);
                            linear_bottom_shareview.setVisibility(View.GONE);
                        } else {
                            ripple_count.setVisibility(View.GONE);
                            linear_bottom_shareview.setVisibility(View.VISIBLE);
                        }
                    }
                });
        ripple_count = (TextView) findViewById(R.id.ripple_count);
        ripple_count.setVisibility(View.GONE);

        // Creates the image directory if it is missing; the result of mkdirs is not checked.
        File RippleDirectory = new File(sdCardPath);
        if (!RippleDirectory.exists()) {
            RippleDirectory.mkdirs();
        }
        try {
             imageFile = new File(pathToOurFile);
        } catch (Exception e) {
            Log.d("", "Exception Occured at the time capturing Image from Camera", e);
        }
        // File Uri of the fixed capture file, passed to the camera as EXTRA_OUTPUT and read back
        // in onActivityResult.
        uriImage = Uri.fromFile(imageFile);
        ripple_txt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Shows the characters left out of 200. Example: 35 typed gives 165, and anything
                // longer than 200 gives a negative number.
                ripple_count.setText(String.valueOf(200 - editable.toString().length()));
            }
        });
        ripple_txt.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Touching the composer background hides the keyboard; returning false lets the touch
        // continue to normal handling.
        ripple_creator_view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                RippleUtil.hideKeyboard(v, HomeActivity.this);
                return false;
            }
        });
    }

    /**
     * Choices are matched by their label text, so a renamed label must also change in the
     * comparisons below. The camera writes to uriImage under REQUEST_IMAGE_CAPTURED, and the
     * gallery pick returns a content Uri under RESULT_LOAD_IMAGE.
     */
    public void takePhotoDialog(Context context) {

        final ArrayList<String> resourceName = new ArrayList<String>();


        resourceName.add("Photo Library");
        resourceName.add("Take Photo");
        resourceName.add("Cancel");

        final CharSequence[] items = resourceName.toArray(new CharSequence[resourceName.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Add Photo!");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals("Take Photo")) {
                    dialog.dismiss();
                    Intent Imageintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    Imageintent.putExtra(MediaStore.EXTRA_OUTPUT, uriImage);
                    Imageintent.putExtra("return-data", true);
                    startActivityForResult(Imageintent, REQUEST_IMAGE_CAPTURED);

                } else if (items[item].equals("Photo Library")) {
                    dialog.dismiss();
                    Intent i = new Intent(
                            Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                    i.setType("image/*"); // intent with only images
                    startActivityForResult(i, RESULT_LOAD_IMAGE);
                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ResizeImapeTask  resizeImapeTask = new ResizeImapeTask();
        // Gallery result: decodes from the content stream, applies the orientation and resizes. If
        // the stream cannot be opened, it falls back to the MediaStore DATA column for a file path
        // and decodes that file, which also sets picturePath for tweeting.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {
            Uri selectedImage = data.getData();

            try {
                Bitmap bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImage));
                int rotateImage = resizeImapeTask.getCameraPhotoOrientation(this, selectedImage);
                bitmapOfRipple = resizeImapeTask.reSizedBitmap(this,bitmap,true,rotateImage);

            } catch (FileNotFoundException e) {
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                Cursor cursor = getContentResolver().query(selectedImage,
                        null, null, null, null);
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                picturePath = cursor.getString(columnIndex);
                cursor.close();
                int rotateImage = resizeImapeTask.getCameraPhotoOrientation(this, uriImage);
                bitmapOfRipple = resizeImapeTask.reSizedBitmap(this,BitmapFactory.decodeFile(picturePath),true,rotateImage);
            }

            // Halves large photos only when width is over 1000 and height is over 500. Example:
            // 2000 by 1500 becomes 1000 by 750, while 1200 by 400 is left as is.
            if (bitmapOfRipple != null && bitmapOfRipple.getWidth() > 1000 && bitmapOfRipple.getHeight() > 500) {
                bitmapOfRipple = Bitmap.createScaledBitmap(bitmapOfRipple, bitmapOfRipple.getWidth() / 2, bitmapOfRipple.getHeight() / 2, true);
            }
            // extractThumbnail centre-crops and scales to 150 by 150.
            ThumbImage = ThumbnailUtils.extractThumbnail(bitmapOfRipple, 150, 150);

            if (ThumbImage != null) {
                takePhoto.setVisibility(View.GONE);
                thumb_view.setVisibility(View.VISIBLE);
                thumnail.setImageBitmap(ThumbImage);
            }

        } else if(requestCode == REQUEST_IMAGE_CAPTURED && resultCode == RESULT_OK){

                // Camera result: resolves the file path behind the fixed capture Uri, then
                // decodes, rotates and halves it as above. The thumbnail is shown only if decoding
                // produced a bitmap.
                picturePath = null;
                if (uriImage != null) {
                    picturePath = resizeImapeTask.getRealPathFromURI(this,uriImage);
                    int rotateImage = resizeImapeTask.getCameraPhotoOrientation(this, uriImage);
                    bitmapOfRipple = resizeImapeTask.reSizedBitmap(this,BitmapFactory.decodeFile(picturePath),true,rotateImage);
                    if (bitmapOfRipple != null && bitmapOfRipple.getWidth() > 1000 && bitmapOfRipple.getHeight() > 500) {
                        bitmapOfRipple = Bitmap.createScaledBitmap(bitmapOfRipple, bitmapOfRipple.getWidth() / 2, bitmapOfRipple.getHeight() / 2, true);
                    }
                    if (bitmapOfRipple != null) {
                        ThumbImage = ThumbnailUtils.extractThumbnail(bitmapOfRipple, 150, 150);

                        takePhoto.setVisibility(View.GONE);
                        thumnail.setImageBitmap(ThumbImage);
                        thumb_view.setVisibility(View.VISIBLE);
                    }
                }

        }
    }


    /**
     * Encodes the whole bitmap as JPEG at quality 100 into memory and returns the bytes.
     */
    public byte[] getBytesFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Does nothing when no view has focus, since the window token comes from the focused view.
     */
    public void hideSoftKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Uses the edit text's own window token, so it works even when that field is not focused.
     */
    public void hidePebbleKeyboard(EditText myEditText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(myEditText.getWindowToken(), 0);
    }

    //animation listeners
    private void createRippleAnimListener() {
        // Both the zoom animation and the composer slide-down reset the composer when they finish.
        zoomAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                onViewDismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        slide_down.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                onViewDismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Resets the composer to its empty state: text cleared, photo dropped and its thumbnail
     * hidden, photo and pebble buttons shown, tweeting off with its icon dimmed.
     */
    private void onViewDismiss() {

        image_view_share_twitter.setAlpha(.5f);
        isTweet = false;
        bitmapOfRipple = null;
        ThumbImage = null;
        picturePath = null;
        ripple_creator_view.setVisibility(View.GONE);
        ripple_txt.setText("");
        zoomAnimIV.setVisibility(View.GONE);
        thumb_view.setVisibility(View.GONE);
        takePhoto.setVisibility(View.VISIBLE);
        pebble.setVisibility(View.VISIBLE);

    }


    @Override
    protected void onStart() {
        super.onStart();
        // Paired with unregisterReceiver in onStop; each start registers once and each stop
        // unregisters once.
        registerReceiver(firstSpreadReceiver, firstSpreadFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(firstSpreadReceiver);
    }

    private void mTimer() {
        suggestion_header.startAnimation(firstrun_slide_down);
        suggestion_header.setVisibility(View.VISIBLE);
        // The suggestion header hides itself 5 seconds after the latest message unless it is
        // tapped or dismissed first.
        handlerTimer.removeCallbacks(runPush);
        handlerTimer.postDelayed(runPush, 5000);
    }

    /**
     * Cancels any slide-up still running before restarting it, then hides the header.
     */
    final Runnable runPush = new Runnable() {
        public void run() {
            firstrun_slide_up.cancel();
            suggestion_header.startAnimation(firstrun_slide_up);
            suggestion_header.setVisibility(View.GONE);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with activityPaused in onPause.
        ParseApplication.activityResumed();
       }

    @Override
    protected void onPause() {
        super.onPause();
        ParseApplication.activityPaused();
   }

    /**
     * Routing after a header tap. Without PUSH_RIPPLE_ID it goes to the profile if
     * goToProfileFromPush is set, or else to the top ripples tab (1) if
     * PropagateRippleTableViewController is set, clearing whichever flag it used. With an id it
     * opens RippleDetailActivity in feed mode with comments up, and the intent carries no ripple
     * id.
     */
    public void pushAction() {
        try {
            if (RippleUtil.PUSH_RIPPLE_ID == null) {
                if (RippleUtil.goToProfileFromPush) {
                    learnPointUpdate();
                    RippleUtil.goToProfileFromPush = false;

                }else if (RippleUtil.PropagateRippleTableViewController) {
                    indicator.setCurrentItem(1);
                    RippleUtil.PropagateRippleTableViewController = false;
                }
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            Intent intent = new Intent(HomeActivity.this, RippleDetailActivity.class);
            intent.putExtra(RippleDetailActivity.key_flag, RippleDetailActivity.Flag_FeedActivity);
            intent.putExtra(RippleDetailActivity.key_comments_up, RippleDetailActivity.Flag_CommentsUP);
            startActivity(intent);
        } catch (Exception e) {

        }
    }


    /**
     * Requires a signed-in user, since getCurrentUser can be null, as the checks in onCreate
     * allow.
     */
    public String getProfileUserId()
    {
        return ParseUser.getCurrentUser().getObjectId();
    }

    /**
     * Serves the prebuilt fragments from data by position and the tab icons from ICONS, with the
     * page count taken from ICONS.
     */
    class PagerAdapter extends FragmentPagerAdapter implements IconPagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return data[position];
        }

        @Override
        public int getIconResId(int index) {
            return ICONS[index];
        }

        @Override
        public int getCount() {
            return ICONS.length;
        }
    }
}
