/*
 * Binds Ripple posts to feed rows and forwards user actions to the FeedFragment it is given.
 * getView reuses rows through a ViewHolder kept in the view tag. It asks the fragment for more
 * items when the row four from the end is bound, and then calls build to fill the row. The
 * ViewHolder creates its click listeners once, and each one reads the row position from its view's
 * tag, which build rewrites on every bind. build also turns web addresses into in-app links, sizes
 * the image to the screen width and rearranges the RelativeLayout anchors depending on whether the
 * ripple has an image.
 */
package com.LantaVex.Ripple.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.LantaVex.Ripple.ArticelLinkDetail;
import com.LantaVex.Ripple.OtherUserProfile;
import com.LantaVex.Ripple.R;
import com.LantaVex.Ripple.fragments.FeedFragment;
import com.LantaVex.Ripple.models.Ripple;
import com.LantaVex.Ripple.util.RippleUtil;
import com.universalImagedownloader.ImageLoader;

import java.util.ArrayList;

public class FeedAdapter extends ArrayAdapter<Ripple> {

    /**
     * Read by getCount, getItem and build, and replaced wholesale by notifyDataChanged.
     */
    private ArrayList<Ripple> pendingRippleList;
    private int layoutResID;

    private LayoutInflater inflater;

    private ImageLoader imgLoader;
    /**
     * Receives spread, dismiss, detail and load-more requests. It is typed as FeedFragment, so
     * these methods are called on it directly rather than through FeedAdapterListener.
     */
    private FeedFragment listener;

    private Context context;

    /**
     * Non-static so that its listeners can use the adapter's context, listener and getItem.
     */
    public class ViewHolder {
        private TextView comment;
        private ImageView comment_image;
        private TextView created_at;
        private TextView ripple_message;

        private TextView number_propagated;

        private TextView creatorName;
        private TextView creatorCity;
        private RelativeLayout front;
        private View bottomPadding;
        private ImageView rippled_image;

        private ImageView spreadBtn;
        private ImageView deleteBtn;
        private RelativeLayout spreadCommentViewWrapper;

        private ImageView following_image;

        private Button actedUponBtn;
        private TextView actedUponTxt;


        private ViewHolder(View view) {
            comment = (TextView) view.findViewById(R.id.comment);
            comment.setTypeface(RippleUtil.ROBOTO_REGULAR);

            comment_image = (ImageView) view.findViewById(R.id.comment_img);

            created_at = (TextView) view.findViewById(R.id.created_at);
            created_at.setTypeface(RippleUtil.ROBOTO_REGULAR);

            ripple_message = (TextView) view.findViewById(R.id.ripple_message);
            ripple_message.setTypeface(RippleUtil.ROBOTO_LIGHT_300);

            number_propagated = (TextView) view.findViewById(R.id.numberPropagated);
            number_propagated.setTypeface(RippleUtil.ROBOTO_BOLD);

            creatorName = (TextView) view.findViewById(R.id.creatorName);
            creatorName.setTypeface(RippleUtil.ROBOTO_REGULAR);

            creatorCity = (TextView) view.findViewById(R.id.creatorCity);
            creatorCity.setTypeface(RippleUtil.ROBOTO_REGULAR);

            front = (RelativeLayout) view.findViewById(R.id.front);
            spreadCommentViewWrapper = (RelativeLayout) view.findViewById(R.id.spreadCommentViewWrapper);
            bottomPadding = view.findViewById(R.id.bottom_padding);
            rippled_image = (ImageView) view.findViewById(R.id.rippled_image);
            spreadBtn = (ImageView) view.findViewById(R.id.propagatebutton);
            deleteBtn = (ImageView) view.findViewById(R.id.dismiss_ripple_icon);

            following_image = (ImageView) view.findViewById(R.id.followingImage);
            // Hidden at creation; build sets its visibility from isFollowing on every bind.
            following_image.setVisibility(View.GONE);

            actedUponBtn = (Button) view.findViewById(R.id.actedUponBtn);
            actedUponTxt = (TextView) view.findViewById(R.id.actedUponTxt);

            // Nothing in build makes these two views visible again.
            actedUponBtn.setVisibility(View.GONE);
            actedUponTxt.setVisibility(View.GONE);
            // Listeners are attached once per holder. Because a holder is reused for different
            // rows, each listener reads the current position from the clicked view's tag instead
            // of capturing a position.
            spreadBtn.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View view) {
                     int position = (int) view.getTag();
                     listener.spreadRipple(position);
                 }
            });
            deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = (int) view.getTag();
                    listener.dismissRipple(position);

                }
            });
            // Opens the creator's profile for the tagged row. Any exception here is printed, and
            // the tap is otherwise ignored.
            creatorName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        int position = (int) view.getTag();
                        Ripple ripple = getItem(position);
                        String userId = ripple.creatorId;
                        Intent intent = new Intent(context, OtherUserProfile.class);
                        intent.putExtra("userId", userId);
                        context.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // The comment count and its icon open the detail screen with toComment true, while the
            // card body at front passes false.
            comment_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.segueToRippleDetail((int) view.getTag(), true);
                }
            });
            comment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.segueToRippleDetail((int) view.getTag(), true);
                }
            });
            front.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.segueToRippleDetail((int) view.getTag(), false);
                }
            });
            // The displayed text already carries LinkSpans from build, but this handler finds URLs
            // afresh in its text. If any are found it opens the first one in ArticelLinkDetail;
            // otherwise it opens the detail screen for the tagged position.
            ripple_message.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Spannable spannable = new SpannableString(ripple_message.getText());
                    Linkify.addLinks(spannable, Linkify.WEB_URLS);

                    URLSpan[] urlSpans = spannable.getSpans(0, spannable.length(), URLSpan.class);
                    
                    if(urlSpans.length > 0) {
                        Intent intent = new Intent(context, ArticelLinkDetail.class);
                        intent.putExtra("title", urlSpans[0].getURL());
                        intent.putExtra("articelLink", urlSpans[0].getURL());
                        context.startActivity(intent);
                    } else {
                        listener.segueToRippleDetail((int) view.getTag(), false);
                    }

                }
            });

        }

        public void build(final Ripple ripple, int position) {
            // Every clickable view is re-tagged on each bind because the holder's listeners depend
            // on these tags, and the view may now represent a different row.
            spreadBtn.setTag(position);
            deleteBtn.setTag(position);
            rippled_image.setTag(position);
            creatorName.setTag(position);
            ripple_message.setTag(position);
            comment_image.setTag(position);
            front.setTag(position);
            comment.setTag(position);

            // pendingRippleList.get(position) is the same object as ripple, because getView passes
            // getItem(position), which reads the same list.
            comment.setText(String.valueOf(pendingRippleList.get(position).numberComments));

            // This is the same link conversion as in the comment list: each Linkify URLSpan is
            // replaced by a LinkSpan that opens the link in the app and a URLSpanNoUnderline that
            // draws it.
            Spannable spannable = new SpannableString(ripple.text);
            Linkify.addLinks(spannable, Linkify.WEB_URLS);

            URLSpan[] urlSpans = spannable.getSpans(0, spannable.length(), URLSpan.class);
            for (URLSpan urlSpan : urlSpans) {
                LinkSpan linkSpan = new LinkSpan(urlSpan.getURL());
                int start = spannable.getSpanStart(urlSpan);
                int end = spannable.getSpanEnd(urlSpan);
                spannable.setSpan(linkSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.removeSpan(urlSpan);

                URLSpanNoUnderline span = new URLSpanNoUnderline(urlSpan.getURL());
                spannable.setSpan(span, start, end, 0);


            }

            ripple_message.setText(spannable, TextView.BufferType.SPANNABLE);


            // The image is scaled to the full screen width. Example: a 600x800 (w x h) image on a
            // 1080 px wide screen gives 800/600 × 1080 = 1440, which is capped to 1300.
            float prop = ripple.imageHeight / ripple.imageWidth;
            float actualProp = prop * context.getResources().getDisplayMetrics().widthPixels;


            // Heights of 1300 px or more are clamped to 1300, and smaller values are rounded to
            // the nearest pixel; for example, 1012.5 becomes 1013.
            if (actualProp < 1300) {
                rippled_image.getLayoutParams().height = Math.round(actualProp);
            } else {
                rippled_image.getLayoutParams().height = 1300;
            }


            // The first two branches show the same text, so any count other than -1 is shown as it
            // is (3 gives "3x", 0 gives "0x"). A count of -1 is written back to the model as 0 and
            // shown as "0x".
            if (ripple.numberPropagated > 1) {

                number_propagated.setText(ripple.numberPropagated + "x");

            } else if (ripple.numberPropagated != -1) {
                number_propagated.setText(ripple.numberPropagated + "x");
            } else {
                ripple.numberPropagated = 0;
                number_propagated.setText("0x");
            }

            // An exception while loading the image or rearranging the layout is printed, and the
            // rest of build still runs, so the name, city and following state are set either way.
            try {
                if (ripple.imageFile != null) {
                    rippled_image.setVisibility(View.VISIBLE);

                    imgLoader.DisplayImage(ripple.imageFile.getUrl().trim(), R.drawable.stub_img, rippled_image);

                    // With an image, the spread/comment bar sits below rippled_image_view, the
                    // message below the bar, and the bottom padding below the message. addRule for
                    // BELOW replaces any earlier BELOW anchor on the same params, so a recycled
                    // row that last took the other branch is fully re-anchored.
                    RelativeLayout.LayoutParams layoutParamsSpread = (RelativeLayout.LayoutParams) spreadCommentViewWrapper.getLayoutParams();
                    layoutParamsSpread.addRule(RelativeLayout.BELOW, R.id.rippled_image_view);
                    spreadCommentViewWrapper.setLayoutParams(layoutParamsSpread);

                    RelativeLayout.LayoutParams layoutParamsText = (RelativeLayout.LayoutParams) ripple_message.getLayoutParams();
                    layoutParamsText.addRule(RelativeLayout.BELOW, R.id.spreadCommentViewWrapper);


                    Resources r = context.getResources();
                    // Converts 9 dp to pixels for the current screen density; at a density of 2.0
                    // this gives 18 px.
                    int margins = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, r.getDisplayMetrics());

                    layoutParamsText.setMargins(margins, margins, margins, 0);


                    ripple_message.setLayoutParams(layoutParamsText);
                    ripple_message.setPadding(0, 0, 0, 0);
                    ripple_message.setBackgroundColor(Color.parseColor("#ffffff"));
                    ripple_message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);

                    RelativeLayout.LayoutParams layoutParamsPadding = (RelativeLayout.LayoutParams) bottomPadding.getLayoutParams();
                    layoutParamsPadding.addRule(RelativeLayout.BELOW, R.id.ripple_message);
                    bottomPadding.setLayoutParams(layoutParamsPadding);



                } else {
                    // Without an image the order changes: the message goes below
                    // rippled_image_view, the bar below the message, and the bottom padding below
                    // the bar. Margins and padding in this branch are raw pixels, and the text is
                    // larger (25 sp instead of 19 sp) and drawn on a background drawable instead
                    // of plain white.
                    rippled_image.setVisibility(View.GONE);


                    RelativeLayout.LayoutParams layoutParamsSpread = (RelativeLayout.LayoutParams) spreadCommentViewWrapper.getLayoutParams();
                    layoutParamsSpread.addRule(RelativeLayout.BELOW, R.id.ripple_message);
                    spreadCommentViewWrapper.setLayoutParams(layoutParamsSpread);

                    RelativeLayout.LayoutParams layoutParamsText = (RelativeLayout.LayoutParams) ripple_message.getLayoutParams();
                    layoutParamsText.addRule(RelativeLayout.BELOW, R.id.rippled_image_view);

                    layoutParamsText.setMargins(0, 10, 0, 0);
                    ripple_message.setLayoutParams(layoutParamsText);
                    ripple_message.setPadding(10, 10, 10, 20);
                    ripple_message.setBackgroundResource(R.drawable.textview_background);
                    ripple_message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);

                    RelativeLayout.LayoutParams layoutParamsPadding = (RelativeLayout.LayoutParams) bottomPadding.getLayoutParams();
                    layoutParamsPadding.addRule(RelativeLayout.BELOW, R.id.spreadCommentViewWrapper);
                    bottomPadding.setLayoutParams(layoutParamsPadding);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            creatorName.setText(ripple.creatorName);

            // With no city (null, or "null" in any case), the date takes the city's place and
            // created_at is hidden; otherwise the city is shown and the date moves to created_at.
            // Each branch sets both views, so a recycled row never keeps the previous ripple's
            // values.
            if (ripple.city == null || ripple.city.equalsIgnoreCase("null")) {
                creatorCity.setText(RippleUtil.dateTransform(ripple.createdAt));
                created_at.setVisibility(View.GONE);
            } else {
                creatorCity.setText(ripple.city);
                created_at.setVisibility(View.VISIBLE);
                created_at.setText(RippleUtil.dateTransform(ripple.createdAt));
            }

            if (ripple.isFollowing) {
                following_image.setVisibility(View.VISIBLE);
            } else {
                following_image.setVisibility(View.GONE);
            }

        }

        /**
         * Draws the link without an underline but keeps the link colour from URLSpan.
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
         * Opens ArticelLinkDetail with the span's URL as both the title and the link. A failure to
         * start the activity is printed and otherwise ignored.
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
                    System.out.println("LINK ERROR: " + e);

                }
            }
        }

    }

    public FeedAdapter(Context context, int layoutResourceId, ArrayList<Ripple> pendingRippleList, ImageLoader imgLoader, FeedFragment listener) {
        super(context, layoutResourceId, pendingRippleList);
        this.listener = listener;
        this.pendingRippleList = pendingRippleList;
        layoutResID = layoutResourceId;
        this.imgLoader = imgLoader;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return pendingRippleList.size();
    }

    @Override
    public Ripple getItem(int position) {
        return pendingRippleList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(layoutResID, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Request the next page shortly before the end of the list is reached
        if (position == getCount() - 4) {
            // This runs each time the row at that position is bound, so scrolling back past it
            // calls onLoadNext again. With 20 items it fires when row 16 is bound; lists with
            // fewer than four items never trigger it, because the target position is negative.
            listener.onLoadNext();
        }

        holder.build(getItem(position), position);

        return convertView;
    }

    /**
     * Swaps in a new list for getCount, getItem and build to read, then asks the list view to
     * redraw.
     */
    public void notifyDataChanged(ArrayList<Ripple> list) {
        this.pendingRippleList = list;
        notifyDataSetChanged();
    }

    /**
     * Declares three callbacks. onLoadNext and segueToRippleDetail match the calls this adapter
     * makes on its FeedFragment field.
     */
    public interface FeedAdapterListener {
        /**
         * Callbacks to handle UI events.
         */
        void notifyDataChanged(int position);

        void onLoadNext();

        void segueToRippleDetail(int position, boolean toComment);


    }

}
