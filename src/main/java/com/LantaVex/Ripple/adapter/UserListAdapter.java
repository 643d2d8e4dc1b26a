/*
 * Lists users with their username, level and a follow button whose drawable reflects
 * user.isFollowing. Rows are recycled through a ViewHolder stored in the view's tag, and build
 * attaches a fresh click listener on each bind. A click flips the flag and the drawable, and edits
 * the "following" id list of the current Parse user. It asks RippleService to adjust the followed
 * user's count, then writes the list back and saves the user in the background.
 */
package com.LantaVex.Ripple.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.LantaVex.Ripple.R;
import com.LantaVex.Ripple.models.User;
import com.LantaVex.Ripple.service.RippleService;
import com.LantaVex.Ripple.util.RippleUtil;
import com.parse.ParseUser;

import java.util.ArrayList;

public class UserListAdapter extends ArrayAdapter<User> {
    private Context context;
    private int layoutResID;
    private ArrayList<User> userList;
    private LayoutInflater inflater;
    private UserAdapterListener listener;

	public UserListAdapter(Context context, int layoutResourceId,
                           ArrayList<User> userList, UserAdapterListener l) {
		super(context, layoutResourceId, userList);

        this.listener = l;
        this.userList = userList;
        this.layoutResID = layoutResourceId;
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return userList.size();
    }

    @Override
    public User getItem(int position) {
        return userList.get(position);
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent){
        ViewHolder holder = null;
        
        if (convertView == null) {
            // Inflating against the parent without attaching keeps the root layout's layout
            // parameters; the ListView attaches the row itself.
            convertView = inflater.inflate(layoutResID, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.build(getItem(position), position);
        return convertView;
    }

	public class ViewHolder {
        private TextView username;
        private TextView level;
        private Button isFollowing;
        public boolean needInflate;

        private ViewHolder(View v) {
            username = (TextView) v.findViewById(R.id.username);
            username.setTypeface(RippleUtil.ROBOTO_REGULAR);
            level = (TextView) v.findViewById(R.id.level);
            level.setTypeface(RippleUtil.ROBOTO_THIN);
            isFollowing = (Button) v.findViewById(R.id.isFollowing);

        }

        /**
         * The click listener is replaced on every bind and captures this final user, so a recycled
         * row acts on the user it now shows.
         */
        public void build(final User user, int position) {
            username.setText(String.valueOf(user.username));
            level.setText(String.valueOf(user.level));

            // The button drawable is set on every bind because a recycled row may still show the
            // previous user's state.
            if (user.isFollowing) {
                isFollowing.setBackgroundResource(R.drawable.following);
            }
            else {
                isFollowing.setBackgroundResource(R.drawable.follow);
            }

            isFollowing.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The list is read at click time, so consecutive clicks on different rows
                    // build on each other's edits.
                    ArrayList<String> following = (ArrayList<String>) ParseUser.getCurrentUser().get("following");

                    // The local flag and the drawable change at once, without waiting for the
                    // save.
                    if (user.isFollowing) {
                        user.isFollowing = false;
                        isFollowing.setBackgroundResource(R.drawable.follow);
                        // Removes one matching id, and RippleService adjusts the count on the
                        // server side of the followed user.
                        following.remove(user.id);
                        RippleService.removeFromFollowingNumber(user.id);
                    }
                    else {
                        user.isFollowing = true;
                        isFollowing.setBackgroundResource(R.drawable.following);
                        following.add(user.id);
                        RippleService.addToFollowingNumber(user.id);
                    }

                    // The edited list is put back and saved in the background, so the click does
                    // not block; the outcome of the save is not checked here.
                    ParseUser.getCurrentUser().put("following", following);
                    ParseUser.getCurrentUser().saveInBackground();
                }
            });
        }
	}

    public interface UserAdapterListener{
        public void notifyDataChanged(int index);
    }
}
