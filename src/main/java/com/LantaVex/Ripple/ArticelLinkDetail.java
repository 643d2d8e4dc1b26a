package com.LantaVex.Ripple;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Opens a tapped link in-app: the "articelLink" extra is loaded in a WebView under the "title"
 * extra.
 */
public class ArticelLinkDetail extends FragmentActivity implements
        View.OnClickListener {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_articel_link_detail);
        // objectIDs must run first: it assigns webView, which is used below.
        objectIDs();

        TextView title = (TextView) findViewById(R.id.txt_link_title);
        title.setText(getIntent().getStringExtra("title"));

        // The WebViewClient keeps pages that the link leads to inside this screen.
        webView.setWebViewClient(new WebViewClient());
        // JavaScript stays on for every page reached from the link, since the client keeps them
        // all in this WebView.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(getIntent().getStringExtra("articelLink"));
    }

    private void objectIDs() {
        webView = (WebView) findViewById(R.id.link_web_view);

        ImageView back = (ImageView) findViewById(R.id.back_btn);
        back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                // The on-screen back arrow behaves like the system back key and closes this
                // screen.
                onBackPressed();
                break;

            default:
                break;
        }
    }
}
