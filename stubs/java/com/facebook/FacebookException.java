// Stand-in for the Facebook login SDK (sign-in host that cannot be reached here): a failed request.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
