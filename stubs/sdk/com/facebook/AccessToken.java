// Stand-in for the Facebook SDK's access token: a token string, the permissions granted with it and
// the e-mail address of the Facebook user it stands for (what the Graph API's "me" answers).
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {

    private static AccessToken sCurrentAccessToken;

    private final String mToken;
    private final Set<String> mPermissions;
    private final String mEmail;

    public AccessToken(String token, Collection<String> permissions) {
        this(token, permissions, null);
    }

    public AccessToken(String token, Collection<String> permissions, String email) {
        mToken = token;
        mPermissions = Collections.unmodifiableSet(new HashSet<>(permissions));
        mEmail = email;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return sCurrentAccessToken;
    }

    /** The token a caller signs in with; login answers cancel while there is none. */
    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        // Kept only in this field, whereas the Facebook SDK also caches the token on the device
        // and broadcasts the change.
        sCurrentAccessToken = accessToken;
    }

    public String getToken() {
        return mToken;
    }

    public Set<String> getPermissions() {
        return mPermissions;
    }

    /** The user's e-mail address, or null when the caller gave none. */
    String getEmail() {
        return mEmail;
    }
}
