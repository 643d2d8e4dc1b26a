/*
 * Shows another user's profile over a paged list of their ripples. onCreate registers a refresh
 * receiver, starts LoadData, builds the header in objectIDs and then asks Parse for the user
 * record. LoadData's onPostExecute runs on the main thread only after onCreate returns, so its
 * adapter setup finds the views already bound. Each page comes from RippleService.getUserRipples
 * at an offset equal to the current list size, and a page shorter than 25 stops further loading.
 * Swipes and the follow button change local state first, then call RippleService or save the
 * current user, and send named broadcasts.
 */
package com.LantaVex.Ripple;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.LantaVex.Ripple.adapter.OtherUserAdapter;
import com.LantaVex.Ripple.adapter.SocialMediaAdapter;
import com.LantaVex.Ripple.fragments.FeedFragment;
import com.LantaVex.Ripple.models.Ripple;
import com.LantaVex.Ripple.models.RippleLevel;
import com.LantaVex.Ripple.service.RippleService;
import com.LantaVex.Ripple.util.AsyncTaskListener;
import com.LantaVex.Ripple.util.RippleUtil;
import com.flurry.android.FlurryAgent;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.universalImagedownloader.ImageLoader;
import com.wdullaer.swipeactionadapter.SwipeActionSwipeableCellAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Profile screen for another user: loads their header data from the "_User" record and pages their
 * ripples into a list whose row 0 is the profile header. The ripple, level and social lists are
 * static, so every instance of this screen shares them: each onCreate starts a new rippleList, and
 * a screen that comes back to the front points them at its own user again.
 */
public class OtherUserProfile extends FragmentActivity implements View.OnClickListener, AsyncTaskListener, OtherUserAdapter.OtherUserAdapterListener, SwipeActionSwipeableCellAdapter.SwipeActionListener{
    /**
     * Shared by every instance: rippleList is what the adapter shows, moreRippleList holds the
     * last page fetched by LoadNextData, and levelList is refilled from RippleService on each
     * profile load.
     */
    public static ArrayList<Ripple> rippleList = new ArrayList<Ripple>();
    public static ArrayList<Ripple> moreRippleList = new ArrayList<Ripple>();
    public static ArrayList<RippleLevel> levelList = new ArrayList<RippleLevel>();

    /**
     * socialMediaAccounts holds the account types that have a non-empty handle, in the map's key
     * order, and a tapped row's position indexes it. followerList holds the current user's
     * following ids; the follow button edits it and saves it back.
     */
    public static ArrayList<String> socialMediaAccounts = new ArrayList<String>();
    public static ArrayList<String> followerList = new ArrayList<String>();
    
    /**
     * Maps account type to handle, taken from the record's accessibleProfiles; it becomes null
     * when the record has none.
     */
    public static HashMap<String, String> socialMediaAccountDict = new HashMap<String, String>();
    
    /**
     * Static, so each objectIDs call points it at the newest screen's ListView, and noRipple reads
     * it through this field.
     */
    private static ListView rippled_list;
    OtherUserAdapter adapter;
    SocialMediaAdapter smAdapter;
    
    private TextView no_ripple_txt;
    private RelativeLayout no_text_view;
    private LoadData loadData;
    private LoadNextData loadNextData;
    // This screen's ripples, which rippleList points at while the screen is in front.
    private ArrayList<Ripple> ownRippleList;
    private ImageLoader imgLoader;
    protected SwipeActionSwipeableCellAdapter mAdapter;
    View view;

    private String userId;
	private TextView txt_user_name;
    private TextView txt_points_to_go;
    private TextView txt_following;
    private TextView txt_followers;
    private TextView txt_followinglabel;
    private TextView txt_reach;
    private TextView txt_followerlabel;
    private TextView txt_reachlabel;
    private TextView aboutMe;
    private TextView interestLabel;
    private TextView interests;
    private ImageView profile_image;
    private ImageView follow_image;
    private SeekBar pointSeek;
    
    private ListView socialMediaList;
    
    private SwipeRefreshLayout mSwipeRefreshLayout;
    
    /**
     * Set to false once a page shorter than 25 rows or an empty page arrives; onCreate and a swipe
     * refresh set it back to true.
     */
    boolean hasMoreRippleList = true;
    
    /**
     * Registered in onCreate and unregistered in onDestroy; an "updateOtherUserList" broadcast
     * redraws the list.
     */
    RefreshOtherList refreshOtherList = new RefreshOtherList();
    IntentFilter refreshOtherListFilter = new IntentFilter("updateOtherUserList");
    
    /**
     * Inflated in objectIDs and added as row 0, so every list position is one more than the
     * matching rippleList index.
     */
    ViewGroup header;

    /**
     * userId comes from the "userId" extra and stays null when there are no extras. The order
     * matters: objectIDs must run before loadProfileData, which touches mSwipeRefreshLayout at
     * once. LoadData may start earlier because its result is applied only after onCreate returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	userId = extras.getString("userId");
        }
        
        setContentView(R.layout.other_user_profile);
        
        // Reset paging state because the static rippleList may still hold the previous user's
        // ripples; a new list leaves a profile screen below its own and makes the first LoadData
        // request start at offset 0.
        hasMoreRippleList = true;
        rippleList = new ArrayList<Ripple>();
        registerReceiver(refreshOtherList, refreshOtherListFilter);
        
        RippleUtil.SORT_METHOD = 0;
        
        // Offline, no load starts here and the list stays empty until a swipe refresh.
        if (RippleUtil.isInternetAvailable(this)) {
        	noRipple(true);
            loadData = new LoadData();
            loadData.execute();
        } 
        
        objectIDs(); 
        
        // The header loads only when online and a user is signed in.
        if (RippleUtil.isInternetAvailable(this) && ParseUser.getCurrentUser() != null) {
            loadProfileData(userId);
        }
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Pairs with registerReceiver in onCreate.
    	unregisterReceiver(refreshOtherList);
    }

    /**
     * Binds this screen's views and builds the header from the shared profile layout. It hides
     * that layout's top bar, settings gear, sort view and seek bar, and sets the follow image from
     * whether userId is in the current user's "following" list. It keeps that image hidden until
     * loadProfileData finds the record.
     */
    private void objectIDs() {
        ImageView back_btn = (ImageView)findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
     
        mSwipeRefreshLayout = (SwipeRefreshLayout) this.findViewById(R.id.activity_rippled_swipe_refresh_layout);
        mSwipeRefreshLayout.setColorScheme(R.color.yellow_color, R.color.yellow_color, R.color.yellow_color, R.color.yellow_color);
        mSwipeRefreshLayout.setOnRefreshListener(swipeListener);
        
        LayoutInflater inflater = getLayoutInflater();
        
        no_ripple_txt = (TextView) findViewById(R.id.no_ripple_txt);
        no_text_view = (RelativeLayout) findViewById(R.id.no_ripple_txt_view);
         
        RelativeLayout background_view = (RelativeLayout)findViewById(R.id.background_view_dialog);
        background_view.setVisibility(View.GONE);
        background_view.setOnClickListener(this);
        
        rippled_list = (ListView) findViewById(R.id.rippled_list);
        rippled_list.setFocusable(false);
        rippled_list.setFocusableInTouchMode(false);
        
        imgLoader = new ImageLoader(this);

        header = (ViewGroup) inflater.inflate(R.layout.activity_profile, rippled_list, false);  
        
        txt_user_name = (TextView) header.findViewById(R.id.txt_user_name);
        txt_points_to_go = (TextView) header.findViewById(R.id.txt_points_to_go);
        txt_points_to_go.setVisibility(View.GONE);
        txt_following = (TextView) header.findViewById(R.id.txt_following);
        txt_followers = (TextView) header.findViewById(R.id.txt_followers);
        txt_followinglabel = (TextView) header.findViewById(R.id.followingLabel);

        txt_reach = (TextView) header.findViewById(R.id.txt_reach);
        txt_reachlabel = (TextView) header.findViewById(R.id.reachlabel);
        txt_followerlabel = (TextView) header.findViewById(R.id.followerLabel);
        profile_image = (ImageView) header.findViewById(R.id.profile_img);
        aboutMe = (TextView) header.findViewById(R.id.about_me);
        interestLabel = (TextView) header.findViewById(R.id.interestslabel);
        interests = (TextView) header.findViewById(R.id.interests);

        follow_image = (ImageView)header.findViewById(R.id.follow_friends);
        
        socialMediaList = (ListView)header.findViewById(R.id.social_media_list);
        socialMediaList.setOnItemClickListener(socialMediaClickListener);
        
        follow_image.setOnClickListener(this);
        
        RelativeLayout top_header_view = (RelativeLayout) header.findViewById(R.id.top_header_view);
        top_header_view.setVisibility(View.GONE);
        ImageButton setting_gear = (ImageButton) header.findViewById(R.id.setting_gear);
        setting_gear.setVisibility(View.GONE);
        RelativeLayout sort_by_anim_view = (RelativeLayout) header.findViewById(R.id.sort_by_anim_view);
        sort_by_anim_view.setVisibility(View.GONE);        
        
        // The follow toggle button in the header
        ImageButton headerFollowButton = (ImageButton) header.findViewById(R.id.follow_friends);
        headerFollowButton.setVisibility(View.VISIBLE);

        pointSeek = (SeekBar)header.findViewById(R.id.seekBar);
        pointSeek.setVisibility(View.GONE);
        pointSeek.setEnabled(false);
        
        // When the current user has no "following" value, followerList keeps whatever list it
        // already held: either the empty initial one or another screen's.
        if (ParseUser.getCurrentUser().get("following") != null) {
        	followerList = (ArrayList<String>) ParseUser.getCurrentUser().get("following");
        }
        
        if (followerList != null && followerList.contains(userId)) {
        	follow_image.setImageResource(R.drawable.following_label);
        } else {
        	follow_image.setImageResource(R.drawable.follow_label);
        }
        follow_image.setVisibility(View.GONE);
        
        if (header != null) {
            // Added as a non-selectable header with no data, so it becomes row 0; hasActions and
            // onSwipe subtract one for it.
            rippled_list.addHeaderView(header, null, false);
        }
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Another profile opened over this one took the shared lists; they show this user again.
    	if (ownRippleList != null && rippleList != ownRippleList) {
    		rippleList = ownRippleList;
    		adapter.notifyDataChanged(rippleList);
    		// Reloading the record also rebuilds socialMediaAccounts and socialMediaAccountDict,
    		// which the other screen replaced and which the click listener reads.
    		loadProfileData(userId);
    	}
    }
    
    
    /**
     * Redraws from whatever rippleList holds at that moment; it fetches nothing.
     */
    public class RefreshOtherList extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		adapter.notifyDataChanged(rippleList);
    	}
    }
    
    /**
     * Turns a tapped social row into an action. Position indexes socialMediaAccounts, and the
     * handle comes from socialMediaAccountDict. A website handle opens ArticelLinkDetail with the
     * handle as both title and link. Instagram and Twitter open their app when it is installed, or
     * else their web profile in ArticelLinkDetail. Any other account type does nothing.
     */
    AdapterView.OnItemClickListener socialMediaClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		   String accountType = socialMediaAccounts.get(position);
		   
		   String handle = socialMediaAccountDict.get(accountType);
		   
		   if (accountType.equalsIgnoreCase("website")) {
			   Intent postToBrowser = new Intent(OtherUserProfile.this, ArticelLinkDetail.class);
			   postToBrowser.putExtra("title",handle);
	           postToBrowser.putExtra("articelLink",handle);
			   startActivity(postToBrowser);
		   }
		   if (accountType.equalsIgnoreCase("instagram")) {
			   // getLaunchIntentForPackage returns null when the package is not installed, which
			   // selects the in-app browser branch.
			   if (getPackageManager().getLaunchIntentForPackage("com.instagram.android") != null) {
				    Intent intentIG = new Intent(Intent.ACTION_VIEW);
				    intentIG.setData(Uri.parse("http://instagram.com/_u/"+ handle));
				    intentIG.setPackage("com.instagram.android");
				    startActivity(intentIG);
			   } else {
				   Intent postToBrowser = new Intent(OtherUserProfile.this, ArticelLinkDetail.class);
		           postToBrowser.putExtra("title",handle);
		           postToBrowser.putExtra("articelLink","https://instagram.com/" + handle);
				   startActivity(postToBrowser);
			   }
		   }
		   
		   if (accountType.equalsIgnoreCase("twitter")) {
			   if (getPackageManager().getLaunchIntentForPackage("com.twitter.android") != null) {
				    Intent intentTwitter = new Intent(Intent.ACTION_VIEW);
				    intentTwitter.setData(Uri.parse("twitter://user?screen_name="+ handle));
				    intentTwitter.setPackage("com.twitter.android");
				    startActivity(intentTwitter);
			   } else {
				   Intent postToBrowser = new Intent(OtherUserProfile.this, ArticelLinkDetail.class);
		           postToBrowser.putExtra("title",handle);
		           postToBrowser.putExtra("articelLink","https://twitter.com/" + handle);
				   startActivity(postToBrowser);
			   }
		   }
		}        
    };

    /**
     * Starts the detail screen with extras marking this screen as the source and the position as a
     * String; for example, 3 is sent as "3".
     */
    @Override
    public void segueToRippleDetail(int postion, boolean commentsup) {
        Intent i = new Intent(this, RippleDetailActivity.class);	
        i.putExtra(RippleDetailActivity.key_flag, RippleDetailActivity.Flag_OtherUserProfileActivity);
        i.putExtra(RippleDetailActivity.key_postion, String.valueOf(postion));
        i.putExtra(RippleDetailActivity.key_comments_up, RippleDetailActivity.Flag_CommentsUP);
        startActivity(i);
     }
    
    /**
     * Handles the first page; the parameter is the list LoadData just fetched. With 25 rows more
     * may follow, so hasMoreRippleList stays true; with 12 it becomes false. An empty result calls
     * noRipple(false), which shows the no-ripples text because rippleList is empty.
     */
    @Override
    public void onSucess(ArrayList<Ripple> rippleList){
    	mSwipeRefreshLayout.setRefreshing(false);
    	if(rippleList.size() > 0) {
            if (rippleList.size() < 25) {
            	hasMoreRippleList = false;
            } else {
            	hasMoreRippleList = true;
            }
            adapter.notifyDataChanged(rippleList);
            noRipple(true);       
            no_text_view.setVisibility(View.GONE);
        } else {
            noRipple(false);
        }					
	}
    
    /**
     * Returns null when the screen was started without extras.
     */
    public String getProfileUserId() {
		return userId;
	}
    
    /**
     * Appends a page from LoadNextData to the shared rippleList. Example: with 25 rows shown, a
     * page of 25 makes 50 and paging continues, while a page of 7 makes 32 and stops it.
     */
    public void onSuccessMoreRipples(ArrayList<Ripple> addedRippleList){
    	mSwipeRefreshLayout.setRefreshing(false);
    	// An empty page ends paging too.
    	if(addedRippleList.size() > 0) {
            if (addedRippleList.size() < 25) {
            	hasMoreRippleList = false;
            } else {
            	hasMoreRippleList = true;
            }
            rippleList.addAll(addedRippleList);
            adapter.notifyDataChanged(rippleList);
            noRipple(true);
         } else {
            hasMoreRippleList = false;
         }
	}
    
    /**
     * Fetches the user's record in the background and fills the header in the Parse callback on
     * the main thread. The refresh spinner is stopped at once, not when the query finishes. A null
     * result leaves the header as it was. Any exception inside the callback is swallowed, so
     * fields after the failing step keep their earlier values.
     */
    private void loadProfileData(String userId) {
    	levelList = RippleService.getRippleLevels();
        ParseQuery<ParseObject> progressQuery = ParseQuery.getQuery("_User");
        progressQuery.getInBackground(userId, new GetCallback<ParseObject>() {
            public void done(ParseObject result, ParseException e) {
            	try {
            		if (result != null) {
            			follow_image.setVisibility(View.VISIBLE);
            			// A new list for each load, so repeated loads do not add the same account
            			// rows twice.
            			socialMediaAccounts = new ArrayList<String>();
            			
                        if (result.get("followingNumber") != null) {
                        	// The followers field shows the record's followingNumber, which
                        	// onClick also moves by one locally.
                        	txt_followers.setText(result.get("followingNumber").toString());
                        } else {
                        	txt_followers.setText("0");
                        }
                        
                        ArrayList<String> following = (ArrayList<String>) result.get("following");
                        
                        if (following != null) {
                        	// The following count is the size of the profiled user's own
                        	// "following" list.
                        	txt_following.setText(Integer.toString(following.size()));

                        } else {
                        	txt_following.setText("0");
                        }

                        // 0 when "reach" is missing.
                        int reach = result.getInt("reach");
                        
                        txt_user_name.setText(result.get("username").toString());

                        if (result.get("reach") != null) {
                        	txt_reach.setText(result.get("reach").toString());
                        } else {
                        	txt_reach.setText("0");
                        }

                        // null when the record has no "accessibleProfiles": no social list.
                        socialMediaAccountDict = (HashMap<String, String>) result.<String>getMap("accessibleProfiles");
                        
                        txt_followers.setTextColor(getResources().getColor(R.color.black));
                        txt_following.setTextColor(getResources().getColor(R.color.black));
                        txt_reach.setTextColor(getResources().getColor(R.color.black));
                        
                        txt_reachlabel.setTextColor(Color.parseColor("#666666"));
                        txt_followerlabel.setTextColor(Color.parseColor("#666666"));
                        txt_followinglabel.setTextColor(Color.parseColor("#666666"));
                     
                        if (result.get("profileImg") != null) {
	                        ParseFile imageFile = (ParseFile)result.get("profileImg");	                        
	                        // The image comes from a second background call; on error
	                        // profile_image keeps what it already shows.
	                        imageFile.getDataInBackground(new GetDataCallback() {
							    public void done(byte[] data, ParseException e) {
							        if (e == null) {
							            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
							            profile_image.setImageBitmap(bmp);
							        }
							    }
							});
                        }
                        
                        if (result.get("aboutMe") != null) {
                        	aboutMe.setVisibility(View.VISIBLE);
                        	aboutMe.setText(result.get("aboutMe").toString());
                        	aboutMe.setTextColor(getResources().getColor(R.color.black));
                        } else {
                        	aboutMe.setVisibility(View.GONE);
                        }
                        
                        if (result.get("interests") != null) {
                        	interests.setVisibility(View.VISIBLE);
                        	interestLabel.setVisibility(View.VISIBLE);
                        	interests.setText(result.get("interests").toString());
                        	interests.setTextColor(getResources().getColor(R.color.black));
                        } else {
                        	interestLabel.setVisibility(View.GONE);
                        	interests.setVisibility(View.GONE);
                        }
                        
                        if (socialMediaAccountDict != null && !socialMediaAccountDict.isEmpty()) {
                          // Only list accounts that have a non-empty handle
                          for(String s : socialMediaAccountDict.keySet()){
                        	  if (!socialMediaAccountDict.get(s).equals("")) {
                        		  socialMediaAccounts.add(s);
                        	  }
                          }
                          
          				  ViewGroup.LayoutParams params = socialMediaList.getLayoutParams();
          				  // Height is 150 per listed account, so 3 accounts give 450; if every
          				  // handle is empty the height becomes 0.
          				  params.height = socialMediaAccounts.size() * 150;
          				  
          				  socialMediaList.setLayoutParams(params);
          				  smAdapter = new SocialMediaAdapter(OtherUserProfile.this, R.layout.row_social_media, socialMediaAccounts, false, socialMediaAccountDict);
          				  socialMediaList.setAdapter(smAdapter);
                        }
                        // Refreshes the fetched object in the background; nothing here reads the
                        // refreshed values back into the header.
                        result.fetchInBackground();
            		} 
            	} catch (Exception ex) {
            		
            	}                
            }
        });    
        
        mSwipeRefreshLayout.setRefreshing(false);
    }
    
   
    SwipeRefreshLayout.OnRefreshListener swipeListener = new SwipeRefreshLayout.OnRefreshListener() {			
		@Override
		public void onRefresh() {			
			// Clears and redraws before reloading, so LoadData requests offset 0; before the first
			// load has set the adapter there is nothing to redraw.
			hasMoreRippleList = true;
			rippleList.clear();
			if (adapter != null) adapter.notifyDataChanged(rippleList);
			if (RippleUtil.isInternetAvailable(OtherUserProfile.this)) {
				loadData = new LoadData();
	            loadData.execute();
				noRipple(true);
			} else {
				// Offline, the cleared list stays empty, the spinner stops and the no-ripples text
				// appears.
				mSwipeRefreshLayout.setRefreshing(false);
				noRipple(false);
			}	
		}
	};
	
	@Override
    public void onLoadNext() {
		// Called by the adapter near the end of the list; one load at a time, so a page is not
		// asked for twice from the same offset.
		if (hasMoreRippleList && (loadNextData == null || loadNextData.getStatus() == AsyncTask.Status.FINISHED)) {
            loadNextData = new LoadNextData();
            loadNextData.execute();
		}
    }
	
    /**
     * Fetches the next page off the main thread into moreRippleList, offset by the rows already
     * held, then passes it to onSuccessMoreRipples on the main thread. Example: with 25 rows held,
     * the request starts at 25.
     */
    class LoadNextData extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
        	System.out.println("@@@@>>onPreExecute");
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
        	System.out.println("@@@@>>doInBackground");
        	moreRippleList = RippleService.getUserRipples(rippleList.size(), userId);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            System.out.println("@@@@>>onPostExecute");
            onSuccessMoreRipples(moreRippleList);
            super.onPostExecute(result);
        }
    }
    
    /**
     * Loads the first page into rippleList, offset by its size, which onCreate and a refresh set
     * to 0. Each run builds a new OtherUserAdapter, wraps it in the swipe adapter and binds that
     * wrapper, which replaces the first setAdapter.
     */
    class LoadData extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
        	System.out.println("@@@@>>onPreExecute");
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            rippleList = RippleService.getUserRipples(rippleList.size(), userId);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            System.out.println("@@@@>>onPostExecute");
            // Kept so onResume can restore it after another profile screen replaces the shared
            // list.
            ownRippleList = rippleList;
        	try {
        		 adapter = new OtherUserAdapter(OtherUserProfile.this, R.layout.custom_row, rippleList, imgLoader, OtherUserProfile.this);
                 
        		 rippled_list.setAdapter(adapter);
        		 
        		 
        		 mAdapter = new SwipeActionSwipeableCellAdapter(adapter);
        		 mAdapter.setSwipeActionListener(OtherUserProfile.this).setListView(rippled_list);
        		 
                 // Backgrounds for directions -2, -1, 2 and 1, the same values onSwipe maps to
                 // dismiss (negative) and spread (positive).
                 mAdapter.addBackground(-2, R.layout.row_bg_left_far)
         						 .addBackground(-1, R.layout.row_bg_left)
         						 .addBackground(2, R.layout.row_bg_right_far)
         						 .addBackground(1, R.layout.row_bg_right);
        		 
        		 rippled_list.setAdapter(mAdapter);
        		 
        	} catch (Exception ex) {
        	     // On failure the error is only printed, and onSucess still runs with the fetched
        	     // list.
        	     System.out.println("@@@@>>ERROR ERROR ERROR: " + ex);
        	}
            
            onSucess(rippleList);
            super.onPostExecute(result);
        }
    }
    
    /**
     * With visible false it shows the no-ripples text only when rippleList is empty, and hides the
     * empty view otherwise; with visible true it hides only the text. The call in onCreate runs
     * before objectIDs has bound the views, so it throws there and the catch skips the update.
     */
    private void noRipple(boolean visible){
    	
        try{
      	   int count= rippled_list.getAdapter().getCount();
      		   if(visible == false){
       		  	 if (rippleList.size() > 0) {
      				 no_text_view.setVisibility(View.GONE);
      			 } else {
      				 no_text_view.setVisibility(View.VISIBLE);
      				 no_ripple_txt.setVisibility(View.VISIBLE);
      				 no_ripple_txt.setText("no ripples for this user.");
      			 }
            } else {
             no_ripple_txt.setVisibility(View.GONE);
            }
   		 
        }catch (Exception e) {
        } 
    }
    
    /**
     * The follow button toggles userId in the current user's following list, moves the shown
     * followers count by one and asks RippleService to change the record's followingNumber. It
     * then saves the current user in the background. Example: "4" becomes "3" on unfollow, or "5"
     * on follow; from "0" an unfollow keeps "0" and skips the service call.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()) {

        //Follow button toggle
        case R.id.follow_friends:
        	if (followerList.contains(userId)) {
        		followerList.remove(userId);
        		follow_image.setImageResource(R.drawable.follow_label);
        		// If txt_followers is 0 then there are no followers and it shouldn't go negative
        		if (txt_followers.getText().toString().equals("0") == false) {
        			int followers = Integer.valueOf(txt_followers.getText().toString()) - 1;
            		txt_followers.setText(String.valueOf(followers));
            		RippleService.removeFromFollowingNumber(userId);
        		} else {
        			txt_followers.setText("0");
        		}
        		
        	} else {
            	followerList.add(userId);
            	follow_image.setImageResource(R.drawable.following_label);
            	int followers = Integer.valueOf(txt_followers.getText().toString()) + 1;
        		txt_followers.setText(String.valueOf(followers));
        		RippleService.addToFollowingNumber(userId);
            }
        	// The whole edited list is written back, not a single id.
        	ParseUser.getCurrentUser().put("following", followerList);
			ParseUser.getCurrentUser().saveInBackground();
        	break;
        	case R.id.back_btn:
        	onBackPressed();
        	break;
        }
    }  
    
    /**
     * Row 0 is the header and has no actions. Other rows allow a swipe only while their ripple's
     * actedUponState is 0; dismissRipple sets it to 2 and spreadRipple to 1. Example: list
     * position 3 checks rippleList index 2.
     */
    @Override
    public boolean hasActions(int position) {
    	if (position == 0) return false;
    	
    	if (rippleList.get(position - 1).actedUponState == 0) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * Rows are never removed by the swipe adapter; an acted-on row stays in the list with its new
     * state.
     */
    @Override
    public boolean shouldDismiss(int position, int direction) {
        return false;
    }
    
    /**
     * Each entry pairs a list position with a direction: -1 or -2 dismisses, 1 or 2 spreads, and
     * any other value is ignored.
     */
    @Override
    public void onSwipe(int[] positionList, int[] directionList) {
      for (int i = 0; i < positionList.length; i++) {
        int direction = directionList[i];
        // We subtract one from the position because of the header view
        int position = positionList[i] - 1;
        switch (direction) {
          case -1:
        	dismissRipple(position);
            break;
          case -2:
        	dismissRipple(position);
            break;
          case 1:
            spreadRipple(position);
            break;
          case 2:
            spreadRipple(position);
            break;
          default:
            break;
        }
      }
    }
    
    /**
     * Takes a rippleList index already shifted past the header. It marks the ripple as dismissed
     * (2) and redraws before the service call. Ripples with a miniRippleId go through
     * dismissRipple, and all others through dismissSwipeableRipple.
     */
    @Override
    public void dismissRipple(int position) {
        Ripple ripple = rippleList.get(position);
        rippleList.get(position).actedUponState = 2;
        adapter.notifyDataChanged(rippleList);
        if (ripple.miniRippleId != null) {
        	RippleService.dismissRipple(ripple);
        } else {
        	RippleService.dismissSwipeableRipple(ripple);
        }
        // Two point broadcasts go out, "addPoints" first and then "incrementPoints".
        Intent pointsIncrementor = new Intent("addPoints");
        sendBroadcast(pointsIncrementor);
        
        Intent pointsIncrementer = new Intent("incrementPoints");
        sendBroadcast(pointsIncrementer);
			
		// The static field is set before the broadcast, because the intent carries no extras
		// naming the ripple.
		FeedFragment.rippleToRemove = ripple;
		Intent i = new Intent("removeRipplesFromHomeFeed");
		sendBroadcast(i);
		
		// The same params map goes to both Flurry and Parse analytics, tagging the event with this
		// feed.
		Map<String, String> feedViewFlurryParams = new HashMap<String, String>();
		feedViewFlurryParams.put("feed", "user_profile_feed");
        FlurryAgent.logEvent("Ripple_Dismissed", feedViewFlurryParams);
        ParseAnalytics.trackEventInBackground("RippleDismissed", feedViewFlurryParams);    
    }
    
    /**
     * Works like dismissRipple, but with state 1 and the propagate calls; it also sends
     * "spreadRefresh" and sends the two point broadcasts in the opposite order.
     */
    @Override
    public void spreadRipple(int position) {        
        Ripple mRipple = rippleList.get(position);
        rippleList.get(position).actedUponState = 1;
        adapter.notifyDataChanged(rippleList);
        if (mRipple.miniRippleId != null) {
        	RippleService.propagateRipple(mRipple);
        } else {
        	RippleService.propagateSwipeableRipple(mRipple);
        }
        Intent pointsIncrementer = new Intent("incrementPoints");
		sendBroadcast(pointsIncrementer);
		
		Intent pointsIncrementor = new Intent("addPoints");
        sendBroadcast(pointsIncrementor);
		
		Intent refreshSpreadRipples = new Intent("spreadRefresh");
		sendBroadcast(refreshSpreadRipples);
		
		// Set before broadcasting, as in dismissRipple.
		FeedFragment.rippleToRemove = mRipple;
		Intent i = new Intent("removeRipplesFromHomeFeed");
		sendBroadcast(i);
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("feed", "user_profile_feed");
		ParseAnalytics.trackEventInBackground("RipplePropagated", params);
		FlurryAgent.logEvent("Ripple_Spread", params);
    }
}
