/*
 * Stand-in for the device's account service under Robolectric: as Android's AccountManager does,
 * it hands addAccount, getAuthToken and hasFeatures to the authenticator that the manifest declares
 * (the app's AuthenticatorService) on a worker thread, starts the activity the authenticator asks
 * for when the caller gave one, stores the tokens it returns and lists the authenticators the
 * manifests declare. Accounts, passwords and user data
 * stay in Robolectric's own account store; as on the device, an account and its user data are
 * added at once, so a reader on another thread never sees the one without the other.
 */
package host;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorDescription;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@Implements(AccountManager.class)
public class HostAccountManager extends ShadowAccountManager {
    private static final ExecutorService WORKER = Executors.newCachedThreadPool();

    private interface Call {
        void run(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse response) throws Exception;
    }

    @Implementation
    protected synchronized boolean addAccountExplicitly(Account account, String password, Bundle userdata) {
        return super.addAccountExplicitly(account, password, userdata);
    }

    @Implementation
    protected synchronized Account[] getAccountsByType(String type) {
        return super.getAccountsByType(type);
    }

    @Implementation
    protected synchronized String getUserData(Account account, String key) {
        return super.getUserData(account, key);
    }

    @Implementation
    protected AccountManagerFuture<Bundle> addAccount(final String accountType, final String authTokenType,
            final String[] requiredFeatures, final Bundle options, Activity activity,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        return start(new Result<Bundle>(activity, callback, handler, null), new Call() {
            @Override
            public void run(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse response) throws Exception {
                authenticator.addAccount(response, accountType, authTokenType, requiredFeatures, caller(options));
            }
        });
    }

    @Implementation
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
            Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        return getAuthToken(account, authTokenType, options, activity, callback, handler, null);
    }

    @Implementation
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
            boolean notifyAuthFailure, AccountManagerCallback<Bundle> callback, Handler handler) {
        return getAuthToken(account, authTokenType, options, null, callback, handler, null);
    }

    private AccountManagerFuture<Bundle> getAuthToken(final Account account, final String authTokenType,
            final Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler, Void unused) {
        return start(new Result<Bundle>(activity, callback, handler, null) {
            @Override
            Bundle convert(Bundle bundle) {
                String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                if (token != null) {
                    setAuthToken(account, authTokenType, token);
                }
                return bundle;
            }
        }, new Call() {
            @Override
            public void run(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse response) throws Exception {
                authenticator.getAuthToken(response, account, authTokenType, caller(options));
            }
        });
    }

    @Implementation
    protected String blockingGetAuthToken(Account account, String authTokenType, boolean notifyAuthFailure) {
        try {
            return getAuthToken(account, authTokenType, null, notifyAuthFailure, null, null)
                    .getResult().getString(AccountManager.KEY_AUTHTOKEN);
        } catch (Exception e) {
            return HostAccountManager.<RuntimeException>rethrow(e);
        }
    }

    /** Passes on the checked exceptions that the framework method declares and Robolectric's does not. */
    @SuppressWarnings("unchecked")
    private static <E extends Exception> String rethrow(Exception e) throws E {
        throw (E) e;
    }

    @Implementation
    protected AccountManagerFuture<Boolean> hasFeatures(final Account account, final String[] features,
            AccountManagerCallback<Boolean> callback, Handler handler) {
        return start(new Result<Boolean>(null, callback, handler, AccountManager.KEY_BOOLEAN_RESULT), new Call() {
            @Override
            public void run(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse response) throws Exception {
                authenticator.hasFeatures(response, account, features);
            }
        });
    }

    /** The authenticators the installed packages declare, read from their services' meta-data as Android does. */
    @Implementation
    protected AuthenticatorDescription[] getAuthenticatorTypes() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        List<AuthenticatorDescription> out = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentServices(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT), PackageManager.GET_META_DATA)) {
            XmlResourceParser parser = info.serviceInfo.loadXmlMetaData(pm, AccountManager.AUTHENTICATOR_META_DATA_NAME);
            try {
                while (parser != null && parser.next() != XmlPullParser.START_TAG) {
                }
                String type = parser == null ? null : parser.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType");
                if (type != null) {
                    out.add(new AuthenticatorDescription(type, info.serviceInfo.packageName, 0, 0, 0, 0));
                }
            } catch (Exception e) {
                // a package whose meta-data can't be read declares no authenticator
            }
        }
        return out.toArray(new AuthenticatorDescription[0]);
    }

    /** The caller's identity, which Android's AccountManager adds to the options it passes on. */
    private static Bundle caller(Bundle options) {
        Bundle out = options == null ? new Bundle() : new Bundle(options);
        out.putString(AccountManager.KEY_ANDROID_PACKAGE_NAME, RuntimeEnvironment.getApplication().getPackageName());
        out.putInt(AccountManager.KEY_CALLER_UID, Process.myUid());
        out.putInt(AccountManager.KEY_CALLER_PID, Process.myPid());
        return out;
    }

    private static <T> Result<T> start(final Result<T> result, final Call call) {
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        final Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
        final String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    @SuppressWarnings("unchecked")
                    Service service = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).get();
                    service.onCreate();
                    // A new service instance is built and created for every call and is never
                    // destroyed, whereas Android binds to the one running authenticator service.
                    call.run(IAccountAuthenticator.Stub.asInterface(service.onBind(intent)), result);
                } catch (Exception e) {
                    result.fail(new AuthenticatorException(e));
                }
            }
        });
        return result;
    }

    /** The answer of one call: the authenticator's response and the caller's future. */
    private static class Result<T> extends IAccountAuthenticatorResponse.Stub implements AccountManagerFuture<T> {
        private final CountDownLatch mDone = new CountDownLatch(1);
        private final Activity mActivity;
        private final AccountManagerCallback<T> mCallback;
        private final Handler mHandler;
        private final String mKey;
        private volatile T mValue;
        private volatile Exception mError;

        Result(Activity activity, AccountManagerCallback<T> callback, Handler handler, String key) {
            mActivity = activity;
            mCallback = callback;
            mHandler = handler != null ? handler : new Handler(Looper.getMainLooper());
            mKey = key;
        }

        @SuppressWarnings("unchecked")
        T convert(Bundle bundle) {
            return mKey == null ? (T) bundle : (T) (Object) bundle.getBoolean(mKey);
        }

        @Override
        public void onResult(Bundle bundle) {
            if (bundle.containsKey(AccountManager.KEY_ERROR_CODE)) {
                onError(bundle.getInt(AccountManager.KEY_ERROR_CODE), bundle.getString(AccountManager.KEY_ERROR_MESSAGE));
                return;
            }
            final Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
            if (intent != null && mActivity != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mActivity.startActivity(intent);
                    }
                });
                return;
            }
            mValue = convert(bundle);
            done();
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int code, String message) {
            if (code == AccountManager.ERROR_CODE_INVALID_RESPONSE && "null bundle returned".equals(message)) {
                return; // as on the Android versions the app was written for: the answer comes later
            }
            fail(code == AccountManager.ERROR_CODE_CANCELED ? new OperationCanceledException(message)
                    : code == AccountManager.ERROR_CODE_NETWORK_ERROR ? new IOException(message)
                    : new AuthenticatorException(message));
        }

        void fail(Exception error) {
            mError = error;
            done();
        }

        private void done() {
            mDone.countDown();
            if (mCallback != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.run(Result.this);
                    }
                });
            }
        }

        @Override
        public T getResult() throws OperationCanceledException, IOException, AuthenticatorException {
            // Unlike Android's future, which waits without limit, this gives up after 60 seconds
            // with OperationCanceledException. It also makes no main-thread check, so the test
            // thread may call it where Android would throw IllegalStateException.
            return getResult(60, TimeUnit.SECONDS);
        }

        @Override
        public T getResult(long timeout, TimeUnit unit) throws OperationCanceledException, IOException, AuthenticatorException {
            try {
                if (!mDone.await(timeout, unit)) {
                    throw new OperationCanceledException("timed out");
                }
            } catch (InterruptedException e) {
                throw new OperationCanceledException(e);
            }
            if (mError instanceof OperationCanceledException) {
                throw (OperationCanceledException) mError;
            } else if (mError instanceof IOException) {
                throw (IOException) mError;
            } else if (mError != null) {
                throw (AuthenticatorException) mError;
            }
            return mValue;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Cancelling does nothing and always returns false, whereas Android's future can be
            // cancelled, after which getResult throws OperationCanceledException.
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return mDone.getCount() == 0;
        }
    }
}
