/*
 * Changes the device-wide locale list by reaching the activity manager service through reflection.
 * It fetches the service, reads its current Configuration, marks the locale as user-set, swaps in
 * the given locales and writes the configuration back as persistent, each step using the object
 * the previous one produced.
 */
package app.locale;

import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import androidx.annotation.RequiresApi;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

public class LocaleUpdater {
    // Persists the given locales as the system-wide configuration through the hidden IActivityManager API.
    @RequiresApi(api = Build.VERSION_CODES.R)
    public static void applyLocales(ArrayList<Locale> locales) throws ClassNotFoundException, IllegalAccessException,
            NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        Class ActivityManagerClass = Class.forName("android.app.ActivityManager");
        Method getServiceMethod = ActivityManagerClass.getMethod("getService");
        getServiceMethod.setAccessible(true);
        // getService is static, so invoke ignores the class object passed as its receiver.
        Object mActivityManager = getServiceMethod.invoke(ActivityManagerClass);

        Class IActivityManagerClass = Class.forName("android.app.IActivityManager");
        Method getConfigurationMethod = IActivityManagerClass.getMethod("getConfiguration");
        getConfigurationMethod.setAccessible(true);
        // Starting from the service's live configuration keeps its other settings, because the
        // whole object is written back below.
        Configuration config = (Configuration) getConfigurationMethod.invoke(mActivityManager);

        Field userSetLocale = config.getClass().getField("userSetLocale");
        userSetLocale.setBoolean(config, true);

        // The list order is kept as locale priority, and LocaleList rejects null or duplicate
        // entries with an exception.
        LocaleList list = new LocaleList(locales.toArray(new Locale[locales.size()]));
        config.setLocales(list);

        Method updateConfigurationMethod = IActivityManagerClass.getMethod("updatePersistentConfiguration", Configuration.class);
        updateConfigurationMethod.setAccessible(true);
        updateConfigurationMethod.invoke(mActivityManager, config);
    }
}
