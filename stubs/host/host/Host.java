/*
 * Stand-in for the device that hosts the app: under Robolectric it starts the replacement server,
 * lets the main looper run while the app works, starts the activities the app asks for, answers
 * permission requests as the system would, and shows what a screen holds (texts and a PNG).
 */
package host;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.samsung.galaxylife.BuildConfig;
import com.samsung.galaxylife.config.GLConfigurationHolder;
import com.samsung.galaxylife.fm.util.UtilsLocation;
import com.samsung.galaxylife.fragments.PictureDialog;
import com.samsung.galaxylife.util.ViewCountUtil;
import com.samsung.lib.s3o.S3O;
import com.samsung.lib.s3o.auth.S3OAuthUtils;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import server.StubServer;

import static org.robolectric.Shadows.shadowOf;

public final class Host {
    private static final String RUNNING = "host.server.running";
    private static final String STOP = "host.server.stop";

    private Host() {
    }

    /** Starts the replacement server on its port once per JVM, with the sample data. */
    public static synchronized void startServer() throws Exception {
        if (System.getProperty(RUNNING) == null) {
            StubServer server = new StubServer(StubServer.DEFAULT_PORT, "stubs/server/sample-data.json");
            server.start();
            System.setProperty(RUNNING, "true");
            System.getProperties().put(STOP, (Runnable) server::stop); // one JDK type, seen by every sandbox
        }
    }

    /** Stops the replacement server, as when the device can't reach it; startServer() starts a fresh one. */
    public static synchronized void stopServer() {
        ((Runnable) System.getProperties().remove(STOP)).run();
        System.clearProperty(RUNNING);
    }

    /** A new app process: the app's static state starts empty, as after a restart. */
    public static void newProcess() {
        ReflectionHelpers.setStaticField(GLConfigurationHolder.class, "sInstance", null);
        ReflectionHelpers.setStaticField(ViewCountUtil.class, "mDealIds", new ArrayList<Long>());
        UtilsLocation.clearChosenAndDetectedState();
    }

    /** A new app process on a device past the permission gate, its networks named, with the server running. */
    public static void freshStart() throws Exception {
        newProcess();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        nameNetworks();
        startServer();
    }

    /** The user accepted the terms on this device (the terms screen's own flag). */
    public static void termsAccepted() {
        RuntimeEnvironment.getApplication().getSharedPreferences("gl.prefs", 0).edit().putBoolean("gl.prefs.terms", true).commit();
    }

    /**
     * Registers a user on the replacement server, signs in there, and adds the account as the
     * sign-in screen's last step does (AccountManager.addAccount with the login options).
     */
    public static Account signIn(String email, String password, String firstName) throws Exception {
        register(email, password, firstName);
        String key = login(email, password);
        final AccountManagerFuture<Bundle> future = AccountManager.get(RuntimeEnvironment.getApplication()).addAccount(
                "com.samsung.s3o", "default", new String[]{"login"},
                S3OAuthUtils.buildAddLoginAccountOptions(email, password, key, null, null), null, null, null);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return future.isDone();
            }
        }, 10000);
        Bundle result = future.getResult();
        return new Account(result.getString(AccountManager.KEY_ACCOUNT_NAME), result.getString(AccountManager.KEY_ACCOUNT_TYPE));
    }

    /** Registers a user on the replacement server. */
    public static void register(String email, String password, String firstName) throws Exception {
        post("api/accounts/registration", new JSONObject().put("username", email).put("email", email)
                .put("password", password).put("first_name", firstName));
    }

    /** Signs in on the replacement server and returns the user's token. */
    public static String login(String email, String password) throws Exception {
        return new JSONObject(post("api/accounts/login",
                new JSONObject().put("username", email).put("password", password))).getString("key");
    }

    /** Posts JSON to the replacement server and returns the answer's body. */
    public static String post(String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BuildConfig.PUMA_API_BASE_URL + "/" + path + "/").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    /** Gets a path of the replacement server with the token; returns the body, or null when refused. */
    public static String get(String path, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BuildConfig.PUMA_API_BASE_URL + "/" + path + "/").openConnection();
        connection.setRequestProperty("Authorization", "Token " + token);
        connection.setRequestProperty("X-Client-Authorization", "Token " + S3O.getConfiguration(RuntimeEnvironment.getApplication()).getChinchillaClientId());
        return connection.getResponseCode() >= 400 ? null : new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    /** Calls the server with the token and the app's client id, and returns the answer. */
    public static JSONObject call(String method, String path, String token, Object body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BuildConfig.PUMA_API_BASE_URL + "/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Token " + token);
        c.setRequestProperty("X-Client-Authorization", "Token galaxylife-android");
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        }
        return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void waitUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until the future is done (as the app's worker needs it) and returns its result. */
    public static <T> T await(Future<T> future, long timeoutMs) throws Exception {
        waitUntil(future::isDone, timeoutMs);
        return future.get();
    }

    /** Waits for the app to start an activity and returns its intent. */
    public static Intent nextStarted(long timeoutMs) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent[] next = new Intent[1];
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(app).getNextStartedActivity();
                return next[0] != null;
            }
        }, timeoutMs);
        return next[0];
    }

    /** The next started activity of that class; the ones before it are passed over. */
    public static Intent nextStarted(Class<?> cls) throws Exception {
        Intent next;
        do {
            next = nextStarted(20000);
        } while (next.getComponent() == null || !next.getComponent().getClassName().equals(cls.getName()));
        return next;
    }

    /** Waits for the app to start the service and returns the intent it started it with. */
    public static Intent startedService(final Class<?> service, long timeoutMs) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent[] started = new Intent[1];
        waitUntil(() -> {
            started[0] = shadowOf(app).getNextStartedService();
            return started[0] != null && started[0].getComponent() != null
                    && started[0].getComponent().getClassName().equals(service.getName());
        }, timeoutMs);
        return started[0];
    }

    /** Starts the activity the intent names, as the system would, and returns it resumed. */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // Robolectric builds the activity directly and runs it through create, start and resume
        // with no calling activity, so a result it sets is seen only through its shadow, as with
        // getResultCode in the tests.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Answers the activity's last permission request with the user's choice. */
    public static void answerPermissions(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        Intent prompt = shadowOf(activity.getApplication()).peekNextStartedActivity();
        if (prompt != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(prompt.getAction())) {
            shadowOf(activity.getApplication()).getNextStartedActivity(); // the system's prompt, now answered
        }
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            java.util.Arrays.fill(results, -1);
        }
        // Unlike the system, the answer is delivered synchronously and straight to
        // onRequestPermissionsResult; on denial every result is -1 (PERMISSION_DENIED), and on
        // grant the array stays at 0 (PERMISSION_GRANTED).
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Chooses "pick an image" in the activity's PictureDialog and answers the request with an image file. */
    public static void pickPicture(Activity activity) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        PictureDialog dialog = (PictureDialog) activity.getFragmentManager().findFragmentByTag("dialog");
        dialog.onItemClick(null, null, 1, 1);
        File file = new File(activity.getCacheDir(), "gallery.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(nextStarted(1000), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Names the device's networks as a device does (Robolectric's have no type name). */
    public static void nameNetworks() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            // Every network that is not Wi-Fi is named "MOBILE" here, whereas a device reports
            // each type's own name, such as "ETHERNET".
            ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
    }

    /** Types the text into the screen's field, as a person does. */
    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The texts a person sees on the view tree. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Prints the screen's texts and writes it as target/screens/NAME.png. */
    public static void show(String name, View root) throws Exception {
        System.out.println("== " + name + " ==");
        for (String text : texts(root)) {
            System.out.println("  " + text);
        }
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
