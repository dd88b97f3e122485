// Stand-in for Google Play services' sign-in: no sign-in service is reachable here, so the token
// is the account name itself, which the message server replacement (MessageServer) takes as the
// account it speaks for.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil {
    public static String getToken(Context context, Account account, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        // Scope and context go unused here. The real call uses the scope to request the token.
        return account.name;
    }
}
