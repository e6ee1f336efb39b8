package com.elvalio.itelmobiledialer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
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
import com.elvalio.itelmobiledialer.signup.LoginActivity;
import com.elvalio.itelmobiledialer.signup.ProfileInfoUpdateActivity;
import com.elvalio.itelmobiledialer.signup.SignupActivity;
import com.elvalio.itelmobiledialer.signup.TermsConditionAgreeActivity;
import com.elvalio.itelmobiledialer.backup.drive.DriveHelper;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.standin.DriveStandIn;
import com.elvalio.standin.ProfileApiStandIn;
import com.elvalio.stubs.SwitchStandIn;
import com.google.firebase.auth.PhoneAuthProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The README's "Run": not a test (surefire picks it only when named with -Dtest=RunApp, which the
 * run script does). It starts the stand-ins of stubs/ on 127.0.0.1 (the switch with one user, the
 * profile and sign-up HTTP API with that account) and points the app's settings at them, launches
 * the manifest's launcher activity under Robolectric and follows the program's own intents: each
 * screen's texts are printed and its picture saved as a PNG in target/run; services the screens
 * start are started; for-result screens hand their result back. Where a screen waits for a person,
 * the run acts as one: it grants the permissions asked for, and signs in (or gives the operator
 * code) with -Drun.user, -Drun.password and -Drun.opcode; with -Drun.signup=+NUMBER the new user
 * signs up instead (terms, number, the code the Firebase stand-in "sent", profile, first-run restore). The
 * screen is a phone's (360x640 dp at xhdpi). The app is started twice: first as a new install, to
 * sign in (or up), give the operator code and prepare the user's data, then as a signed-in user's start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp {
    private static final int MAX_SCREENS = 14;
    /** Real time a screen may take to open the next one (sign-in goes over UDP; first run waits 15 s). */
    private static final long WAIT_MS = 25000;
    private static final String USER = System.getProperty("run.user", "1001");
    private static final String PASSWORD = System.getProperty("run.password", "secret");
    /** The number a new user signs up with (-Drun.signup), or null to sign in as USER. */
    private static final String SIGNUP = System.getProperty("run.signup");
    private final Application app = RuntimeEnvironment.getApplication();
    private final File outDir = new File(System.getProperty("run.dir", "target/run"));
    /** Screens waiting for the result of the screen they opened. */
    private final Deque<Activity> callers = new ArrayDeque<>();
    private final Map<Class<? extends Service>, ServiceController<? extends Service>> services = new HashMap<>();
    /** The screens started since the task was last cleared. */
    private final java.util.List<ActivityController<? extends Activity>> task = new java.util.ArrayList<>();
    private SwitchStandIn switchStandIn;
    private ProfileApiStandIn httpStandIn;

    @Test
    public void run() throws Exception {
        outDir.mkdirs();
        switchStandIn = new SwitchStandIn().addUser(new SwitchStandIn.User(USER, PASSWORD, "Run user"));
        int switchPort = switchStandIn.start(0);
        httpStandIn = new ProfileApiStandIn();
        httpStandIn.addAccount(USER, PASSWORD);
        String httpUrl = httpStandIn.start();
        DriveStandIn driveStandIn = new DriveStandIn(new File(outDir, "drive"));
        DriveHelper.rootUrl = driveStandIn.start();
        AppStart.startProviders();
        app.getSharedPreferences("SalamDialer", 0).edit()
                .putString("google_account", System.getProperty("run.google.account", "user@example.com"))
                .putString(StunInfo.KEY_SWITCH_IP, "127.0.0.1")
                .putInt(StunInfo.KEY_SWITCH_PORT, switchPort)
                .putString("http_base_url", httpUrl)
                .putString("NTP_SERVER", "127.0.0.1")
                .putInt("ntp_port", switchPort)
                .commit();
        System.out.println("stand-ins: switch 127.0.0.1:" + switchPort + " (user " + USER + "), HTTP API " + httpUrl
                + ", Drive " + DriveHelper.rootUrl);
        // A fresh install is started twice: the first start asks for the operator code and
        // credentials and prepares the user's database, the second is a signed-in user's.
        int n = 0;
        for (int launch = 1; launch <= 2; launch++) {
            System.out.println("\n== start " + launch);
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity screen = start(intent);
            for (int shown = 0; screen != null && shown < MAX_SCREENS; shown++) {
                show(screen, ++n);
                actAsUser(screen);
                screen = next(screen);
            }
            String user = app.getSharedPreferences("SalamDialer", 0).getString("username", "");
            System.out.println("   switch: " + user + (SIPProvider.registered ? " registered" : " not registered")
                    + (switchStandIn.pushTokens.containsKey(user) ? ", push token " + switchStandIn.pushTokens.get(user) : ""));
        }
        switchStandIn.stop();
        httpStandIn.stop();
        driveStandIn.stop();
    }

    private Activity start(Intent intent) {
        System.out.println("\n>> " + intent.getComponent().getShortClassName());
        // As Android does, a start that clears the task ends the screens left in it.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> left : task) {
                left.pause().stop().destroy();
            }
            task.clear();
        }
        Class<? extends Activity> type = classOf(intent, Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        task.add(controller);
        Activity activity = controller.get();
        startServices();
        return activity;
    }

    /**
     * Lets the screen's timers and the service's threads run until the screen opens another one,
     * or ends and hands its result back, or nothing happens for WAIT_MS.
     */
    private Activity next(Activity screen) throws InterruptedException {
        ShadowActivity shadow = shadowOf(screen);
        long end = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            startServices();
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
            Thread.sleep(100);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("   dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        System.out.println(screen.isFinishing() ? "(closed)" : "(waits here)");
        return null;
    }

    private void startServices() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            System.out.println("   service " + started.getComponent().getShortClassName() + " started");
            try {
                // As on a device, a service already running gets the new start, not a second copy.
                Class<? extends Service> type = classOf(started, Service.class);
                ServiceController<? extends Service> service = services.get(type);
                if (service == null) {
                    services.put(type, service = Robolectric.buildService(type, started).create());
                }
                service.withIntent(started).startCommand(0, 1);
            } catch (RuntimeException e) {
                System.out.println("   service failed: " + e);
            }
        }
    }

    /** What a person would do on the screens that wait for one. */
    private void actAsUser(Activity screen) {
        View restore = screen.findViewById(R.id.bRestore);
        if (restore != null) {
            System.out.println("   restores the chats from Drive");
            restore.performClick();
        }
        View grant = screen.findViewById(R.id.grant_button);
        if (grant != null) {
            grant.performClick();
            grantRequested(screen);
        }
        if (SIGNUP != null && signUp(screen)) {
            return;
        }
        EditText user = screen.findViewById(R.id.username);
        EditText password = screen.findViewById(R.id.password);
        if (user == null || password == null) {
            return;
        }
        EditText opCode = screen.findViewById(R.id.opcode);
        if (opCode != null) {
            // a login the app already holds (a sign-in's user, a sign-up's account) stays
            if (user.getText().length() == 0 || password.getText().length() == 0) {
                user.setText(USER);
                password.setText(PASSWORD);
            }
            opCode.setText(System.getProperty("run.opcode", "1"));
            System.out.println("   gives operator code " + opCode.getText() + " and signs in as " + user.getText());
            invokeOnClick(screen, "onOk");
        } else {
            user.setText(USER);
            password.setText(PASSWORD);
            System.out.println("   signs in as " + USER);
            invokeOnClick(screen, "login");
        }
    }

    /** The sign-up screens, as a new user goes through them; false on any other screen. */
    private boolean signUp(Activity screen) {
        if (screen instanceof LoginActivity) {
            System.out.println("   new user: opens the terms");
            invokeOnClick(screen, "startTermsConditionAcceptActivity");
        } else if (screen instanceof TermsConditionAgreeActivity) {
            System.out.println("   accepts the terms");
            invokeOnClick(screen, "acceptTermsAndCondition");
        } else if (screen instanceof SignupActivity) {
            ((EditText) screen.findViewById(R.id.phoneNumber)).setText(SIGNUP);
            System.out.println("   signs up as " + SIGNUP);
            ((SignupActivity) screen).signup(new View(screen));
            ShadowLooper.idleMainLooper();
            String code = PhoneAuthProvider.lastCodeSentTo(SIGNUP.replaceAll("[^+0-9]", ""));
            System.out.println("   types the code " + code + " the SMS brought");
            ((EditText) screen.findViewById(R.id.pin)).setText(code);
            ((SignupActivity) screen).verifyPin(null);
        } else if (screen instanceof ProfileInfoUpdateActivity) {
            // The operator's switch knows the accounts its HTTP API signs up.
            String number = SIGNUP.replaceAll("\\D", "");
            switchStandIn.addUser(new SwitchStandIn.User(number, httpStandIn.account(number).password, "Run sign-up"));
            ((EditText) screen.findViewById(R.id.etName)).setText("Run sign-up");
            System.out.println("   names the profile and confirms");
            screen.findViewById(R.id.bConfirm).performClick();
        } else {
            return false;
        }
        return true;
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
        int width = screen.getResources().getDisplayMetrics().widthPixels;
        int height = screen.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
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
