/*
 * Shows the start screen: tapping the image records the first experience in RipplePref and
 * replaces the activity with HomeActivity. A transparent WebView shows a line of login, terms and
 * privacy links. setText handles every link in its WebViewClient, opening LoginSignupActivity with
 * goToHome true or showing the terms or privacy dialog, so no page is ever loaded.
 */
package com.LantaVex.Ripple.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.LantaVex.Ripple.HomeActivity;
import com.LantaVex.Ripple.LoginSignupActivity;
import com.LantaVex.Ripple.R;
import com.LantaVex.Ripple.util.RippleDialog;
import com.LantaVex.Ripple.util.RipplePref;
import com.LantaVex.Ripple.util.RippleUtil;

public class StartRippleFragment extends Fragment {

	private WebView txt_login;
	private RippleDialog dialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View termsView = inflater.inflate(R.layout.layout_frag_start_ripple, container, false);
		txt_login = (WebView) termsView.findViewById(R.id.tv_login);
		dialog = new RippleDialog(getActivity());
		setText();
		ImageView image_start_ripple = (ImageView) termsView.findViewById(R.id.image_start_ripple);

		image_start_ripple.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// changing first exp to true
				RipplePref pref = new RipplePref();
				pref.setFirstExp(getActivity(), true);

				Intent intent = new Intent(getActivity(), HomeActivity.class);
				getActivity().startActivity(intent);
				// Finishing removes this screen, so going back from HomeActivity does not return
				// here.
				getActivity().finish();
			}
		});

		return termsView;
	}

	private void setText() {

		txt_login.setWebViewClient(new WebViewClient() {

			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Matching ignores case but is otherwise exact, against the canonical URL form
				// with a trailing slash.
				if (url.equalsIgnoreCase("https://www.login.com/")) {

					Intent intent = new Intent(getActivity(), LoginSignupActivity.class);
					intent.putExtra("goToHome", true);
					startActivity(intent);

				} else if (url.equalsIgnoreCase("https://www.Terms.com/")) {

					dialog.showTermsDialog();
				} else if (url.equalsIgnoreCase("https://www.privacy.com/")) {

					dialog.showPrivacyDialog();
				}
				// Returns true for every URL, matched or not, so the WebView never navigates.
				return true;
			}
		});
		txt_login.getSettings().setJavaScriptEnabled(true);
		txt_login.getSettings().setBuiltInZoomControls(false);

		String html = "Have an account? <a href='https://www.login.com'><i><font color=#FFFFFF>Login</font></i></a>"
				+ "</br>By continuing, you agree to our <a href='https://www.Terms.com'><i><font color=#FFFFFF>Terms</font></i></a> & <a href='https://www.privacy.com'><i><font color=#FFFFFF>Privacy Policy.</font></i></a>";
		html = "<html><head><style>a { text-decoration: none !important; }" + " a:visited { color: #ffffff;}"
				+ " a:hover { color: #87CEFA; background-color: #2B84DB; text-decoration: none; }"
				+ "</style></head><body><font color=#bebebe size=" + RippleUtil.getTextSize(getActivity()) + ">"
				+ html + "</font></body></html>";

		txt_login.setBackgroundColor(Color.TRANSPARENT);

		txt_login.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		// The HTML is loaded from the string with a relative base URL, so no network fetch is made
		// for the page itself.
		txt_login.loadDataWithBaseURL("..//", html, "text/html", "utf-8", "..//");

	}
}
