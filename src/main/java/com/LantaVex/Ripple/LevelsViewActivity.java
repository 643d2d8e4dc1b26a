/*
 * Binds the list and back button, then starts GetLevels, which fetches the level table off the
 * main thread and, back on it, hands the rows to LevelAdapter together with the current user's
 * "reachLevel" string so the adapter can highlight the user's level. The list stays empty until
 * that load finishes.
 */
package com.LantaVex.Ripple;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.LantaVex.Ripple.adapter.LevelAdapter;
import com.LantaVex.Ripple.models.RippleLevel;
import com.LantaVex.Ripple.service.RippleService;
import com.parse.ParseUser;

import java.util.ArrayList;

/**
 * Lists the levels with their reach and minimum points, the current user's reachLevel highlighted.
 */
public class LevelsViewActivity extends FragmentActivity implements
        View.OnClickListener {

    private ListView levelList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_levels);
        // objectIDs must run before the task starts, because onPostExecute writes to levelList.
        objectIDs();
        new GetLevels().execute();
    }

    private void objectIDs() {
        levelList = (ListView) findViewById(R.id.level_list);

        ImageView back = (ImageView) findViewById(R.id.back_btn);
        back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                onBackPressed();
                break;

            default:
                break;
        }
    }

    public class GetLevels extends AsyncTask<Void, Void, ArrayList<RippleLevel>> {

        @Override
        protected ArrayList<RippleLevel> doInBackground(Void... params) {
            // The service call blocks, which is why it runs here; its result goes to onPostExecute
            // unchanged.
            return RippleService.getRippleLevels();
        }

        @Override
        protected void onPostExecute(ArrayList<RippleLevel> levels) {
            // The level is read when loading ends, not at creation, so it reflects the current
            // user at that moment.
            String levelText = ParseUser.getCurrentUser().getString("reachLevel");
            // The adapter is set only once, here, so the rows shown are those fetched by this
            // single load.
            levelList.setAdapter(new LevelAdapter(LevelsViewActivity.this,
                    R.layout.row_level, levels, levelText));
            super.onPostExecute(levels);
        }
    }
}
