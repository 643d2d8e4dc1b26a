/*
 * Checks against the server that another user's saved social links appear on their profile and
 * open in ArticelLinkDetail. A Website link is loaded as given and shown as the page title, and a
 * Twitter handle is loaded as a twitter.com address.
 */
package com.LantaVex.Ripple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

/** A social link tapped on another user's profile opens in the in-app web view. */
public class ArticelLinkDetailTest extends RippleTestCase {

    @Test
    public void socialLinksOfAProfileOpenInTheWebView() throws Exception {
        JSONObject other = otherUser(uniqueName("web"), LAT, LON);
        String website = "https://example.org/" + uniqueName("page");
        JSONObject profiles = new JSONObject().put("Instagram", "").put("Twitter", "handle").put("Website", website);
        // The profiles are written with the other user's own session token, so the update is made
        // as that user.
        rest("PUT", "users/" + other.getString("objectId"), new JSONObject().put("accessibleProfiles", profiles),
                other.getString("sessionToken"));
        Intent intent = new Intent(app, OtherUserProfile.class).putExtra("userId", other.getString("objectId"));
        OtherUserProfile profile = start(OtherUserProfile.class, intent);
        ListView links = (ListView) profile.findViewById(R.id.social_media_list);
        assertTrue(waitFor(() -> links.getAdapter() != null));

        ArticelLinkDetail page = tap(links, "Website");
        assertEquals(website, ((TextView) page.findViewById(R.id.txt_link_title)).getText().toString());
        assertEquals(website, loadedUrl(page));

        page = tap(links, "Twitter");
        assertEquals("https://twitter.com/handle", loadedUrl(page));
    }

    /** Taps the profile's row of that account and opens the screen it asks for. */
    private ArticelLinkDetail tap(ListView links, String account) {
        // This treats each row as sitting at its account's index in socialMediaAccounts, so the
        // empty Instagram entry must not shift the rows.
        int row = OtherUserProfile.socialMediaAccounts.indexOf(account);
        links.performItemClick(links.getChildAt(row), row, row);
        // The click only records an intent to start, and the detail screen is then launched here
        // from that intent.
        return start(ArticelLinkDetail.class, nextStarted());
    }

    private static String loadedUrl(ArticelLinkDetail page) {
        return shadowOf((WebView) page.findViewById(R.id.link_web_view)).getLastLoadedUrl();
    }
}
