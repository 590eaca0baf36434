package org.quavilia.taxi42.taxi.passenger;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.quavilia.taxi42.taxi.passenger.ui.LoginActivity;
import org.quavilia.taxi42.taxi.passenger.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {

    @Test
    public void newUserStartsOnTheLoginScreenWithTheServerConnected() throws Exception {
        host.launch();
        settle();
        assertScreen(LoginActivity.class);
        assertTrue(service().getConnection().isConnected());
    }

    @Test
    public void savedLoginBringsTheProfileAndOpensTheMainScreen() throws Exception {
        loggedIn("101", "1111");
        assertScreen(MainActivity.class);
        assertEquals("Вокзал", service().getPlaces().get("1"));
        assertEquals("Задерживаюсь", service().getDriverRequests().get("1"));
        assertEquals(1, org.quavilia.taxi42.taxi.passenger.util.NavigationHelper.getNavigators().size());
        assertEquals(Integer.valueOf(50), org.quavilia.taxi42.model.OrderPriceAddons.priceOf(
                org.quavilia.taxi42.model.OrderPriceAddons.availableAddons(1).get(0), 1));
    }

    @Test
    public void uncaughtExceptionStillReachesThePlatformsHandler() throws Exception {
        final List<Throwable> reached = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> reached.add(e));
        try {
            new Driver42a();
            Thread failing = new Thread(() -> {
                throw new IllegalStateException("сбой");
            });
            failing.start();
            failing.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertEquals(1, reached.size());
    }

    @Test
    public void refusedSavedLoginLeadsToTheLoginScreen() throws Exception {
        loggedIn("101", "wrong");
        assertScreen(LoginActivity.class);
    }
}
