/*
 * Shows trending ripples as rows that hold either an image sized to the image's aspect ratio or,
 * when there is no image, the ripple text. Rows are recycled through a ViewHolder kept in the
 * view's tag. getView asks the load listener for the next page when the last row is bound. A click
 * on an image sends the row's position, read from the view tag, to the segue listener.
 * notifyDataChanged swaps the list that getCount and getItem read.
 */
package com.LantaVex.Ripple.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.LantaVex.Ripple.R;
import com.LantaVex.Ripple.models.Ripple;
import com.universalImagedownloader.ImageLoader;

import java.util.ArrayList;

public class TrendingAdapter extends ArrayAdapter<Ripple> {
    private int layoutResID;
    /**
     * Read by getCount and getItem; replaced as a whole by notifyDataChanged, while the superclass
     * keeps its original list.
     */
    private ArrayList<Ripple> rippleList;
    private ImageLoader imgLoader;
    private Context context;
    private LayoutInflater inflater;

    public interface TrendingAdapterListener{
        public void onLoadNext();
    }

    public interface SegueToDetailListener{
        public void segueToDetail(int position, boolean wantsCommentsUp);
    }

    private TrendingAdapterListener listener;
    /**
     * Receives image clicks; it is called without a null check.
     */
    private SegueToDetailListener slistener;

	public TrendingAdapter(Context context, int layoutResourceId,
                           ArrayList<Ripple> pendingRippleList, ImageLoader imgLoader, TrendingAdapterListener listener, SegueToDetailListener segueToDetail) {
		super(context, layoutResourceId, pendingRippleList);

        this.rippleList =  pendingRippleList;
        this.layoutResID = layoutResourceId;
        this.imgLoader = imgLoader;
        this.context = context;
        System.out.println("-----rippleList " + rippleList.toString());

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.listener = listener;
        this.slistener = segueToDetail;
    }

    @Override
    public int getCount() {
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

    public void notifyDataChanged(ArrayList<Ripple> pendingRippleList) {
        this.rippleList = pendingRippleList;
        this.notifyDataSetChanged();
    }

    
    @Override
	public View getView(int position, View convertView, ViewGroup parent){
    	
    	// load next page only when on the last element
        if (position == getCount() - 1) {
            listener.onLoadNext();
        }
        
        ViewHolder holder = null;
        
        if (convertView == null) {
            convertView = inflater.inflate(layoutResID, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.build(getItem(position), position);
        return convertView;
    }



	public class ViewHolder {
        private ImageView rippled_image;
        private TextView ripple_txt;

        private ViewHolder(View v) {


            // ripple image
            rippled_image = (ImageView) v.findViewById(R.id.rippled_image);

            ripple_txt = (TextView) v.findViewById(R.id.ripple_txt);

            // Only the image is clickable. The position comes from the tag set in build, and true
            // asks for the comments-up view.
            rippled_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    slistener.segueToDetail((int)v.getTag(), true);
                }
            });

        }



        /**
         * Both tags are refreshed on every bind, so recycled rows report their current position.
         */
        public void build(Ripple mProp, int position) {
            rippled_image.setTag(position);
            ripple_txt.setTag(position);

            // if a rippled has a picture
            try {
                //check if we have an image first because it shifts our layout
                if (mProp.imageFile != null) {
                    // Exactly one of the two views is visible in each branch, so a recycled row
                    // never shows both.
                    ripple_txt.setVisibility(View.GONE);
                    rippled_image.setVisibility(View.VISIBLE);

                    // This is the image's height-to-width ratio, computed in the fields' own type
                    // and then scaled to the screen width in pixels.
                    float height = mProp.imageHeight / mProp.imageWidth;

                    DisplayMetrics dm = context.getResources().getDisplayMetrics();

                    float width = dm.widthPixels / dm.density;
                    // For example, a ratio of 0.75 on a 1080 px wide screen gives a height of 810
                    // px.
                    height = height*dm.widthPixels;

                    // The width is set to twice the screen width in pixels, for example 2160 px on
                    // a 1080 px screen.
                    rippled_image.getLayoutParams().width = Math.round(dm.widthPixels*2);

                    // Heights are capped at 2000 px; a ratio of 2.5 on a 1080 px screen gives 2700
                    // px, so 2000 is used.
                    if (height < 2000) {

                        rippled_image.getLayoutParams().height = Math.round(height);
                    }
                    else {

                        rippled_image.getLayoutParams().height = 2000;
                    }

                    // The URL is trimmed, and the stub drawable is shown until the image loads.
                    imgLoader.DisplayImage(mProp.imageFile.getUrl().trim(), R.drawable.stub_img, rippled_image);
                }
                //if not image change padding
                else {

                    rippled_image.setVisibility(View.GONE);
                    ripple_txt.setVisibility(View.VISIBLE);
                    ripple_txt.setText(mProp.text);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }


}
