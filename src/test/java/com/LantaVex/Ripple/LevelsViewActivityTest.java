/*
 * Gives the current user 60 points and saves the user, then opens the levels screen. Each Level
 * row from the server must appear in minScore order with its reach and points text, and only the
 * user's level row may carry the highlight colour.
 */
package com.LantaVex.Ripple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;

import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The levels screen opened from the profile's points text. */
public class LevelsViewActivityTest extends RippleTestCase {

    @Test
    public void showsEveryLevelWithTheUsersLevelMarked() throws Exception {
        // 60 points reach the level "Wave" of the seeded Level rows.
        ParseUser.getCurrentUser().put("score", 60);
        ParseUser.getCurrentUser().save();
        // The level name is read back after the save, so it comes from the server's reply rather
        // than being set here.
        assertEquals("Wave", ParseUser.getCurrentUser().getString("reachLevel"));
        // Fetched in minScore order, so row i of the list must match levels[i].
        JSONArray levels = rest("GET", "classes/Level?order=minScore", null, null).getJSONArray("results");

        LevelsViewActivity screen = start(LevelsViewActivity.class, new Intent(app, LevelsViewActivity.class));
        ListView list = (ListView) screen.findViewById(R.id.level_list);
        assertTrue(waitFor(() -> list.getChildCount() == levels.length()));

        int marked = screen.getResources().getColor(R.color.semi_transblue_bg);
        for (int i = 0; i < levels.length(); i++) {
            JSONObject level = levels.getJSONObject(i);
            View row = list.getChildAt(i);
            assertEquals(level.getInt("reach") + "x reach ", text(row, R.id.text_reach));
            assertEquals(level.getInt("minScore") + " points", text(row, R.id.text_points));
            int colour = ((ColorDrawable) row.getBackground()).getColor();
            // The level name is the failure message, so a wrong colour points straight to its row.
            assertEquals(level.getString("name"), level.getString("name").equals("Wave") ? marked : Color.WHITE, colour);
        }
    }
}
