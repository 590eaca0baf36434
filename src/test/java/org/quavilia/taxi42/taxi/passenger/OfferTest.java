package org.quavilia.taxi42.taxi.passenger;

import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

import org.quavilia.taxi42.taxi.passenger.ui.AcceptOrderActivity;
import org.quavilia.taxi42.taxi.passenger.ui.MainActivity;
import org.quavilia.taxi42.taxi.passenger.ui.OrderActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OfferTest extends AppTest {

    private List<DataSource> played;

    private void offered() throws Exception {
        played = recordSounds();
        driver("101").status = 2;
        // the offer comes to a driver the app already shows on the line (one in the first state would not alert)
        dispatch.DispatchServer.Order offer = host.server.orders.remove("21");
        loggedIn("101", "1111");
        until(() -> service().getCurrentState().isReadyForOrders());
        host.server.orders.put("21", offer);
        until(() -> host.top() instanceof AcceptOrderActivity);
        until(() -> driver("101").deviceState != null);
    }

    @Test
    public void offeredOrderSoundsItsAlertAndIsAcceptedForTenMinutes() throws Exception {
        offered();
        assertEquals("Советская, д. 10", text(R.id.order_from_text));
        assertEquals("200р.", text(R.id.order_price_text));
        assertTrue(played.containsAll(java.util.Arrays.asList(sound(R.raw.alert), sound(R.raw.your_order))));
        assertEquals("3", driver("101").deviceState);
        click(R.id.button_10min);
        assertScreen(OrderActivity.class);
        assertEquals(4, driver("101").status);
        assertTrue(driver("101").order.pickupAt > System.currentTimeMillis() + 9 * 60000);
    }

    @Test
    public void offeredOrderIsRefusedWithConfirmationAlsoOnBack() throws Exception {
        offered();
        host.top().onBackPressed();
        clickInDialog(R.id.no_button);
        assertScreen(AcceptOrderActivity.class);
        click(R.id.button_reject);
        clickInDialog(R.id.yes_button);
        assertScreen(MainActivity.class);
        assertEquals(2, driver("101").status);
        assertTrue(driver("101").refusedOffers.contains("21"));
    }

    @Test
    public void addressOpensNavigationToThePickup() throws Exception {
        offered();
        click(R.id.ao_order_info);
        Intent market = host.outside.get(host.outside.size() - 1);
        assertEquals("market://details?id=org.example.navigator", market.getDataString());
        PackageInfo navigator = new PackageInfo();
        navigator.packageName = "org.example.navigator";
        shadowOf(host.app().getPackageManager()).installPackage(navigator);
        click(R.id.ao_order_info);
        Intent route = host.outside.get(host.outside.size() - 1);
        assertEquals("org.example.navigator", route.getPackage());
        assertEquals("navi://route?lat_to=55.753&lon_to=37.621", route.getDataString());
    }
}
