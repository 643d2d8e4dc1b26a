/*
 * Binds a list of Ripple posts to recycled list rows, keeping each row's views in a ViewHolder
 * stored as the row view's tag. When the row four from the end is requested, getView asks the
 * listener for the next page before it binds the row. ViewHolder.build then fills the row with the
 * linkified text, the propagation count, the creator, the date, the comment count and an optional
 * image. Whether the image is present decides how the RelativeLayout rules are arranged. Every
 * clickable view carries its row position as its tag, and the click handlers read that tag to open
 * the detail screen, the creator's profile or the first web link in the text. notifyDataChanged
 * swaps the list that getCount and getItem read.
 */
package com.LantaVex.Ripple.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.LantaVex.Ripple.ArticelLinkDetail;
import com.LantaVex.Ripple.OtherUserProfile;
import com.LantaVex.Ripple.R;
import com.LantaVex.Ripple.RippleDetailActivity;
import com.LantaVex.Ripple.models.Ripple;
import com.LantaVex.Ripple.util.RippleUtil;
import com.universalImagedownloader.ImageLoader;

import java.util.ArrayList;

public class RippledAdapater extends ArrayAdapter<Ripple> {
    private int layoutResID;
    /**
     * The list that getCount and getItem read; notifyDataChanged replaces it, while the
     * ArrayAdapter superclass keeps the list given to its constructor.
     */
    private ArrayList<Ripple> rippleList;
    private ImageLoader imgLoader;
    private Context context;
    private LayoutInflater inflater;

    public interface RippledAdapaterListener{
        public void onLoadNext();
    }

    /**
     * Called from getView with no null check, so it must be set whenever the list has four or more
     * rows.
     */
    private RippledAdapaterListener listener;

	public RippledAdapater(Context context, int layoutResourceId,
						   ArrayList<Ripple> pendingRippleList, ImageLoader imgLoader, RippledAdapaterListener listener) {
		super(context, layoutResourceId, pendingRippleList);

        this.rippleList =  pendingRippleList;
        this.layoutResID = layoutResourceId;
        this.imgLoader = imgLoader;
        this.context = context;
        System.out.println("-----rippleList " + rippleList.toString());

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.listener = listener;
    }

    @Override
    public int getCount() {
        // Reads the field rather than the superclass list, so the count follows whichever list
        // notifyDataChanged last installed.
        return rippleList.size();
    }

    @Override
    public Ripple getItem(int position) {
        return rippleList.get(position);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Only the reference is swapped and the list is not copied, so later changes the caller makes
     * to that list show up on the next redraw.
     */
    public void notifyDataChanged(ArrayList<Ripple> pendingRippleList) {
        this.rippleList = pendingRippleList;
        this.notifyDataSetChanged();
    }

    
    @Override
	public View getView(int position, View convertView, ViewGroup parent){
    	
    	// load next page when four elements from the end
        if (position == getCount() - 4) {
            listener.onLoadNext();
        }
        
        ViewHolder holder = null;
        
        // A null convertView means there is no recycled row, so a new one is inflated and its
        // holder is attached; otherwise the holder saved on the recycled view is reused.
        if (convertView == null) {
            // Inflating with a null root means the layout's root layout_* attributes are not
            // applied.
            convertView = inflater.inflate(layoutResID, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // build runs on every bind, including binds onto recycled rows, so it must reset every
        // view property that differs between ripples.
        holder.build(getItem(position), position);
        return convertView;
    }



	public class ViewHolder {
        private ImageView rippled_image;
        private TextView number_propagated;
        private TextView creatorName;
        private TextView ripple_message;
        private TextView created_at;
        private TextView creatorCity;
        private TextView comment;
        private ImageView comment_img;
        private View bottomPadding;
        private RelativeLayout scv;
        private RelativeLayout spreadCommentViewWrapper;

        /**
         * Typefaces and click listeners are set once per row view. The listeners capture no
         * position; they read the view's tag when clicked, so a recycled row opens the item it
         * currently shows.
         */
        private ViewHolder(View v) {

        	comment = (TextView) v.findViewById(R.id.comment);
            comment.setTypeface(RippleUtil.ROBOTO_REGULAR);

            comment_img = (ImageView) v.findViewById(R.id.comment_img);

            created_at = (TextView) v.findViewById(R.id.created_at);
            created_at.setTypeface(RippleUtil.ROBOTO_REGULAR);

            // text
            ripple_message = (TextView) v.findViewById(R.id.ripple_message);
            ripple_message.setTypeface(RippleUtil.ROBOTO_LIGHT_300);
            
            // number of propagations
            number_propagated = (TextView) v.findViewById(R.id.numberPropagated);
            number_propagated.setTypeface(RippleUtil.ROBOTO_REGULAR);

            // creator name username
            creatorName = (TextView) v.findViewById(R.id.creatorName);
            creatorName.setTypeface(RippleUtil.ROBOTO_REGULAR);

            // city creator came from
            creatorCity = (TextView) v.findViewById(R.id.creatorCity);
            creatorCity.setTypeface(RippleUtil.ROBOTO_REGULAR);
            
            // ripple image
            rippled_image = (ImageView) v.findViewById(R.id.rippled_image);

            // puts a little padding on the bottom of a ripple a little sloppy
            bottomPadding = v.findViewById(R.id.bottom_padding);

            spreadCommentViewWrapper = (RelativeLayout) v.findViewById(R.id.spreadCommentViewWrapper);

            rippled_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context,RippleDetailActivity.class);
                    i.putExtra(RippleDetailActivity.key_flag, RippleDetailActivity.Flag_RippleActivity);
                    // The position tag is an Integer and is passed to the detail screen as its
                    // String form, for example "7".
                    i.putExtra(RippleDetailActivity.key_postion, String.valueOf(v.getTag()));
                    i.putExtra(RippleDetailActivity.key_comments_up, RippleDetailActivity.Flag_CommentsUP);
                    context.startActivity(i);
                }
            });

            creatorName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Unboxes the Integer tag. Any failure, such as a position outside a list
                        // that was swapped in the meantime, is caught and printed, and no screen
                        // opens.
                        Ripple prop = getItem((int) view.getTag());
                        String userId = prop.creatorId;
                        Intent otherUserProfileStartIntent = new Intent(context, OtherUserProfile.class);
                        otherUserProfileStartIntent.putExtra("userId", userId);
                        context.startActivity(otherUserProfileStartIntent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });


            // Same target and extras as the image click, including the comments-up flag.
            comment_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(context, RippleDetailActivity.class);
                    i.putExtra(RippleDetailActivity.key_flag, RippleDetailActivity.Flag_RippleActivity);
                    i.putExtra(RippleDetailActivity.key_postion, String.valueOf(view.getTag()));
                    i.putExtra(RippleDetailActivity.key_comments_up, RippleDetailActivity.Flag_CommentsUP);

                    context.startActivity(i);
                }
            });

            comment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(context, RippleDetailActivity.class);
                    i.putExtra(RippleDetailActivity.key_flag, RippleDetailActivity.Flag_RippleActivity);
                    i.putExtra(RippleDetailActivity.key_postion, String.valueOf(view.getTag()));
                    i.putExtra(RippleDetailActivity.key_comments_up, RippleDetailActivity.Flag_CommentsUP);

                    context.startActivity(i);
                }
            });

            // Linkify is run again on the text as it is shown, so the link found here matches the
            // links build set up.
            ripple_message.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    System.out.println("WE CLICKED HERE");

                    Spannable spannable = new SpannableString(ripple_message.getText());
                    Linkify.addLinks(spannable, Linkify.WEB_URLS);

                    URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);

                    // if we find a url in the text, open the first one
                    if (spans.length > 0) {
                        Intent i = new Intent(context, ArticelLinkDetail.class);
                        i.putExtra("title", spans[0].getURL());
                        i.putExtra("articelLink", spans[0].getURL());
                        context.startActivity(i);
                    }
                    // no url found
                    else {
                        // opens the Ripple Detail Activity for this ripple
                        Intent i = new Intent(context, RippleDetailActivity.class);
                        i.putExtra(RippleDetailActivity.key_flag, RippleDetailActivity.Flag_RippleActivity);
                        i.putExtra(RippleDetailActivity.key_postion, String.valueOf(view.getTag()));
                        context.startActivity(i);
                    }
                }
            });

        }
        
        /**
         * A link span whose click opens the URL inside the app's article screen; a failure to
         * start that screen is printed rather than thrown.
         */
        private class LinkSpan extends URLSpan {

            private LinkSpan(String u) {
                super(u);
            }
            
            @Override
            public void onClick(View widget) {

                String url = getURL();

                try {
                    Intent i = new Intent(context, ArticelLinkDetail.class);
                    i.putExtra("title", url);
                    i.putExtra("articelLink", url);
                    context.startActivity(i);
                } catch (Exception ex) {
                    System.out.println("LINK ERROR: " + ex);
                }
            }
        }

        /**
         * A URL span that keeps the default link drawing but turns the underline off.
         */
        private class URLSpanNoUnderline extends URLSpan {
            public URLSpanNoUnderline(String url) {
                super(url);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        }

        /**
         * Tags are set before anything else so that every click handler in the constructor sees
         * this row's position.
         */
        public void build(Ripple mProp, int position) {
            rippled_image.setTag(position);
            creatorName.setTag(position);
            ripple_message.setTag(position);
            comment.setTag(position);
            comment_img.setTag(position);

            // Linkify marks the web URLs in the text; each URLSpan it adds is then replaced.
            Spannable spannable = new SpannableString(mProp.text);

            Linkify.addLinks(spannable, Linkify.WEB_URLS);

            URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);

            for (URLSpan span : spans) {
                LinkSpan newSpan = new LinkSpan(span.getURL());
                // The start and end are read before removeSpan, because a span that has been
                // removed no longer reports where it was.
                int spanStart = spannable.getSpanStart(span);
                int spanEnd = spannable.getSpanEnd(span);

                // The LinkSpan handles the click and the URLSpanNoUnderline span over the same
                // range turns the underline off.
                spannable.setSpan(newSpan, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.removeSpan(span);

                URLSpan underliner = new URLSpanNoUnderline(span.getURL());
                spannable.setSpan(underliner, spanStart, spanEnd, 0);
            }

            // For example, 5 shows "5x", 1 shows "1x", and 0 or any negative count shows "0x".
            if (mProp.numberPropagated > 1) {
                number_propagated.setText(mProp.numberPropagated + "x");
            } else if (mProp.numberPropagated <= 0) {
                number_propagated.setText("0x");
            } else {
                number_propagated.setText("1x");
            }

            creatorName.setText(mProp.creatorName);
            created_at.setText(RippleUtil.dateTransform(mProp.createdAt));
            ripple_message.setText(spannable, TextView.BufferType.SPANNABLE);
            comment.setText(String.valueOf(mProp.numberComments));


            // if a rippled has a picture
            try {
                //check if we have an image first because it shifts our layout
                if (mProp.imageFile != null) {

                    rippled_image.setVisibility(View.VISIBLE);

                    // The URL is trimmed before loading, and the stub drawable is shown until the
                    // image arrives.
                    imgLoader.DisplayImage(mProp.imageFile.getUrl().trim(), R.drawable.stub_img, rippled_image);

                    RelativeLayout.LayoutParams spannableImageLayoutParams = (RelativeLayout.LayoutParams) spreadCommentViewWrapper.getLayoutParams();

                    // rule for where spannableImageLayoutParams's content should go
                    spannableImageLayoutParams.addRule(RelativeLayout.BELOW, R.id.rippled_image_view);
                    spreadCommentViewWrapper.setLayoutParams(spannableImageLayoutParams);

                    RelativeLayout.LayoutParams spannableTextViewLayoutParams = (RelativeLayout.LayoutParams) ripple_message.getLayoutParams();

                    spannableTextViewLayoutParams.addRule(RelativeLayout.BELOW, R.id.spreadCommentViewWrapper);
                    // Converts 9dp to pixels; at a density of 2 the margins become 18 px.
                    int margins = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, getContext().getResources().getDisplayMetrics());

                    spannableTextViewLayoutParams.setMargins(margins, margins, margins, 0);

                    ripple_message.setPadding(0, 0, 0, 0);

                    // set the content is neatly clipped withing the Layout Params
                    ripple_message.setLayoutParams(spannableTextViewLayoutParams);

                    ripple_message.setBackgroundColor(Color.parseColor("#ffffff"));

                    ripple_message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);

                    RelativeLayout.LayoutParams bottomPaddingLayout = (RelativeLayout.LayoutParams) bottomPadding.getLayoutParams();
                    bottomPaddingLayout.addRule(RelativeLayout.BELOW, R.id.ripple_message);

                    bottomPadding.setLayoutParams(bottomPaddingLayout);
                }
                //if not image change padding
                else {
                    rippled_image.setVisibility(View.GONE);

                    RelativeLayout.LayoutParams spannableImageLayoutParams = (RelativeLayout.LayoutParams) spreadCommentViewWrapper.getLayoutParams();

                    spannableImageLayoutParams.addRule(RelativeLayout.BELOW, R.id.ripple_message);
                    spreadCommentViewWrapper.setLayoutParams(spannableImageLayoutParams);

                    RelativeLayout.LayoutParams spannableTextViewLayoutParams = (RelativeLayout.LayoutParams) ripple_message.getLayoutParams();

                    spannableTextViewLayoutParams.addRule(RelativeLayout.BELOW, R.id.rippled_image_view);
                    // These margin and padding values are raw pixels, not dp, unlike the 9dp
                    // margins in the image branch.
                    spannableTextViewLayoutParams.setMargins(0, 10, 0, 0);
                    ripple_message.setPadding(10, 10, 10, 20);
                    ripple_message.setLayoutParams(spannableTextViewLayoutParams);
                    ripple_message.setBackgroundResource(R.drawable.textview_background);
                    ripple_message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);

                    RelativeLayout.LayoutParams bottomPaddingLayout = (RelativeLayout.LayoutParams) bottomPadding.getLayoutParams();
                    bottomPaddingLayout.addRule(RelativeLayout.BELOW, R.id.spreadCommentViewWrapper);
                    bottomPadding.setLayoutParams(bottomPaddingLayout);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A missing city or the literal string "null" moves the date into the city field and
            // hides the separate date view.
            if (mProp.city != null && !mProp.city.equalsIgnoreCase("null")) {
                creatorCity.setText(mProp.city);
                created_at.setVisibility(View.VISIBLE);
                created_at.setText(RippleUtil.dateTransform(mProp.createdAt));
            } else {
                creatorCity.setText(RippleUtil.dateTransform(mProp.createdAt));
                created_at.setVisibility(View.GONE);
            }
        }
    }


}
