/*
 * Binds a paged list of Ripple objects to card-like rows and forwards user actions on each card to
 * an OtherUserAdapterListener. getView asks the listener for the next page when the row four from
 * the end is bound, then fills a recycled or newly inflated row through its ViewHolder. The holder
 * attaches click handlers once per inflated row, and build writes the row position into each
 * clickable view's tag on every bind, so a handler reads the current position from the tapped view
 * and passes it on. build also rearranges the RelativeLayout depending on whether the ripple has
 * an image, and picks the action buttons from its actedUponState.
 */
package com.LantaVex.Ripple.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.LantaVex.Ripple.ArticelLinkDetail;
import com.LantaVex.Ripple.R;
import com.LantaVex.Ripple.models.Ripple;
import com.LantaVex.Ripple.util.RippleUtil;
import com.universalImagedownloader.ImageLoader;

import java.util.ArrayList;

public class OtherUserAdapter extends ArrayAdapter<Ripple> {

	private int layoutResID;
	private ImageLoader imgLoader;
	private Context context;
	private LayoutInflater inflater;
	private OtherUserAdapterListener listener;
	private ArrayList<Ripple> rippleList;

	public OtherUserAdapter(Context context, int layoutResourceId,
			ArrayList<Ripple> pendingRippleList, ImageLoader imageLoader,
			OtherUserAdapterListener listener) {
		super(context, layoutResourceId, pendingRippleList);

		rippleList = pendingRippleList;

		layoutResID = layoutResourceId;
		imgLoader = imageLoader;
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.listener = listener;

	}

	/**
	 * Reads the field rather than the list given to the superclass, so a list swapped in by
	 * notifyDataChanged is what the view counts.
	 */
	public int getCount() {

		return rippleList.size();
	}

	public Ripple getItem(int position) {

		return rippleList.get(position);
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/**
	 * Swaps the backing list by reference and then redraws, so rows rebind from the new list.
	 */
	public void notifyDataChanged(ArrayList<Ripple> pendingRippleList) {
		rippleList = pendingRippleList;
		notifyDataSetChanged();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// request the next page shortly before the end of the list is reached
		if (position == getCount() - 4) {
			// With 20 items this fires when row 16 is bound, and again each time that row is
			// rebound while scrolling; with fewer than 4 items the target is negative and it never
			// fires.
			listener.onLoadNext();
		}
		// Typefaces and click handlers are attached only here, on first inflation; a recycled row
		// keeps them and only rebinds its data.
		if (convertView == null) {

			convertView = inflater.inflate(layoutResID, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Ripple ripple = getItem(position);
		holder.build(ripple, position);

		return convertView;
	}

	/**
	 * Holds the views of one row; the constructor wires click handlers once, and build refills
	 * everything on each bind, including state that an earlier ripple or a hint animation may have
	 * left.
	 */
	public class ViewHolder {

		private TextView comment;
		private TextView created_at;
		private TextView ripple_message;
		private TextView number_propagated;
		private TextView creatorName;
		private TextView creatorCity;
		private TextView spread;
		private ImageView rippled_image;
		private ImageView comment_img;
		private RelativeLayout front;
		private RelativeLayout spreadCommentViewWrapper;
		private View bottomPadding;
		private Button actedUponBtn;
		private ImageView spreadButton;
		private ImageView dismissButton;
		private TextView actedUponTxt;

		private ViewHolder(View view) {

			comment = (TextView) view.findViewById(R.id.comment);
			comment.setTypeface(RippleUtil.ROBOTO_REGULAR);
			comment_img = (ImageView) view.findViewById(R.id.comment_img);

			created_at = (TextView) view.findViewById(R.id.created_at);
			created_at.setTypeface(RippleUtil.ROBOTO_REGULAR);

			ripple_message = (TextView) view.findViewById(R.id.ripple_message);
			ripple_message.setTypeface(RippleUtil.ROBOTO_LIGHT_300);

			number_propagated = (TextView) view
					.findViewById(R.id.numberPropagated);
			number_propagated.setTypeface(RippleUtil.ROBOTO_BOLD);

			creatorName = (TextView) view.findViewById(R.id.creatorName);
			creatorName.setTypeface(RippleUtil.ROBOTO_REGULAR);

			creatorCity = (TextView) view.findViewById(R.id.creatorCity);
			creatorCity.setTypeface(RippleUtil.ROBOTO_REGULAR);

			spread = (TextView) view.findViewById(R.id.spread);

			front = (RelativeLayout) view.findViewById(R.id.front);

			spreadCommentViewWrapper = (RelativeLayout) view
					.findViewById(R.id.spreadCommentViewWrapper);

			bottomPadding = view.findViewById(R.id.bottom_padding);
			actedUponBtn = (Button) view.findViewById(R.id.actedUponBtn);
			actedUponTxt = (TextView) view.findViewById(R.id.actedUponTxt);

			spreadButton = (ImageView) view.findViewById(R.id.propagatebutton);
			dismissButton = (ImageView) view
					.findViewById(R.id.dismiss_ripple_icon);

			// Each handler reads the position from the tapped view's tag, which build rewrites on
			// every bind, so a recycled row reports its current position and not the one it was
			// created for.
			spreadButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					listener.spreadRipple(position);
				}
			});

			dismissButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					listener.dismissRipple(position);
				}
			});

			rippled_image = (ImageView) view.findViewById(R.id.rippled_image);
			// Taps on the image, the comment count and the comment icon pass true to
			// segueToRippleDetail, while taps on the card body and the message pass false.
			rippled_image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					listener.segueToRippleDetail(position, true);
				}
			});

			comment_img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					listener.segueToRippleDetail(position, true);
				}
			});

			comment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					listener.segueToRippleDetail(position, true);
				}
			});

			front.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					listener.segueToRippleDetail(position, false);
				}
			});
			// a tap on a message containing a link opens the first link, otherwise the detail view
			ripple_message.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The link check works on a fresh copy of the displayed text, so the spans
					// that build attached stay as they are; a found link goes to ArticelLinkDetail
					// as both title and link.
					Spannable spannable = new SpannableString(
							ripple_message.getText());
					Linkify.addLinks(spannable, Linkify.WEB_URLS);
					URLSpan[] spans = spannable.getSpans(0, spannable.length(),
							URLSpan.class);
					if (spans.length > 0) {
						Intent intent = new Intent(context,
								ArticelLinkDetail.class);

						intent.putExtra("title", spans[0].getURL());
						intent.putExtra("articelLink", spans[0].getURL());
						context.startActivity(intent);
					} else {
						int position = (Integer) v.getTag();
						listener.segueToRippleDetail(position, false);
					}
				}
			});

			// Shows a hint for two seconds: state 1 gives the spread message in blue, state 2 the
			// dismiss message in pink, and any other state keeps the earlier hint text.
			actedUponBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					Ripple ripple = getItem(position);
					if (ripple.actedUponState == 1) {
						actedUponTxt.setTextColor(Color.parseColor("#007bff"));
						actedUponTxt.setText("You already spread this ripple");
					} else if (ripple.actedUponState == 2) {
						actedUponTxt.setTextColor(Color.parseColor("#fe5b79"));
						actedUponTxt
								.setText("You already dismissed this ripple");
					}

					// zero-distance animation used only as a 2 second timer for showing the hint text
					TranslateAnimation showAnim = new TranslateAnimation(0, 0,
							0, 0);
					showAnim.setDuration(2000);
					showAnim.setFillAfter(true);
					// While the timer runs, the button, spread label, count and comment controls
					// are hidden and the hint takes their place; the end callback restores them.
					showAnim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							actedUponBtn.setAlpha(0);
							spread.setAlpha(0);
							number_propagated.setAlpha(0);
							comment.setAlpha(0);
							comment_img.setVisibility(View.GONE);
							actedUponTxt.setVisibility(View.VISIBLE);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							actedUponBtn.setAlpha(1);
							spread.setAlpha(1);
							number_propagated.setAlpha(1);
							comment.setAlpha(1);
							comment_img.setVisibility(View.VISIBLE);
							actedUponTxt.setVisibility(View.GONE);
						}
					});
					actedUponBtn.startAnimation(showAnim);
				}
			});
		}

		public void build(Ripple ripple, int position) {
			// Tags are rewritten on every bind because the holder's click handlers take the
			// position from them.
			rippled_image.setTag(position);
			creatorName.setTag(position);
			ripple_message.setTag(position);
			comment.setTag(position);
			comment_img.setTag(position);
			actedUponBtn.setTag(position);
			front.setTag(position);
			spreadButton.setTag(position);
			dismissButton.setTag(position);
			comment.setText(String.valueOf(ripple.numberComments));

			// Each web link Linkify finds is replaced by two spans over the same range: a LinkSpan
			// that opens ArticelLinkDetail and a URLSpanNoUnderline that draws it without an
			// underline. The original span is removed, so only these two remain on that range.
			Spannable spannable = new SpannableString(ripple.text);
			Linkify.addLinks(spannable, Linkify.WEB_URLS);
			URLSpan[] spans = spannable.getSpans(0, spannable.length(),
					URLSpan.class);
			for (URLSpan span : spans) {
				LinkSpan linkSpan = new LinkSpan(span.getURL());

				int linkStart = spannable.getSpanStart(span);
				int linkEnd = spannable.getSpanEnd(span);

				spannable.setSpan(linkSpan, linkStart, linkEnd,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				spannable.removeSpan(span);

				URLSpan underlineSpan = new URLSpanNoUnderline(span.getURL());
				spannable.setSpan(underlineSpan, linkStart, linkEnd, 0);

			}
			ripple_message
					.setText(spannable, TextView.BufferType.SPANNABLE);
			// Each branch prints the count followed by x, such as 3x; a negative count is reset to
			// 0 in the model itself and shown as 0x.
			if (ripple.numberPropagated > 1) {
				number_propagated.setText(ripple.numberPropagated + "x");
			} else if (ripple.numberPropagated == 0) {
				number_propagated.setText(ripple.numberPropagated + "x");
			} else if (ripple.numberPropagated == 1) {
				number_propagated.setText(ripple.numberPropagated + "x");
			} else {
				ripple.numberPropagated = 0;
				number_propagated.setText(ripple.numberPropagated + "x");
			}
			// Image height follows the image's aspect ratio scaled to the screen width, capped at
			// 1300 pixels; for example a ratio of 1 on a screen 1080 pixels wide gives 1080, while
			// a ratio of 2 gives 2160, which is capped to 1300.
			float ratio = (ripple.imageHeight / ripple.imageWidth);

			float height = (ratio * (float) context.getResources()
					.getDisplayMetrics().widthPixels);

			if (height < 1300) {
				rippled_image.getLayoutParams().height = Math.round(height);
			} else {
				rippled_image.getLayoutParams().height = 1300;
			}

			// An exception while laying out the image part is printed and build carries on, so
			// name, city and buttons are still filled.
			try {
				if (ripple.imageFile != null) {

					// With an image, the row stacks as image, spread and comment wrapper, message,
					// bottom padding; addRule replaces the earlier anchor for BELOW, so a recycled
					// row switches between the two arrangements.
					rippled_image.setVisibility(View.VISIBLE);
					imgLoader.DisplayImage(ripple.imageFile.getUrl().trim(),
							R.drawable.stub_img, rippled_image);
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) spreadCommentViewWrapper
							.getLayoutParams();
					layoutParams.addRule(RelativeLayout.BELOW,
							R.id.rippled_image_view);
					spreadCommentViewWrapper.setLayoutParams(layoutParams);

					RelativeLayout.LayoutParams layoutParamsText = (RelativeLayout.LayoutParams) ripple_message
							.getLayoutParams();
					layoutParamsText.addRule(RelativeLayout.BELOW,
							R.id.spreadCommentViewWrapper);

					// Converts 9 dp to pixels for the current screen density and truncates it; at
					// a density of 2 this gives 18 pixels.
					int margins = (int) TypedValue
							.applyDimension(
									TypedValue.COMPLEX_UNIT_DIP,
									9,
									context.getResources().getDisplayMetrics());

					layoutParamsText.setMargins(margins, margins, margins,
							0);

					ripple_message
							.setLayoutParams(layoutParamsText);

					ripple_message.setPadding(0, 0, 0, 0);

					ripple_message.setBackgroundColor(Color.parseColor("#ffffff"));

					ripple_message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);

					RelativeLayout.LayoutParams layoutParamsPadding = (RelativeLayout.LayoutParams) bottomPadding
							.getLayoutParams();
					layoutParamsPadding.addRule(RelativeLayout.BELOW,
							R.id.ripple_message);
					bottomPadding.setLayoutParams(layoutParamsPadding);
				} else {
					// Without an image, the message sits above the spread and comment wrapper,
					// which sits above the bottom padding, and the message gets a larger text
					// size, padding and its own background.
					rippled_image.setVisibility(View.GONE);
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) spreadCommentViewWrapper
							.getLayoutParams();
					layoutParams.addRule(RelativeLayout.BELOW,
							R.id.ripple_message);

					spreadCommentViewWrapper.setLayoutParams(layoutParams);

					RelativeLayout.LayoutParams layoutParamsText = (RelativeLayout.LayoutParams) ripple_message
							.getLayoutParams();
					layoutParamsText.addRule(RelativeLayout.BELOW,
							R.id.rippled_image_view);
					layoutParamsText.setMargins(0, 10, 0, 0);
					ripple_message
							.setLayoutParams(layoutParamsText);
					ripple_message.setPadding(10, 10, 10, 20);

					ripple_message.setBackgroundResource(R.drawable.textview_background);
					ripple_message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);

					RelativeLayout.LayoutParams layoutParamsPadding = (RelativeLayout.LayoutParams) bottomPadding
							.getLayoutParams();
					layoutParamsPadding.addRule(RelativeLayout.BELOW,
							R.id.spreadCommentViewWrapper);
					bottomPadding.setLayoutParams(layoutParamsPadding);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			creatorName.setText(ripple.creatorName);
			// A city stored as the literal text null is treated as missing: the date then moves
			// into the city slot and the separate date view is hidden.
			if (ripple.city == null || ripple.city.equalsIgnoreCase("null")) {
				creatorCity.setText(RippleUtil.dateTransform(ripple.createdAt));
				created_at.setVisibility(View.GONE);
			} else {
				creatorCity.setText(ripple.city);
				created_at.setVisibility(View.VISIBLE);
				created_at.setText(RippleUtil.dateTransform(ripple.createdAt));
			}

			// State 0 shows the spread and dismiss buttons; states 1 and 2 hide them and show a
			// marker button with the matching background; any other state hides the marker and
			// hint but leaves the spread and dismiss buttons as the recycled row had them.
			if (ripple.actedUponState == 0) {
				actedUponBtn.setVisibility(View.GONE);
				actedUponTxt.setVisibility(View.GONE);
				spreadButton.setVisibility(View.VISIBLE);
				dismissButton.setVisibility(View.VISIBLE);
			} else if (ripple.actedUponState == 1) {
				actedUponBtn.setBackground(context.getResources().getDrawable(
						R.drawable.alreadyspread));
				spreadButton.setVisibility(View.GONE);
				dismissButton.setVisibility(View.GONE);
				actedUponBtn.setVisibility(View.VISIBLE);
			} else if (ripple.actedUponState == 2) {
				actedUponBtn
						.setBackground(context.getResources().getDrawable(
								R.drawable.alreadydismissed));
				spreadButton.setVisibility(View.GONE);
				dismissButton.setVisibility(View.GONE);
				actedUponBtn.setVisibility(View.VISIBLE);
			} else {
				actedUponBtn.setVisibility(View.GONE);
				actedUponTxt.setVisibility(View.GONE);
			}
			// These resets undo what the hint animation changes, so a row recycled during or after
			// a hint starts with its normal look.
			actedUponBtn.setAlpha(1);
			spread.setAlpha(1);
			number_propagated.setAlpha(1);
			comment.setAlpha(1);
			comment_img.setVisibility(View.VISIBLE);
			actedUponTxt.setVisibility(View.GONE);
		}

		/**
		 * Keeps the link colour from the superclass draw state and only turns the underline off.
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
		 * Click span that opens ArticelLinkDetail for its URL in place of the default URLSpan
		 * action.
		 */
		private class LinkSpan extends URLSpan {
			private LinkSpan(String url) {
				super(url);
			}

			@Override
			public void onClick(View widget) {
				// The URL goes into both the title and the link extras; a failure to start the
				// activity is printed instead of thrown.
				String url = getURL();
				try {
					Intent intent = new Intent(context,
							ArticelLinkDetail.class);

					intent.putExtra("title", url);
					intent.putExtra("articelLink", url);
					context.startActivity(intent);
				} catch (Exception e) {
					System.out.println("LINK ERROR: " + e);
				}
			}

		}

	}

	/**
	 * Callbacks the host implements; each position argument is the row index read from the tapped
	 * view's tag.
	 */
	public interface OtherUserAdapterListener {
		public void onLoadNext();

		public void segueToRippleDetail(int position, boolean comment);

		public void spreadRipple(int position);

		public void dismissRipple(int position);
	}

}
