/*
 * Binds a list of Notification objects to list rows, one row per notification, showing its text, a
 * transformed creation date and an icon chosen by type. getView reuses a recycled row when one is
 * supplied and keeps a ViewHolder in the row's tag, so view lookups by id run only when a row is
 * first inflated. The list held in the field is the only source for getCount and getItem, and
 * notifyDataChanged swaps that list and then asks the list view to redraw.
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
import com.LantaVex.Ripple.models.Notification;
import com.LantaVex.Ripple.util.RippleUtil;
import com.universalImagedownloader.ImageLoader;

import java.util.ArrayList;

public class NotificationAdapter extends ArrayAdapter<Notification> {
	
	private int layoutResID;
	private ImageLoader imgLoader;
	private Context context;
	private LayoutInflater inflater;
	private ArrayList<Notification> notificationList;
	private NotificationAdapterListener listener;

	public NotificationAdapter(Context context, int layoutResourceId,
			ArrayList<Notification> notificationList, ImageLoader imageLoader, NotificationAdapterListener listener) {
		super(context, layoutResourceId, notificationList);
		this.listener = listener;
		this.notificationList = notificationList;
		layoutResID = layoutResourceId;
		imgLoader = imageLoader;
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Counts from the field rather than from the list given to the superclass, so a list swapped
	 * in by notifyDataChanged is what the view sees.
	 */
	public int getCount() {

		return notificationList.size();
	}

	public Notification getItem(int position) {

		return notificationList.get(position);
	}

	/**
	 * Replaces the backing list by reference and then triggers a redraw; rows rebind from the new
	 * list on their next getView call.
	 */
	public void notifyDataChanged(ArrayList<Notification> notificationList) {
		this.notificationList = notificationList;
		notifyDataSetChanged();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A null convertView means there is no recycled row, so a new one is inflated and its
		// holder stored in the tag; otherwise the holder from the earlier inflation is reused.
		if (convertView == null) {

			convertView = inflater.inflate(layoutResID, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Notification notification = getItem(position);
		holder.build(notification, position);
		return convertView;
	}

	public class ViewHolder {

		private TextView notification_text;
		private TextView created_at_text;
		public boolean needInflate;
		private ImageView notification_image;

		private ViewHolder(View view) {

			notification_text = (TextView) view.findViewById(R.id.text);
			notification_text.setTypeface(RippleUtil.ROBOTO_THIN);

			created_at_text = (TextView) view
					.findViewById(R.id.created_at);
			created_at_text.setTypeface(RippleUtil.ROBOTO_THIN);

			notification_image = (ImageView) view.findViewById(R.id.notification_image);
			
			
		}

		public void build(Notification notification, final int position) {
			// The typeface is set on every bind, read or unread, because a recycled row may still
			// carry the bold face of an earlier unread notification.
			notification_text.setText(String.valueOf(notificationList.get(position).text));
			// unread notifications are shown in bold
			if(notificationList.get(position).isRead == false)
			notification_text.setTypeface(RippleUtil.ROBOTO_BOLD);
			else
			notification_text.setTypeface(RippleUtil.ROBOTO_LIGHT_300);
			created_at_text.setText(RippleUtil.dateTransform(notification.createdAt));
			
			// Any type other than these three sets no image, so the view keeps whatever it showed
			// last.
			if(notification.type.equals("Ripple")){
				notification_image.setImageResource(R.drawable.ripple_notification);
			} else if (notification.type.equals("User")){
				notification_image.setImageResource(R.drawable.user_notification);
			} else if (notification.type.equals("Comment")){
				notification_image.setImageResource(R.drawable.comment_notification);
			}
			

		}
	}
	public interface NotificationAdapterListener {
		public void notifyDataChanged(int position);
	}
}
