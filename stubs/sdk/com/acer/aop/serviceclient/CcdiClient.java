/*
 * Stand-in for the Acer cloud SDK's client (com.acer.aop.serviceclient.CcdiClient, not served).
 * Init always succeeds; the signed-in account is the one the stand-in's SignInActivity keeps.
 * Only the members the app calls.
 */
package com.acer.aop.serviceclient;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.acer.aop.accounts.SignInActivity;
import com.acer.aop.exception.AcerCloudException;
import com.acer.aop.exception.AcerCloudIllegalArgumentException;
import com.acer.aop.exception.AcerCloudIllegalStateException;
import com.acer.aop.httpclient.EventReportApi;

/**
 * One client of the cloud SDK. Each client is initialised on its own (initSDK / deInitSDK); the
 * signed-in account is shared by all of them.
 */
public class CcdiClient {

    private final Context mContext;
    /** True from initSDK until deInitSDK. A client that is not initialised reports no sign-in. */
    private boolean mInitialized = false;

    public interface OnSDKInitListener {
        /** result 0 means the SDK is ready. */
        void onResult(int result);
    }

    public CcdiClient(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Initialises this client and reports onResult(0) later on the main thread, as the callers
     * expect the answer after the call has returned. Calling it again while initialised is
     * harmless, as the callers do. The exceptions are declared because the callers catch them;
     * the stand-in has no case that throws.
     */
    public void initSDK(final OnSDKInitListener listener, boolean flag)
            throws AcerCloudIllegalArgumentException, AcerCloudIllegalStateException {
        mInitialized = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(0);
            }
        });
    }

    /** Releases this client: isLoggedIn() is false until the next initSDK. The account stays signed in. */
    public void deInitSDK() throws AcerCloudIllegalStateException {
        mInitialized = false;
    }

    /** True while this client is initialised and an account is signed in. */
    public boolean isLoggedIn() throws AcerCloudException {
        return mInitialized && SignInActivity.getSignedInAccountId(mContext) != 0;
    }

    /** The signed-in account's id, 0 when nobody is signed in. */
    public long getAccountId() throws AcerCloudException {
        return SignInActivity.getSignedInAccountId(mContext);
    }

    /** Allows transfers over mobile data. The stand-in transfers nothing over a network, so there is nothing to switch. */
    public void updateUseMobileNetwork(boolean use) {
    }

    public EventReportApi getEventReportApi() {
        return new EventReportApi();
    }

    /** The signed-in account's cloud files, kept in a local folder. */
    public CloudFileAccess getCloudFileAccess() {
        return new CloudFileAccess(mContext);
    }
}
