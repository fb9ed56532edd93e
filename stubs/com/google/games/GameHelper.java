/*
 * Stand-in for the Play Games sign-in helper, not the helper or the sign-in service: it signs in
 * on start when the games client (flag 1) is asked for and fails otherwise, and signs out on
 * stop. A result under the error-resolution code signs in when it is RESULT_OK and fails
 * otherwise; a result under the other code closes the games UI.
 */
package com.google.games;

import android.app.Activity;
import android.content.Intent;

public class GameHelper {

    public static final int CLIENT_GAMES = 1;

    public interface GameHelperListener {

        void onSignInSucceeded();

        void onSignInFailed();

        void onSignOut();

        void onClosedUI();
    }

    private final int mClients;
    private final int mResolutionRequestCode;
    private final int mUiRequestCode;
    private GameHelperListener mListener;
    private boolean mSignedIn;

    public GameHelper(Activity activity, int clients, int resolutionRequestCode, int uiRequestCode) {
        mClients = clients;
        mResolutionRequestCode = resolutionRequestCode;
        mUiRequestCode = uiRequestCode;
    }

    public void setup(GameHelperListener listener) {
        mListener = listener;
    }

    public void onStart(Activity activity) {
        signIn((mClients & CLIENT_GAMES) != 0);
    }

    public void onStop() {
        mSignedIn = false;
    }

    public boolean isSignedIn() {
        return mSignedIn;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == mResolutionRequestCode) {
            signIn(resultCode == Activity.RESULT_OK);
        } else if (requestCode == mUiRequestCode) {
            mListener.onClosedUI();
        }
    }

    private void signIn(boolean success) {
        mSignedIn = success;
        if (success) {
            mListener.onSignInSucceeded();
        } else {
            mListener.onSignInFailed();
        }
    }
}
