package com.LantaVex.Ripple;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.LantaVex.Ripple.util.RipplePref;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseUser;

/**
 * Opened by the profile's settings gear: invite friends with the share text, which carries the
 * user's name as referral code, and the points screen.
 */
public class MoreInfoActivity extends FragmentActivity implements
        View.OnClickListener {

    private RipplePref pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_info);
        pref = new RipplePref();
        objectIDs();
    }

    private void objectIDs() {
        ImageView back = (ImageView) findViewById(R.id.back_btn);
        back.setOnClickListener(this);

        TextView invite = (TextView) findViewById(R.id.txt_invite_friends);
        invite.setOnClickListener(this);

        TextView points = (TextView) findViewById(R.id.txt_points_info);
        points.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                onBackPressed();
                break;

            case R.id.txt_invite_friends:
                // The referral code in the share text is the username, which an anonymous user
                // does not have yet, so such users are sent to sign up first.
                if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                    Intent login = new Intent(this, LoginSignupActivity.class);
                    // With false, the login screen only finishes after sign-up, returning here
                    // instead of opening home.
                    login.putExtra("goToHome", false);
                    startActivity(login);
                } else {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_TEXT, pref.getshareRippleText(this, 0));
                    // createChooser shows the app picker every time, even where a default app for
                    // plain text is set.
                    startActivity(Intent.createChooser(share, "Invite friends"));
                }
                break;

            case R.id.txt_points_info:
                startActivity(new Intent(this, PointsViewActivity.class));
                break;

            default:
                break;
        }
    }
}
