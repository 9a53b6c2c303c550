/*
 * Stand-in for the device's part of a Context that Robolectric leaves out: bindService to a service
 * that an installed manifest declares creates that service and hands its onBind binder to the
 * caller's ServiceConnection (Robolectric alone connects a null binder), and a stack of activities
 * started at once (TaskStackBuilder) is started like single activities are.
 */
package host;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.UserHandle;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

import static org.robolectric.Shadows.shadowOf;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostContext extends ShadowContextImpl {
    @RealObject
    private Context mContext;

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        if (info != null) {
            try {
                @SuppressWarnings("unchecked")
                Service service = Robolectric.buildService((Class<? extends Service>) Class.forName(info.serviceInfo.name), intent).get();
                // Every bind creates a new service object and calls onBind at once, where a device
                // creates a bound service once and shares it between its clients.
                service.onCreate();
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                        new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), service.onBind(intent));
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
        return super.bindService(intent, connection, flags);
    }

    @Implementation
    protected int startActivitiesAsUser(Intent[] intents, Bundle options, UserHandle user) {
        // The user is ignored and 0 is always returned.
        mContext.startActivities(intents, options);
        return 0;
    }
}
