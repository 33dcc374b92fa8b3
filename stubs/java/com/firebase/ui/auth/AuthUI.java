// Stand-in for FirebaseUI Auth (sign-in host; its dependencies are not served by any registry): builds the Intent of the phone sign-in screen
// (PhoneVerificationActivity, which the manifest declares).
package com.firebase.ui.auth;

import android.content.Intent;

import com.google.firebase.internal.AppContext;

import java.util.List;

/**
 * Sign-in Intents always open the phone screen directly, carrying the theme and only the first
 * provider's default country; any other providers in the list are ignored, while FirebaseUI offers
 * each configured provider.
 */
public class AuthUI {

    private static final AuthUI instance = new AuthUI();

    public static AuthUI getInstance() {
        return instance;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static class IdpConfig {
        final String defaultCountryIso;

        private IdpConfig(String defaultCountryIso) {
            this.defaultCountryIso = defaultCountryIso;
        }

        /** Sign-in by phone number, the one provider of this stand-in. */
        public static class PhoneBuilder {
            private String defaultCountryIso;

            public PhoneBuilder setDefaultCountryIso(String iso) {
                defaultCountryIso = iso;
                return this;
            }

            public IdpConfig build() {
                return new IdpConfig(defaultCountryIso);
            }
        }
    }

    public class SignInIntentBuilder {
        private List<IdpConfig> providers;
        private int theme;

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            this.providers = providers;
            return this;
        }

        public SignInIntentBuilder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public Intent build() {
            Intent intent = new Intent(AppContext.get(), PhoneVerificationActivity.class);
            intent.putExtra(PhoneVerificationActivity.EXTRA_THEME, theme);
            if (providers != null && !providers.isEmpty()) {
                intent.putExtra(PhoneVerificationActivity.EXTRA_COUNTRY_ISO, providers.get(0).defaultCountryIso);
            }
            return intent;
        }
    }
}
