package com.elvalio.itelmobiledialer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.az.teleport.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.TimeUnit;

/**
 * The README's "Run": not a test (surefire picks it only when named with -Dtest=RunApp, which the
 * run script does). It launches the manifest's launcher activity under Robolectric and follows
 * the program's own intents: each screen's texts are printed and its picture saved as a PNG in
 * target/run; services the screens start are started; for-result screens hand their result back.
 * Where a screen waits for a person, the run acts as one: it grants the permissions asked for and
 * signs in with -Drun.user / -Drun.password.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    private static final int MAX_SCREENS = 12;
    private final Application app = RuntimeEnvironment.getApplication();
    private final File outDir = new File(System.getProperty("run.dir", "target/run"));
    /** Screens waiting for the result of the screen they opened. */
    private final Deque<Activity> callers = new ArrayDeque<>();

    @Test
    public void run() throws Exception {
        outDir.mkdirs();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = start(intent);
        for (int n = 1; screen != null && n <= MAX_SCREENS; n++) {
            show(screen, n);
            actAsUser(screen);
            screen = next(screen);
        }
    }

    private Activity start(Intent intent) {
        System.out.println("\n>> " + intent.getComponent().getShortClassName());
        Class<? extends Activity> type = classOf(intent, Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        startServices();
        return activity;
    }

    /** Runs what the screen started, lets its timers pass, and picks the screen it opened. */
    private Activity next(Activity screen) {
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        startServices();
        ShadowActivity shadow = shadowOf(screen);
        // Every start is listed here, with request code -1 when no result is asked for. The
        // system's permission dialog (no component) is answered in actAsUser.
        ShadowActivity.IntentForResult started;
        while ((started = shadow.getNextStartedActivityForResult()) != null) {
            if (started.intent.getComponent() == null) {
                continue;
            }
            if (started.requestCode >= 0) {
                callers.push(screen);
            }
            return start(started.intent);
        }
        if (screen.isFinishing() && !callers.isEmpty()) {
            Activity back = callers.pop();
            System.out.println("<< " + (shadow.getResultCode() == Activity.RESULT_OK ? "OK" : "CANCELED")
                    + " to " + back.getClass().getSimpleName());
            shadowOf(back).receiveResult(screen.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
            return next(back);
        }
        System.out.println(screen.isFinishing() ? "(closed)" : "(waits here)");
        return null;
    }

    private void startServices() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            System.out.println("   service " + started.getComponent().getShortClassName() + " started");
            try {
                Robolectric.buildService(classOf(started, Service.class), started).create().startCommand(0, 1);
            } catch (RuntimeException e) {
                System.out.println("   service failed: " + e);
            }
        }
    }

    /** What a person would do on the screens that wait for one. */
    private void actAsUser(Activity screen) {
        View grant = screen.findViewById(R.id.grant_button);
        if (grant != null) {
            grant.performClick();
            grantRequested(screen);
        }
        EditText user = screen.findViewById(R.id.username);
        EditText password = screen.findViewById(R.id.password);
        if (user != null && password != null && screen.findViewById(R.id.opcode) == null) {
            user.setText(System.getProperty("run.user", "1001"));
            password.setText(System.getProperty("run.password", "secret"));
            System.out.println("   signs in as " + user.getText());
            invokeOnClick(screen, "login");
        }
    }

    /** Grants each permission the screen asks for and answers it as the system's dialog does on "Allow". */
    private void grantRequested(Activity screen) {
        ShadowActivity.PermissionsRequest request, answered = null;
        while ((request = shadowOf(screen).getLastRequestedPermission()) != answered && !screen.isFinishing()) {
            answered = request;
            shadowOf(app).grantPermissions(request.requestedPermissions);
            System.out.println("   grants " + String.join(", ", request.requestedPermissions));
            Intent answer = new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[request.requestedPermissions.length]);
            ReflectionHelpers.callInstanceMethod(Activity.class, screen, "dispatchRequestPermissionsResult",
                    ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, answer));
            ShadowLooper.idleMainLooper();
        }
    }

    private static void invokeOnClick(Activity screen, String method) {
        try {
            screen.getClass().getMethod(method, View.class).invoke(screen, (View) null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Prints the texts the screen shows and saves a picture of it. */
    private void show(Activity screen, int n) throws Exception {
        View root = screen.getWindow().getDecorView();
        printTexts(root);
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(outDir, n + "-" + screen.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   picture " + png.getPath());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getTransformationMethod() instanceof PasswordTransformationMethod) {
                return;
            }
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("   | " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static <T> Class<? extends T> classOf(Intent intent, Class<T> kind) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(kind);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
