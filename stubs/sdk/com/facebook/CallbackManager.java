// Stand-in for the Facebook SDK's CallbackManager, which routes a login screen's result to the
// registered callback.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /** Returns whether the result belonged to a Facebook request. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // The stand-in's login opens no screen (LoginManager answers directly), so no
                    // result is ever one of its own.
                    return false;
                }
            };
        }
    }
}
