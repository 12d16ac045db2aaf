/*
 * Only binds whose explicit component is the tab-admin one are redirected, and every other intent
 * goes straight to Robolectric's ShadowContextImpl. On a match, a new UpdateService is set up on
 * each bind and its Messenger binder is registered for that intent. Only after that does the
 * superclass perform the bind.
 */
package de.draritra.tabadmin;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test set-up (robolectric.properties): binding the tab-admin component de.draritra.tabadmin/.UpdateService,
 * as MobileApp.onCreate does, reaches the UpdateService stand-in (stubs/) over its Messenger, as the installed
 * admin app would answer. Robolectric otherwise connects every bind with a null name and binder.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowTabAdminBinding extends ShadowContextImpl {
    static final ComponentName TAB_ADMIN = new ComponentName("de.draritra.tabadmin", "de.draritra.tabadmin.UpdateService");

    @Override
    @Implementation
    protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
        // An implicit intent has a null component, so it never matches here.
        if (TAB_ADMIN.equals(service.getComponent())) {
            UpdateService admin = Robolectric.setupService(UpdateService.class);
            shadowOf(RuntimeEnvironment.getApplication())
                    .setComponentNameAndServiceForBindServiceForIntent(service, TAB_ADMIN, admin.onBind(service));
        }
        // Order matters: the superclass bind gives conn the binder registered for this intent, so
        // registering afterwards would leave the connection with none.
        return super.bindService(service, conn, flags);
    }
}
