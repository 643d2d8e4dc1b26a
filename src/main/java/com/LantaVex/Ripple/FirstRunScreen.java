package com.LantaVex.Ripple;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.LantaVex.Ripple.fragments.StartRippleFragment;

/**
 * First-run screen opened by the splash while getFirstExp is false. It shows StartRippleFragment,
 * whose start button remembers the first run and opens HomeActivity.
 */
public class FirstRunScreen extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_run);

        // On a re-creation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            // Added only on a first creation. Adding it again after a re-creation would stack a
            // second StartRippleFragment over the restored one.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.first_run_container, new StartRippleFragment()).commit();
        }
    }
}
