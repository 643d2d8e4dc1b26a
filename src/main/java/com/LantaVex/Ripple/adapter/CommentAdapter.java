/*
 * Binds Comment objects to list rows, inflating a row layout only when no recycled view is
 * available and caching its text views in a ViewHolder stored as the view's tag. For each row,
 * build turns web addresses in the comment text into spans whose click opens ArticelLinkDetail
 * inside the app. It also shows the creator's name, city and a formatted time, and makes the name
 * open OtherUserProfile for users other than the one logged in. The caller's touch listener is
 * attached to the row view on every bind.
 */
package com.LantaVex.Ripple.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.LantaVex.Ripple.ArticelLinkDetail;
import com.LantaVex.Ripple.OtherUserProfile;
import com.LantaVex.Ripple.R;
import com.LantaVex.Ripple.models.Comment;
import com.LantaVex.Ripple.util.RippleUtil;
import com.parse.ParseUser;

import java.util.ArrayList;

/**
 * getCount and getItem read the list passed in directly rather than going through ArrayAdapter's
 * own storage; the same list object is also handed to the superclass.
 */
public class CommentAdapter extends ArrayAdapter<Comment> {

    private ArrayList<Comment> list;
    private int layoutResID;

    private LayoutInflater inflater;
    private Context context;
    /**
     * Package-private and set once; getView attaches it to every row, including recycled ones.
     */
    View.OnTouchListener onTouchListener;

    public CommentAdapter(Context context, int layoutResourceId, ArrayList<Comment> commentList, View.OnTouchListener onTouchListener) {
        super(context, layoutResourceId, commentList);
        list = commentList;
        this.onTouchListener = onTouchListener;
        layoutResID = layoutResourceId;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Comment getItem(int position) {
        return list.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A null convertView means no recycled row is available, so a new one is inflated and its
        // ViewHolder is stored as the tag; later binds of that view skip the findViewById lookups.
        // Inflating with a null parent means the root's XML layout_* attributes are not applied.
        if (convertView == null) {
            convertView = inflater.inflate(layoutResID, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Set on every bind, not only at inflation, because the same view object is reused for
        // other rows.
        convertView.setOnTouchListener(onTouchListener);


        holder.build(getItem(position), position);
        return convertView;
    }

    /**
     * Holds the four text views of one row and applies their fonts once, when the holder is
     * created.
     */
    private class ViewHolder {
        private TextView txt_user_name;
        private TextView txt_comment;
        private TextView creatorCity;



        private TextView txt_time;

        private ViewHolder(View view) {
            txt_comment = (TextView) view.findViewById(R.id.text_comment);
            txt_comment.setTypeface(RippleUtil.ROBOTO_REGULAR);


            txt_user_name = (TextView) view.findViewById(R.id.text_user_name);
            txt_user_name.setTypeface(RippleUtil.ROBOTO_BOLD);

            txt_time = (TextView) view.findViewById(R.id.text_time);
            txt_time.setTypeface(RippleUtil.ROBOTO_THIN);

            creatorCity = (TextView) view.findViewById(R.id.creatorCity);
            creatorCity.setTypeface(RippleUtil.ROBOTO_THIN);
        }

        public void build(final Comment comment, int position) {
            // Linkify adds a URLSpan over each web address found in the comment, and the loop then
            // swaps each one for two spans on the same range.
            Spannable spannable = new SpannableString(comment.commentText);
            Linkify.addLinks(spannable, Linkify.WEB_URLS);

            URLSpan[] urlSpans = spannable.getSpans(0, spannable.length(), URLSpan.class);
            for (URLSpan urlSpan : urlSpans) {
                // LinkSpan carries the in-app click handling. The original URLSpan is removed so
                // its own handling no longer applies to that range.
                LinkSpan linkSpan = new LinkSpan(urlSpan.getURL());
                int start = spannable.getSpanStart(urlSpan);
                int end = spannable.getSpanEnd(urlSpan);
                spannable.setSpan(linkSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.removeSpan(urlSpan);

                // URLSpanNoUnderline only changes drawing: it drops the underline but keeps the
                // link colour set by URLSpan.
                URLSpanNoUnderline span = new URLSpanNoUnderline(urlSpan.getURL());
                spannable.setSpan(span, start, end, 0);


            }

            // LinkMovementMethod is what lets taps on the spans reach their onClick; without it
            // the links would be drawn but not clickable.
            txt_comment.setMovementMethod(LinkMovementMethod.getInstance());
            txt_comment.setText(spannable, TextView.BufferType.SPANNABLE);

            // A missing city may arrive as null or as the literal text "null" in any letter case,
            // and both leave the city view empty. Clearing it matters because a recycled row may
            // still show the previous comment's city.
            if (comment.city == null || comment.city.equalsIgnoreCase("null")) {

                txt_user_name.setText(comment.creatorUsername);
                creatorCity.setText("");

            } else {
                txt_user_name.setText(comment.creatorUsername);
                creatorCity.setText(comment.city);
                System.out.println("AAAA IF" + comment.city);
            }

            txt_time.setText(RippleUtil.dateTransform(comment.createdAt));


            // A new listener is created on each bind so that it captures this row's comment.
            // Tapping the logged-in user's own name does nothing; any other name opens that user's
            // profile with creatorId passed as a string extra.
            txt_user_name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!comment.creatorUsername.equals(ParseUser.getCurrentUser().getUsername())) {
                        Intent intent = new Intent(context, OtherUserProfile.class);
                        intent.putExtra("userId", comment.creatorId.toString());
                        context.startActivity(intent);
                    }
                }
            });

        }
    }

    /**
     * Non-static so it can use the adapter's context. It opens ArticelLinkDetail with the span's
     * URL as both the title and the link extras. Any exception from starting the activity is
     * swallowed, leaving the tap without effect.
     */
    private class LinkSpan extends URLSpan {
        private LinkSpan(String url) {
            super(url);
        }

        @Override
        public void onClick(View view) {
            String title = getURL();
            try {
                Intent intent = new Intent(context, ArticelLinkDetail.class);
                intent.putExtra("title", title);
                intent.putExtra("articelLink", title);
                context.startActivity(intent);
            } catch (Exception e) {
            }
        }
    }


    /**
     * Static because it needs no adapter state; it only affects how the link is drawn.
     */
    private static class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

}
