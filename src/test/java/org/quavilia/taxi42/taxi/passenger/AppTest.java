package org.quavilia.taxi42.taxi.passenger;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import dispatch.DispatchServer;
import launcher.Launcher;

import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;

import static org.junit.Assert.assertEquals;

// The app as the launcher runs it, against the dispatch stand-in; a test drives it as a user would.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Launcher host;

    @Before
    public void startHost() throws Exception {
        Driver42aService.binder = null;
        Driver42aService.logBuffer.setLength(0);
        host = new Launcher();
        host.startServer();
    }

    @After
    public void stopHost() throws Exception {
        for (android.app.Service service : host.services) {
            if (service instanceof Driver42aService) {
                // a state off the line stops the service's timers, whose threads would outlive the test
                ((Driver42aService) service).applyState(new PassengerOrder(1), false);
                ((Driver42aService) service).shutdown();
            }
        }
        host.server.stop();
    }

    protected Activity loggedIn(String callName, String password) throws Exception {
        host.saveLogin(callName, password);
        host.launch();
        settle();
        return host.top();
    }

    protected void settle() throws Exception {
        host.settle(1500);
    }

    // lets the app run (its poller asks for the state every five seconds) until the condition holds
    protected void until(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the app did not get there: " + host.stack.size() + " " + host.screen());
            }
            host.settle(100);
        }
        settle();
    }

    // the sounds the app plays, in their order
    protected List<DataSource> recordSounds() {
        final List<DataSource> played = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        return played;
    }

    protected DataSource sound(int id) {
        return DataSource.toDataSource(host.app(), Uri.parse("android.resource://" + host.app().getPackageName() + "/" + id));
    }

    protected Driver42aService service() {
        return Driver42aService.binder.getService();
    }

    protected DispatchServer.Driver driver(String callName) {
        return host.server.drivers.get(callName);
    }

    protected View view(int id) {
        return host.top().findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected void click(int id) throws Exception {
        view(id).performClick();
        settle();
    }

    protected void pressAction(String label) throws Exception {
        android.view.ViewGroup actions = (android.view.ViewGroup) view(R.id.action_buttons);
        for (int i = 0; i < actions.getChildCount(); i++) {
            if (label.equals(((android.widget.Button) actions.getChildAt(i)).getText().toString())) {
                actions.getChildAt(i).performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no action " + label + ": " + host.screen());
    }

    // the dispatcher gives order 11 to the driver
    protected void onOrder(int status, long pickupInMillis) throws Exception {
        host.server.orders.remove("21");
        loggedIn("101", "1111");
        DispatchServer.Driver d = driver("101");
        d.order = host.server.orders.remove("11");
        d.order.pickupAt = System.currentTimeMillis() + pickupInMillis;
        d.status = status;
        until(() -> host.top() instanceof org.quavilia.taxi42.taxi.passenger.ui.OrderActivity);
    }

    protected Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected void clickInDialog(int id) throws Exception {
        dialog().findViewById(id).performClick();
        settle();
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected void assertScreen(Class<? extends Activity> expected) {
        assertEquals(expected, host.top().getClass());
    }
}
