// Stand-in for the Facebook login SDK (sign-in host that cannot be reached here): the token of the signed-in
// account, kept until log-out.
package com.facebook;

public class AccessToken {

    final String token;
    final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        String token = FacebookSdk.prefs().getString("access_token", null);
        return token == null ? null : new AccessToken(token, FacebookSdk.prefs().getString("user_id", null));
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        if (accessToken == null) {
            FacebookSdk.prefs().edit().remove("access_token").remove("user_id").apply();
        } else {
            FacebookSdk.prefs().edit().putString("access_token", accessToken.token)
                    .putString("user_id", accessToken.userId).apply();
        }
    }
}
