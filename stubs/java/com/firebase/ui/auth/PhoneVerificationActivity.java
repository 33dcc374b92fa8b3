// Stand-in for FirebaseUI Auth (sign-in host; its dependencies are not served by any registry): the
// phone sign-in screen. There is no SMS host here, so the number given in international form is
// signed in as it is confirmed. Views: the number is android.R.id.edit, the confirm button
// android.R.id.button1. Back gives RESULT_CANCELED with no response.
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

/**
 * The default country ISO only shows in the hint and never fills in a country code, so the user
 * must type the + prefix; FirebaseUI instead preselects that country in its country picker.
 */
public class PhoneVerificationActivity extends Activity {

    static final String EXTRA_THEME = "com.firebase.ui.auth.theme";
    static final String EXTRA_COUNTRY_ISO = "com.firebase.ui.auth.country_iso";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(EXTRA_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
        String countryIso = getIntent().getStringExtra(EXTRA_COUNTRY_ISO);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(this);
        title.setText("Enter your phone number");
        layout.addView(title);
        final EditText number = new EditText(this);
        number.setId(android.R.id.edit);
        number.setInputType(InputType.TYPE_CLASS_PHONE);
        number.setHint(countryIso == null || countryIso.isEmpty()
                ? "+country code and number" : "+country code and number (" + countryIso + ")");
        layout.addView(number);
        Button verify = new Button(this);
        verify.setId(android.R.id.button1);
        verify.setText("Verify");
        layout.addView(verify);
        setContentView(layout);

        verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneNumber = number.getText().toString().replaceAll("[\\s()-]", "");
                if (!phoneNumber.matches("\\+[0-9]{6,15}")) {
                    number.setError("Enter the number with its country code, e.g. +14155550100");
                    return;
                }
                NetworkInfo network = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                if (network == null || !network.isConnected()) {
                    setResult(RESULT_CANCELED, IdpResponse.errorIntent(ErrorCodes.NO_NETWORK));
                    finish();
                    return;
                }
                FirebaseAuth.getInstance().signInWithPhoneNumber(phoneNumber);
                setResult(RESULT_OK, IdpResponse.successIntent(phoneNumber));
                finish();
            }
        });
    }
}
