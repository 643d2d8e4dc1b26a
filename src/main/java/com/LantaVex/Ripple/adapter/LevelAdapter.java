/*
 * Shows one row per RippleLevel with its reach and minimum score. The row whose name equals the
 * levelText given at construction gets the semi_transblue_bg colour, and every other row gets
 * white. Rows are recycled through a ViewHolder kept in the view tag.
 */
package com.LantaVex.Ripple.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.LantaVex.Ripple.R;
import com.LantaVex.Ripple.models.RippleLevel;

import java.util.ArrayList;

/**
 * Displays the list of levels, highlighting the current one.
 */
public class LevelAdapter extends ArrayAdapter<RippleLevel> {

    private ArrayList<RippleLevel> list;
    private int layoutResID;
    /**
     * Compared with each level's name using equals, which is an exact, case-sensitive match.
     */
    private String levelText;

    private LayoutInflater inflater;

    public LevelAdapter(Context context,
                        int layoutResourceId, ArrayList<RippleLevel> list, String levelText) {
        super(context, layoutResourceId, list);
        this.list = list;
        this.levelText = levelText;
        layoutResID = layoutResourceId;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public RippleLevel getItem(int position) {
        return list.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Inflates a row and caches its two text views only when no recycled view is given;
        // otherwise it reuses the holder from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(layoutResID, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        holder.build(getItem(position), position);

        // Both branches set a colour because a recycled row may still carry the highlight from
        // another level.
        if(getItem(position).name.equals(levelText)) {
            convertView.setBackgroundColor(getContext().getResources().getColor(R.color.semi_transblue_bg));
        } else {
            convertView.setBackgroundColor(Color.WHITE);
        }



        return convertView;
    }

    private class ViewHolder {
        private TextView txt_reach;
        private TextView txt_minScore;

        private ViewHolder(View view) {
            txt_reach = (TextView) view.findViewById(R.id.text_reach);
            txt_minScore = (TextView) view.findViewById(R.id.text_points);

        }

        /**
         * For example, a reach of 5 and a minScore of 200 give "5x reach " and "200 points".
         */
        public void build(final RippleLevel rippleLevel, int position) {

            int number = position + 1;

            String reach = rippleLevel.reach + "x reach ";

            txt_reach.setText(reach);
            txt_minScore.setText(rippleLevel.minScore + " points");

        }
    }

}
