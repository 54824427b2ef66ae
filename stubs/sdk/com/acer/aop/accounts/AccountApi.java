/*
 * Stand-in for the Acer cloud SDK's account API (com.acer.aop.accounts.AccountApi, not served).
 * Sign-in is not rebuilt: showWelcome opens the stand-in's own SignInActivity. Only the members
 * the app calls.
 */
package com.acer.aop.accounts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Account screens and sign-out for the Activity (or other Context) it was built with.
 */
public class AccountApi {

    private final Context mContext;

    /**
     * One page of the welcome screen: itemType picks the kind of page, icon_id its drawable. The
     * stand-in's sign-in screen shows none of them.
     */
    public static class BannerItem {
        public int itemType;
        public int icon_id;
    }

    public AccountApi(Context context) {
        mContext = context;
    }

    /**
     * Opens the sign-in screen. Built with an Activity, it is started for requestCode, so the
     * Activity's onActivityResult gets RESULT_OK once an account is signed in. The two flags, the
     * welcome pages, background and button art are the real SDK's presentation; the stand-in's one
     * screen uses none of them.
     */
    public void showWelcome(int requestCode, boolean showBanner, ArrayList<BannerItem> items,
            int backgroundId, boolean option, int buttonId) {
        Intent intent = new Intent(mContext, SignInActivity.class);
        if (mContext instanceof Activity) {
            ((Activity) mContext).startActivityForResult(intent, requestCode);
        } else {
            // Without an Activity there is nobody to return a result to.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }

    /** Signs the account out for every client: isLoggedIn() is false from now on. */
    public void logout() {
        SignInActivity.signOut(mContext);
    }
}
