/*
 * Shows the points layout and sends clicks from its back arrow and share label to onClick, where
 * the back arrow returns as the system back key would.
 */
package com.LantaVex.Ripple;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.LantaVex.Ripple.util.RipplePref;

public class PointsViewActivity extends FragmentActivity implements
		View.OnClickListener {

	private RipplePref pref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.row_points);
		pref = new RipplePref();
		objectIds();
	}

	private void objectIds() {
		ImageView back = (ImageView) findViewById(R.id.back_btn);
		back.setOnClickListener(this);

		TextView share = (TextView) findViewById(R.id.share_friends);
		share.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id; an id with no case of its own falls to default and does nothing.
		switch (v.getId()) {
		case R.id.back_btn:
			onBackPressed();
			break;

		default:
			break;
		}
	}
}
