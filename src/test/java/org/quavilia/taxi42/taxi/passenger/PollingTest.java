package org.quavilia.taxi42.taxi.passenger;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.robolectric.shadows.util.DataSource;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;
import org.quavilia.taxi42.taxi.passenger.ui.AcceptOrderActivity;
import org.quavilia.taxi42.taxi.passenger.ui.LoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PollingTest extends AppTest {

    @Test
    public void polledStateOpensTheOfferedOrderAndSoundsPlayInOrder() throws Exception {
        final List<DataSource> played = recordSounds();
        loggedIn("101", "1111");
        until(() -> driver("101").sounds.isEmpty() && played.size() >= 3);
        assertEquals(java.util.Arrays.asList(sound(R.raw.startup), sound(R.raw.prize), sound(R.raw.winner)), played.subList(0, 3));
        // another start of the running service keeps the open screen listening
        host.app().startService(new Intent(host.app(), Driver42aService.class));
        settle();
        driver("101").status = 2;
        until(() -> host.top() instanceof AcceptOrderActivity);
        assertEquals(3, service().getCurrentState().getStatus());
    }

    @Test
    public void conflictingAppTurnsTheStateInto101WithItsMessage() throws Exception {
        loggedIn("101", "1111");
        Map<String, String> conflicts = new LinkedHashMap<>();
        conflicts.put("fa", "org.example.fakegps");
        conflicts.put("fam", "Удалите программу подмены координат");
        host.server.data.put("conflicting-apps", conflicts);
        PackageInfo fake = new PackageInfo();
        fake.packageName = "org.example.fakegps";
        shadowOf(host.app().getPackageManager()).installPackage(fake);
        until(() -> host.top() instanceof LoginActivity);
        assertEquals(101, service().getCurrentState().getStatus());
        assertEquals("Удалите программу подмены координат", toast());
    }

    @Test
    public void leavingTheAppPutsUpTheOngoingNotification() throws Exception {
        Activity main = loggedIn("101", "1111");
        host.stack.get(host.stack.size() - 1).pause().stop();
        settle();
        assertNotNull(shadowOf(service()).getLastForegroundNotification());
        host.stack.get(host.stack.size() - 1).restart().start().resume();
        settle();
        assertTrue(shadowOf(service()).isForegroundStopped());
    }
}
