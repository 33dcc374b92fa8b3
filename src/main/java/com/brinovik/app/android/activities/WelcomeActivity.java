/*
 * Signs a user in by phone number. The start button launches FirebaseUI phone verification with a
 * default country. onActivityResult takes the verified number, and getParseUser looks for a Parse
 * user with that phoneNumber, then logs in or signs up with credentials derived from the number.
 * Each Parse step reports to a callback, and any failure goes to onParseError, which closes the
 * progress dialog and shows a connection error. On success openNextScreen chooses between the
 * rooms and the registration screen and finishes this one.
 */
package com.brinovik.app.android.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.ErrorCodes;
import com.firebase.ui.auth.IdpResponse;
import com.parse.FindCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SignUpCallback;
import com.brinovik.app.android.R;
import com.brinovik.app.android.adapters.TutorialAdapter;
import com.brinovik.app.android.application.ByTextoApplication;
import com.brinovik.app.android.models.PUser;
import com.brinovik.app.android.utils.UIUtils;
import com.brinovik.app.android.utils.Utils;

import java.util.Arrays;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Entry screen when nobody is signed in: the tutorial pager and a start button. The phone number
 * is verified with FirebaseUI, then the Parse user of that number is logged in, or signed up with
 * username = phone number and password = Utils.getPassword(phone number).
 */
public class WelcomeActivity extends AppCompatActivity {

    private static final String TAG = WelcomeActivity.class.getSimpleName();
    /**
     * Ties the FirebaseUI result back to this screen in onActivityResult; both sides must use the
     * same value.
     */
    private static final int RC_SIGN_IN = 123;

    private ProgressDialog dialog;
    /**
     * Country used as the phone field's default. When empty, it is taken from the device
     * configuration on the first tap.
     */
    private String locale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        Utils.trackScreen(ByTextoApplication.getAppInstance(), getString(R.string.WelcomeActivity));

        SharedPreferences preferences = getSharedPreferences("ByTexto_Preferences", MODE_PRIVATE);
        // Read from the ByTexto_Preferences file. The empty default makes connectWithFireBase fall
        // back to the device locale.
        locale = preferences.getString("location", "");

        ViewPager pager = findViewById(R.id.vp_welcome);
        pager.setAdapter(new TutorialAdapter(getSupportFragmentManager()));

        TextView tvStart = findViewById(R.id.tv_start);
        tvStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectWithFireBase();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Connect to Firebase to verify the phone number
     */
    private void connectWithFireBase() {
        // Computed only when empty, and kept in the field, so later taps reuse it. Android N and
        // later read the first configured locale, older versions the single locale; both give a
        // country code such as FR.
        if (locale.length() == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = getResources().getConfiguration().getLocales().get(0).getCountry();
            } else {
                locale = getResources().getConfiguration().locale.getCountry();
            }
        }
        startActivityForResult(
                AuthUI.getInstance()
                        .createSignInIntentBuilder()
                        .setAvailableProviders(
                                Arrays.asList(
                                        new AuthUI.IdpConfig.PhoneBuilder()
                                                .setDefaultCountryIso(locale)
                                                .build()))
                        .setTheme(R.style.BlueTheme)
                        .build(),
                RC_SIGN_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handle firebase phone verification response
        if (requestCode == RC_SIGN_IN) {
            // fromResultIntent gives null when the flow was left with back, and the else branch
            // checks that before reading the error.
            IdpResponse response = IdpResponse.fromResultIntent(data);

            if (resultCode == RESULT_OK) {
                // The verified number becomes both the lookup key in Parse and the username.
                getParseUser(response.getPhoneNumber());
            } else {
                // A null response means the user left the verification with back: the welcome
                // screen stays.
                if (response == null) {
                    Log.e("Login", "Login canceled by User");
                    return;
                }
                // Network errors and any other failure are only logged. The user stays on this
                // screen and can tap start again.
                if (response.getError().getErrorCode() == ErrorCodes.NO_NETWORK) {
                    Log.e("Login", "No Internet Connection");
                    return;
                }
                Log.e("Login", "Unknown sign in response");
            }
        }
    }

    /**
     * A known phone number logs in to its Parse user, a new one signs up.
     */
    private void getParseUser(final String phoneNumber) {
        // Created here and closed only by openNextScreen or onParseError, so every Parse path ends
        // in one of them.
        dialog = UIUtils.createProgressDialog(this, false);
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        // Matches on the phoneNumber column that signUp fills, so a number signed up once is found
        // the next time.
        query.whereEqualTo("phoneNumber", phoneNumber);
        query.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> list, ParseException e) {
                if (e == null) {
                    // An empty result means a new number. Any match, even more than one, goes to
                    // logIn with the number as the username.
                    if (list.size() == 0) {
                        signUp(phoneNumber);
                    } else {
                        logIn(phoneNumber);
                    }
                } else {
                    onParseError(e);
                }
            }
        });
    }

    private void logIn(String phoneNumber) {
        // The password is rebuilt from the number, so Utils.getPassword must return the same value
        // it returned at sign-up.
        ParseUser.logInInBackground(phoneNumber, Utils.getPassword(phoneNumber), new LogInCallback() {
            @Override
            public void done(ParseUser parseUser, ParseException e) {
                if (e == null) {
                    openNextScreen();
                } else {
                    onParseError(e);
                }
            }
        });
    }

    private void signUp(String phoneNumber) {
        // The number fills the username, the phoneNumber column and, through Utils.getPassword,
        // the password.
        PUser user = new PUser();
        user.setUsername(phoneNumber);
        user.setPassword(Utils.getPassword(phoneNumber));
        user.setPhoneNumber(phoneNumber);
        user.signUpInBackground(new SignUpCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    openNextScreen();
                } else {
                    onParseError(e);
                }
            }
        });
    }

    private void onParseError(ParseException e) {
        Log.e(TAG, "Parse sign in failed " + e.getMessage());
        dismissDialog();
        // Every Parse failure, whatever its code, shows the same connection-error toast.
        Toast.makeText(this, getString(R.string.error_connection), Toast.LENGTH_SHORT).show();
    }

    /**
     * Same rule as SplashActivity: a user with first and last name goes to the rooms, else to the
     * registration.
     */
    private void openNextScreen() {
        dismissDialog();
        PUser puser = (PUser) ParseUser.getCurrentUser();
        Intent intent;
        // Both names must be non-null. A user created by signUp here has neither set, so it goes
        // to registration.
        if (puser.getFirstName() != null && puser.getLastName() != null) {
            intent = new Intent(this, GroupActivity.class);
        } else {
            intent = new Intent(this, LoginActivity.class);
        }
        // Together with finish below, the welcome screen does not stay behind the next one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private void dismissDialog() {
        // Guards against a dialog that was never created or has already been closed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
