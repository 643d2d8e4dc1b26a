/*
 * Shows one row per social account name in the given list, with an icon and a text. For the
 * signed-in user the text comes from the "accessibleProfiles" map of the Parse current user, which
 * is read on each bind. A missing or empty entry becomes an "Add your …" prompt. For any other
 * user the text comes from the profiles map passed in. Icons are chosen by case-insensitive name.
 */
package com.LantaVex.Ripple.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.LantaVex.Ripple.R;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;

public class SocialMediaAdapter extends ArrayAdapter<String> {
    /**
     * Unboxed in build, so it must not be null.
     */
    private Boolean isCurrentUser;
    private int layoutResID;
    private ArrayList<String> list;
    private HashMap<String, String> profiles;
    private LayoutInflater inflater;

	public SocialMediaAdapter(Context context, int layoutResourceId,
                              ArrayList<String> list, Boolean isCurrentUser, HashMap<String, String> profiles) {
		super(context, layoutResourceId, list);

        this.list = list;
        this.layoutResID = layoutResourceId;
        this.isCurrentUser = isCurrentUser;
        this.profiles = profiles;

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public String getItem(int position) {
        return list.get(position);
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent){
        // Rows are recycled through the ViewHolder stored as the view's tag.
        ViewHolder holder = null;
        
        if (convertView == null) {
            convertView = inflater.inflate(layoutResID, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.build(getItem(position),position);
        return convertView;
    }
	
	private class ViewHolder {
        
		private TextView text;
		private ImageView image;

        private ViewHolder(View v) {
            text = (TextView) v.findViewById(R.id.text);
            image = (ImageView)v.findViewById(R.id.social_media_img);
        }

        public void build(String account, int i) {
            if (isCurrentUser) {
                // Read again on every bind, so a change saved to the current user shows on the
                // next redraw.
                HashMap<String, String> sm = (HashMap<String, String>) ParseUser.getCurrentUser().<String>getMap("accessibleProfiles");

                // Only instagram, website and twitter set an icon. Any other name leaves whatever
                // icon the recycled row already had.
                if (account.equalsIgnoreCase("instagram")) {
                    image.setImageResource(R.drawable.instagram);
                }
                else if (account.equalsIgnoreCase("website")) {
                    image.setImageResource(R.drawable.website);
                }
                else if (account.equalsIgnoreCase("twitter")) {
                    image.setImageResource(R.drawable.twitter);
                }

                // For example, with the account name "twitter", a missing map, a missing key or an
                // empty value all show "Add your twitter"; a value such as "@name" is shown as it
                // is.
                if (sm == null) {
                    text.setText("Add your " + account);
                }
                else if (sm.get(account) == null) {
                    text.setText("Add your " + account);
                }
                else if (sm.get(account).equals("")) {
                    text.setText("Add your " + account);
                } else {
                    text.setText(sm.get(account));
                }
            } else {
                // No prompt here: a name with no entry in profiles passes a null value to setText.
                HashMap<String, String> sm = profiles;

                if (account.equalsIgnoreCase("instagram")) {
                    image.setImageResource(R.drawable.instagram);
                }
                else if (account.equalsIgnoreCase("website")) {
                    image.setImageResource(R.drawable.website);
                }
                else if (account.equalsIgnoreCase("twitter")) {
                    image.setImageResource(R.drawable.twitter);
                }

                text.setText(sm.get(account));
            }
        }
	}
}
