// Host launcher (there is no Android device here): does Android's part for the app under Robolectric and no more.
// It starts the dispatch stand-in on a loopback port, points the app's "server" setting at it, launches
// SplashActivity through the manifest's Application, creates and binds the services the app starts, answers the
// battery and location prompts as a user who allows them, lets the host's media stand-in play the sounds, runs the
// main looper until the app settles, and prints the screen it ends on.
// Start: see README (mvn -q test-compile exec:exec@start [-Dlogin=callname:password]).
package launcher;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import dispatch.DispatchServer;

import static org.robolectric.Shadows.shadowOf;

public class Launcher {

    public DispatchServer server;
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    public final List<Service> services = new ArrayList<>();
    private int binds = 0;
    private final List<Object> answeredPrompts = new ArrayList<>();
    // the user's answer to permission prompts
    public boolean allowPermissions = true;
    // intents for other apps (navigator, market, camera, ...): nothing here answers them
    public final List<Intent> outside = new ArrayList<>();

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    // the stand-in server on a free loopback port, and the app's setting pointing at it
    public void startServer() throws Exception {
        server = new DispatchServer("stubs/dispatch/dispatch-data.txt");
        int port = server.start(0);
        app().getSharedPreferences("Driver42a", Context.MODE_PRIVATE).edit().putString("server", "127.0.0.1:" + port).commit();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(100, 0);
            }
        });
    }

    // a login saved by an earlier session
    public void saveLogin(String callName, String password) {
        app().getSharedPreferences("Driver42a", Context.MODE_PRIVATE).edit()
                .putString("callname", callName).putString("password", password).commit();
    }

    public void launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        open(intent);
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    // runs the main looper (5 simulated ms to each real one) and does the host's part until nothing changes for quietMillis of real time
    public void settle(long quietMillis) throws InterruptedException {
        long quietSince = System.currentTimeMillis();
        long deadline = quietSince + 60000;
        while (System.currentTimeMillis() - quietSince < quietMillis && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
            if (hostStep()) {
                quietSince = System.currentTimeMillis();
            }
        }
    }

    // one pass of Android's part; true when something happened
    public boolean hostStep() {
        boolean changed = false;
        // Robolectric hands out the activity started last first; Android starts them in the order they were started
        List<Intent> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            started.add(0, intent);
        }
        for (Intent next : started) {
            if (next.getComponent() != null) {
                open(next);
            } else if (Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(next.getAction())) {
                shadowOf((android.os.PowerManager) app().getSystemService(Context.POWER_SERVICE))
                        .setIgnoringBatteryOptimizations(app().getPackageName(), true);
                shadowOf(top()).receiveResult(next, Activity.RESULT_OK, null);
            } else {
                outside.add(next);
            }
            changed = true;
        }
        Activity top = top();
        if (top != null) {
            ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
            if (request != null && !answeredPrompts.contains(request)) {
                answeredPrompts.add(request);
                int[] results = new int[request.requestedPermissions.length];
                if (allowPermissions) {
                    shadowOf(app()).grantPermissions(request.requestedPermissions);
                } else {
                    java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
                }
                top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                changed = true;
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                boolean wasTop = i == stack.size() - 1;
                close(i);
                if (wasTop && !stack.isEmpty()) {
                    stack.get(stack.size() - 1).restart().start().resume();
                }
                changed = true;
            }
        }
        // services last: one the app has just started is running before any bind of it is answered
        Intent service;
        while ((service = shadowOf(app()).getNextStartedService()) != null) {
            startService(service);
            changed = true;
        }
        return changed;
    }

    // only the top activity is resumed; the others are already stopped
    private void close(int index) {
        ActivityController<? extends Activity> c = stack.remove(index);
        if (index == stack.size()) {
            c.pause().stop();
        }
        c.destroy();
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = 0; i < stack.size(); i++) {
                if (stack.get(i).get().getClass() == cls && !stack.get(i).get().isFinishing()) {
                    while (stack.size() > i + 1) {
                        close(stack.size() - 1);
                    }
                    stack.get(i).newIntent(intent).restart().start().resume();
                    return;
                }
            }
        }
        ActivityController<? extends Activity> previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (previous != null) {
            previous.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        stack.add(controller);
        controller.setup();
        if (previous != null) {
            previous.stop();
        }
    }

    // Robolectric records a bind like a start: a bind of a running service only takes the binder handed to it.
    // The service's own methods are called directly: Robolectric's ServiceController runs the main looper between them.
    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        for (Service running : services) {
            if (running.getClass().getName().equals(intent.getComponent().getClassName())) {
                if (shadowOf(app()).getBoundServiceConnections().size() > binds) {
                    binds++;
                } else {
                    running.onStartCommand(intent, 0, services.size() + 1);
                }
                return;
            }
        }
        Class<? extends Service> cls;
        try {
            cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Service service = Robolectric.buildService(cls, intent).get();
        service.onCreate();
        service.onStartCommand(intent, 0, 1);
        services.add(service);
        android.os.IBinder binder = service.onBind(intent);
        if (binder != null) {
            shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), cls), binder);
        }
    }

    // the screen a user sees: the activity, its texts, and a dialog or toast on top of it
    public String screen() {
        StringBuilder sb = new StringBuilder();
        Activity top = top();
        sb.append("Screen: ").append(top == null ? "none" : top.getClass().getSimpleName()).append('\n');
        if (top != null) {
            texts(top.getWindow().getDecorView(), sb);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            sb.append("Dialog:\n");
            texts(dialog.getWindow().getDecorView(), sb);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            sb.append("Toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return sb.toString();
    }

    private static void texts(View view, StringBuilder sb) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    @Test
    public void start() throws Exception {
        startServer();
        String login = System.getProperty("launch.login", "");
        if (login.contains(":")) {
            saveLogin(login.substring(0, login.indexOf(':')), login.substring(login.indexOf(':') + 1));
        }
        launch();
        settle(3000);
        System.out.println(screen());
    }

    public static void main(String[] args) throws Exception {
        Result result = new JUnitCore().run(Request.runner(new RobolectricTestRunner(Launcher.class)));
        for (org.junit.runner.notification.Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
