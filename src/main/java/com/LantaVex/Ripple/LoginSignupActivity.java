/*
 * Both buttons first run hasEmptyFields. Login then goes through Parse's asynchronous
 * logInInBackground and its callback, while signup runs SignUpTask, which checks the name and then
 * signs up the current user. Either success ends in onLoggedIn, which either clears the task and
 * opens home or just finishes this screen. The username is trimmed in every use, but the password
 * is sent exactly as typed.
 */
package com.LantaVex.Ripple;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.LantaVex.Ripple.service.RippleService;
import com.LantaVex.Ripple.task.ReferralTask;
import com.LantaVex.Ripple.util.RippleDialog;
import com.LantaVex.Ripple.util.RipplePref;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

/**
 * Logs in to an existing account, or signs up by giving the current anonymous user a username and
 * password (with an optional referral code). On success it broadcasts "userlogin", then opens
 * HomeActivity when the "goToHome" extra is true and otherwise returns to the screen below.
 */
public class LoginSignupActivity extends FragmentActivity implements
        View.OnClickListener {

    private EditText edit_username;
    private EditText edit_password;
    private EditText edit_referral;
    private RippleDialog dialog;
    private boolean goToHome;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_signup);
        // When the extra is absent this defaults to false, so a successful login only finishes
        // this screen.
        goToHome = getIntent().getBooleanExtra("goToHome", false);
        // The dialog is created once, here, so the login callback and SignUpTask can both show
        // alerts through it.
        dialog = new RippleDialog(this);
        objectIDs();
    }

    private void objectIDs() {
        edit_username = (EditText) findViewById(R.id.edit_username);
        edit_password = (EditText) findViewById(R.id.edit_password);
        edit_referral = (EditText) findViewById(R.id.edit_referral);

        ImageView back = (ImageView) findViewById(R.id.back_btn);
        back.setOnClickListener(this);

        Button login = (Button) findViewById(R.id.btn_login);
        login.setOnClickListener(this);

        Button signup = (Button) findViewById(R.id.btn_signup);
        signup.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                onBackPressed();
                break;

            case R.id.btn_login:
                // hasEmptyFields shows its own toast, so this case only has to stop.
                if (hasEmptyFields())
                    break;
                ParseUser.logInInBackground(edit_username.getText().toString().trim(),
                        edit_password.getText().toString(), new LogInCallback() {
                            @Override
                            public void done(ParseUser user, ParseException e) {
                                // Parse returns either a user or an exception; on failure, the
                                // exception's message is shown as the alert text.
                                if (user != null) {
                                    onLoggedIn();
                                } else {
                                    dialog.displayAlert("Login failed", e.getMessage(), false);
                                }
                            }
                        });
                break;

            case R.id.btn_signup:
                if (hasEmptyFields())
                    break;
                // The fields are read on the main thread and passed in, because the task's
                // background step cannot touch views.
                new SignUpTask(edit_username.getText().toString().trim(),
                        edit_password.getText().toString()).execute();
                break;

            default:
                break;
        }
    }

    /**
     * The username is trimmed before its length is checked, so "   " counts as empty. The password
     * is not trimmed, so a password made only of spaces passes.
     */
    private boolean hasEmptyFields() {
        if (edit_username.getText().toString().trim().length() == 0
                || edit_password.getText().toString().length() == 0) {
            Toast.makeText(this, "Please enter a username and password", Toast.LENGTH_SHORT)
                    .show();
            return true;
        }
        return false;
    }

    /**
     * Tells the open screens that the user changed, then goes home or back.
     */
    private void onLoggedIn() {
        // The broadcast is sent before finish, so FeedFragment's LoginReceiver can reload the feed
        // for the new user.
        sendBroadcast(new Intent("userlogin"));

        if (goToHome) {
            // Reaching home from the first-run screen ends the first run, as its start button does.
            new RipplePref().setFirstExp(this, true);
            Intent intent = new Intent(this, HomeActivity.class);
            // CLEAR_TASK removes the screens below, so pressing back from home leaves the app
            // instead of returning here or to the first-run screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        // finish runs in both branches; without goToHome, the screen that opened this one shows
        // again.
        finish();
    }

    /**
     * Checks that the name is free, then names the current anonymous user and signs it up, which
     * keeps its objectId and data.
     */
    public class SignUpTask extends AsyncTask<Void, Void, Void> {

        private String username;
        private String password;
        private boolean nameTaken;
        /**
         * The signUp failure is kept here and reported in onPostExecute, because only the main
         * thread may show the dialog.
         */
        private ParseException error;

        public SignUpTask(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // checkUsername answers with the number of users already holding this name.
            nameTaken = RippleService.checkUsername(username) != 0;
            // A taken name skips signUp, leaving error null, so the current user is never sent to
            // the server.
            if (nameTaken)
                return null;

            ParseUser user = ParseUser.getCurrentUser();
            user.setUsername(username);
            user.setPassword(password);
            try {
                // signUp blocks until the server answers, which is allowed here because
                // doInBackground runs off the main thread.
                user.signUp();
            } catch (ParseException e) {
                error = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // nameTaken is tested first, because error is null in that case and the success branch
            // would otherwise run.
            if (nameTaken) {
                dialog.displayAlert("Sign up failed", "The username \"" + username
                        + "\" is taken. Please choose another.", false);
            } else if (error != null) {
                dialog.displayAlert("Sign up failed", error.getMessage(), false);
            } else {
                // The referral field is read only after signUp succeeds, and an empty code starts
                // no ReferralTask.
                String code = edit_referral.getText().toString().trim();
                if (code.length() > 0)
                    new ReferralTask(getApplicationContext(), code).execute();
                onLoggedIn();
            }
            super.onPostExecute(result);
        }
    }
}
