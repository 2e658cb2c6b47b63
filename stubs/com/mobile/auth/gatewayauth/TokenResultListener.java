// Stand-in for the one-click login SDK (a sign-in service): the listener that gets its JSON results.
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String result);

    void onTokenFailed(String result);
}
