/*
 * Lists users either as search results or as the people the current Parse user follows, with the
 * mode chosen by the show_search extra. In search mode the list starts empty and the keyboard is
 * forced open, and submitting a query runs GetData; in the other mode GetData loads the following
 * list at once. GetData clears userList on the UI thread, replaces it in the background through
 * RippleService, then sets a new UserListAdapter or shows an empty-state message. onResume
 * refreshes each row's follow state from the user's "following" array, and tapping a row opens
 * OtherUserProfile with that user's id.
 */
package com.LantaVex.Ripple;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.LantaVex.Ripple.adapter.UserListAdapter;
import com.LantaVex.Ripple.models.User;
import com.LantaVex.Ripple.service.RippleService;
import com.parse.ParseUser;

import java.util.ArrayList;

public class UserListActivity extends FragmentActivity implements
        View.OnClickListener, UserListAdapter.UserAdapterListener {

    private ListView listView;
    private RelativeLayout searchBar;
    SearchView searchView;
    TextView title;
    private TextView header;
    private RelativeLayout noUserTextView;
    private TextView noUserText;

    /**
     * Key of the extra that onCreate reads; the value Flag_showSearch picks search mode, and any
     * other value picks the following list.
     */
    public static String key_show_search = "show_search";
    public static String Flag_showSearch = "flagshowsearch";
    public static String Flag_hideSearch = "flaghidesearch";
    /**
     * Read by GetData on its background thread to choose which RippleService call fills the list.
     */
    public boolean showSearch;

    /**
     * Shared by GetData, onResume and the row click listener; doInBackground assigns a new list
     * object, so positions refer to the latest load.
     */
    public ArrayList<User> userList = new ArrayList<User>();
    UserListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_list);
        objectIDs();

        Bundle bundle = getIntent().getExtras();
        // A mode is set up only when the extras hold key_show_search; without that key nothing is
        // shown or loaded.
        if (bundle.containsKey(key_show_search)) {
            String flag = bundle.getString(key_show_search);

            if (flag.equals(Flag_showSearch)) {
                showSearch = true;
                searchBar.setVisibility(View.VISIBLE);
                noUserTextView.setVisibility(View.VISIBLE);
                noUserText.setText("Search for a user...");
                header.setText("User Search");
                searchView.requestFocus();
                // SHOW_FORCED opens the keyboard at once for the focused search field.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

            } else {
                hideKeyboard(searchView);
                showSearch = false;
                searchBar.setVisibility(View.GONE);
                noUserTextView.setVisibility(View.GONE);
                header.setText("Users Following:");
                new GetData().execute();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Example: following holds ids a and b and the rows are a and c, so a becomes following
        // and c becomes not following.
        ArrayList<String> followingIds = (ArrayList<String>) ParseUser.getCurrentUser().get("following");

        // Skipped until a non-empty load has filled the list, since adapter may still be null
        // before then.
        if (userList.size() > 0) {

            for (User user : userList) {

                if (!followingIds.contains(user.id))
                    user.isFollowing = false;
                else
                    user.isFollowing = true;
            }

            adapter.notifyDataSetChanged();
        }
    }

    private void objectIDs() {
        searchBar = (RelativeLayout) findViewById(R.id.search_bar);
        searchView = (SearchView) findViewById(R.id.search_view);
        listView = (ListView) findViewById(R.id.user_list);
        header = (TextView) findViewById(R.id.text_heading);
        noUserTextView = (RelativeLayout) findViewById(R.id.no_user_txt_view);
        noUserText = (TextView) findViewById(R.id.no_user_txt);

        ImageView backBtn = (ImageView) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);

        listView.setOnItemClickListener(listClickListener);
        searchView.setOnQueryTextListener(queryTextListener);
        searchView.setIconified(false);
    }

    @Override
    public void notifyDataChanged(int position) {
        try {
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                hideKeyboard(searchView);
                onBackPressed();
                break;

            default:
                break;
        }
    }

    AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position,
                                long id) {

            // The position indexes userList, which is the same list the adapter holds after a
            // non-empty load.
            User userItem = userList.get(position);
            Intent intent = new Intent(UserListActivity.this,
                    OtherUserProfile.class);
            intent.putExtra("userId", userItem.id);
            startActivity(intent);
        }
    };

    SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

        // Typing alone loads nothing; only a submitted query starts GetData.
        @Override
        public boolean onQueryTextChange(String newText) {
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {

            new GetData().execute();
            return true;
        }
    };

    /**
     * Works in three steps in order: clear on the UI thread, fetch in the background, then show
     * the result on the UI thread.
     */
    public class GetData extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Cleared on the UI thread and shown at once; doInBackground then replaces the list
            // object, and the old adapter keeps the cleared one until a new adapter is set.
            userList.clear();
            if (adapter != null) adapter.notifyDataSetChanged();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The search text is read from the background thread; in following mode the query is
            // ignored.
            if (showSearch)
                userList = RippleService.getSearchResults(searchView.getQuery()
                        .toString());

            else
                userList = RippleService.getFollowingUsers();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            hideKeyboard(searchView);
            // A new adapter is built per non-empty load; an empty load leaves the old adapter
            // with its cleared list.
            if (userList.size() > 0) {
                noUserTextView.setVisibility(View.GONE);
                adapter = new UserListAdapter(UserListActivity.this,
                        R.layout.user_cell, userList, UserListActivity.this);
                listView.setAdapter(adapter);
            } else {
                noUserTextView.setVisibility(View.VISIBLE);
                if(showSearch)
                    noUserText.setText("There are no results for this search.");
                else
                    noUserText.setText("You are not following anyone. Search for people to follow.");
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Hides the soft keyboard for the window that the given view belongs to; flag 0 adds no extra
     * hide conditions.
     */
    public void hideKeyboard(SearchView search) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
    }
}
