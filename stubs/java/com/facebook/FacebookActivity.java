// Stand-in for the Facebook login SDK (sign-in host that cannot be reached here): the login screen. The
// account is a local profile kept as a small JSON (first and last name, email, a numeric id made
// once); confirming signs it in with a new access token and finishes with RESULT_OK, back gives
// RESULT_CANCELED. Views: first name android.R.id.text1, last name android.R.id.text2, email
// android.R.id.input, continue android.R.id.button1.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Random;
import java.util.UUID;

/**
 * Unlike the SDK's login activity, which signs in through Facebook, this one only shows a local
 * form and contacts no server.
 */
public class FacebookActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JSONObject kept;
        try {
            kept = new JSONObject(FacebookSdk.prefs().getString("profile", "{}"));
        } catch (JSONException e) {
            kept = new JSONObject();
        }
        final JSONObject profile = kept;
        int padding = (int) (16 * getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(this);
        title.setText("Log in with Facebook");
        layout.addView(title);
        final EditText firstName = field(layout, android.R.id.text1, "First name", profile.optString("first_name"));
        final EditText lastName = field(layout, android.R.id.text2, "Last name", profile.optString("last_name"));
        final EditText email = field(layout, android.R.id.input, "Email", profile.optString("email"));
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        Button login = new Button(this);
        login.setId(android.R.id.button1);
        login.setText("Continue");
        layout.addView(login);
        setContentView(layout);

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String first = firstName.getText().toString().trim();
                String last = lastName.getText().toString().trim();
                if (first.isEmpty() || last.isEmpty()) {
                    (first.isEmpty() ? firstName : lastName).setError("Required");
                    return;
                }
                try {
                    if (!profile.has("id")) {
                        // The 15-digit user id is drawn here at random and kept with the profile,
                        // whereas the SDK gets it from Facebook's servers.
                        profile.put("id", String.valueOf(100000000000000L + (long) (new Random().nextDouble() * 899999999999999L)));
                    }
                    profile.put("first_name", first).put("last_name", last).put("name", first + " " + last);
                    String mail = email.getText().toString().trim();
                    if (mail.isEmpty()) {
                        profile.remove("email");
                    } else {
                        profile.put("email", mail);
                    }
                    FacebookSdk.prefs().edit().putString("profile", profile.toString()).apply();
                    // The token is a random UUID, not one issued by a server.
                    AccessToken.setCurrentAccessToken(new AccessToken(UUID.randomUUID().toString(), profile.getString("id")));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    private EditText field(LinearLayout layout, int id, String hint, String text) {
        EditText field = new EditText(this);
        field.setId(id);
        field.setHint(hint);
        field.setText(text);
        layout.addView(field);
        return field;
    }
}
