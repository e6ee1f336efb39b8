package com.elvalio.itelmobiledialer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import androidx.startup.AppInitializer;
import androidx.work.impl.WorkManagerImpl;

import com.elvalio.itelmobiledialer.dialer.SplashScreenActivity;
import com.elvalio.itelmobiledialer.signup.PrepareDatabaseActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;

/**
 * The app's own start for the tests of one screen: the launcher makes the stores ready, as it does
 * before any screen opens. The screen and service it would go on to start are left out.
 */
public final class AppStart {

    private AppStart() {
    }

    /** The launcher opened and left. */
    public static Application launch() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(SplashScreenActivity.class).create().destroy();
        shadowOf(app).clearNextStartedActivities();
        shadowOf(app).clearStartedServices();
        return app;
    }

    /** A later start of a user whose first run prepared the database (PrepareDatabaseActivity). */
    public static Application launchPrepared() {
        launch();
        Robolectric.buildActivity(PrepareDatabaseActivity.class).create();
        return launch();
    }

    /**
     * The host's part of a process start: Android creates the manifest's content providers
     * (WorkManager's start-up among them) before any screen, Robolectric only once one is asked
     * for; the start-up's and WorkManager's singletons of the last test (the last "process") are
     * dropped first. The process is the app's main one, named after the package as Android names
     * it (WorkManager runs work there only).
     */
    public static void startProviders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().processName = app.getPackageName();
        ShadowApplication.setProcessName(app.getPackageName());
        for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance", "sInstance"}) {
            Field field = (name.equals("sInstance") ? AppInitializer.class : WorkManagerImpl.class).getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS).providers) {
            app.getContentResolver().acquireContentProviderClient(provider.authority).close();
        }
    }
}
