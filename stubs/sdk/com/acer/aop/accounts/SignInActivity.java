/*
 * Stand-in for the Acer cloud SDK's sign-in screens (com.acer.aop, not served; the real ones talk
 * to the Acer account service). One screen that signs a local account in. It also keeps the
 * signed-in account, which every CcdiClient and AccountApi of the stand-in reads.
 */
package com.acer.aop.accounts;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Started by AccountApi.showWelcome for the caller's request code. The user types an account name
 * and taps "Sign in"; the account is signed in locally and the screen finishes with RESULT_OK.
 * Back finishes with RESULT_CANCELED and signs nobody in.
 */
public class SignInActivity extends Activity {

    private static final String TAG = "SignInActivity";

    /**
     * SharedPreferences file of the local accounts: "accountName" and "accountId" of the signed-in
     * one, "id:<name>" for every account ever signed in, "nextId" for the next new account.
     */
    private static final String PREFS = "acer-cloud-account";

    private EditText mAccountName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Sign in");

        // Built in code: the stand-in brings no resources of its own.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mAccountName = new EditText(this);
        mAccountName.setHint("Account name");
        mAccountName.setSingleLine(true);
        layout.addView(mAccountName);
        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = mAccountName.getText().toString().trim();
                if (name.length() == 0) {
                    mAccountName.setError("Enter an account name");
                    return;
                }
                signIn(SignInActivity.this, name);
                setResult(RESULT_OK);
                finish();
            }
        });
        layout.addView(signIn);
        setContentView(layout);
    }

    /**
     * Signs the local account of that name in. The same name always gets the same account id, so
     * signing in again finds the same cloud folder.
     */
    public static long signIn(Context context, String accountName) {
        SharedPreferences prefs = prefs(context);
        long accountId = prefs.getLong("id:" + accountName, 0);
        SharedPreferences.Editor editor = prefs.edit();
        if (accountId == 0) {
            accountId = prefs.getLong("nextId", 1);
            editor.putLong("id:" + accountName, accountId);
            editor.putLong("nextId", accountId + 1);
        }
        editor.putString("accountName", accountName);
        editor.putLong("accountId", accountId);
        editor.commit();
        Log.i(TAG, "signed in " + accountName + " as " + accountId);
        return accountId;
    }

    /** The id of the signed-in account, 0 when nobody is signed in. */
    public static long getSignedInAccountId(Context context) {
        return prefs(context).getLong("accountId", 0);
    }

    /** Signs the current account out; its cloud folder stays, as a cloud account's files do. */
    static void signOut(Context context) {
        prefs(context).edit().remove("accountName").remove("accountId").commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
