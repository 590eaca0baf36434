package org.quavilia.taxi42.taxi.passenger;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;

import org.quavilia.taxi42.taxi.passenger.ui.MainActivity;
import org.quavilia.taxi42.taxi.passenger.ui.OrderActivity;

import dispatch.DispatchServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TaximeterTest extends AppTest {

    private Taximeter taximeter() {
        return service().getTaximeter();
    }

    // the dispatcher gives the order and the driver is at the pickup
    private void arrivedWith(String orderId) throws Exception {
        host.server.orders.remove("21");
        loggedIn("101", "1111");
        DispatchServer.Driver d = driver("101");
        d.order = host.server.orders.remove(orderId);
        d.status = 5;
        until(() -> host.top() instanceof OrderActivity);
    }

    private void board() throws Exception {
        pressAction("Посадка");
        clickInDialog(R.id.yes_button);
        until(() -> taximeter() != null && taximeter().isHired());
    }

    // a GPS fix every 2.2 km to the north at 50 km/h, each seen by one tick of the taximeter; then the car stops
    private void drive(int fixes) throws Exception {
        LocationManager lm = (LocationManager) host.app().getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i <= fixes; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(55.0 + 0.02 * Math.min(i, fixes - 1));
            fix.setLongitude(37.0);
            fix.setSpeed(i < fixes ? 13.9f : 0);
            fix.setAccuracy(5);
            fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(fix);
            host.settle(1300);
        }
    }

    @Test
    public void taximeterCountsTheRideWithAddonsAndEndsTheOrder() throws Exception {
        arrivedWith("15");
        board();
        drive(4);
        assertEquals(6.67, taximeter().getDistanceKm(), 0.05);
        assertEquals(166.7, taximeter().getFare(), 1.0);

        pressAction("Приостановить таксометр");
        assertTrue(taximeter().isPaused());
        pressAction("Продолжить поездку");
        assertFalse(taximeter().isPaused());

        view(R.id.taximeter_price_caption).performClick();
        settle();
        ListView addons = (ListView) dialog().findViewById(R.id.opad_items_list);
        assertEquals(3, addons.getCount());
        ((CheckBox) addons.getAdapter().getView(0, null, addons).findViewById(R.id.opa_name)).setChecked(true);
        clickInDialog(R.id.opad_button_apply);
        assertEquals("1", driver("101").addons);
        until(() -> text(R.id.result_price_text).equals(String.valueOf(Math.round(taximeter().getFare()) + 50)));

        pressAction("На месте");
        assertTrue(taximeter().isPaused());
        pressAction("Завершить заказ");
        clickInDialog(R.id.yes_button);
        assertScreen(MainActivity.class);
        assertEquals(2, driver("101").status);
        assertEquals("Заказ завершен, стоимость 217р.", toast());
    }

    @Test
    public void fixedPriceCountsIdleTimeAndSwitchesToTheTaximeter() throws Exception {
        arrivedWith("11");
        board();
        assertTrue(taximeter().isFixedPrice());
        pressAction("Считать простой");
        clickInDialog(R.id.yes_button);
        host.settle(2500);
        pressAction("Простой окончен");
        clickInDialog(R.id.yes_button);
        until(() -> driver("101").idleReport != null);
        assertTrue(taximeter().getFare() > 250);

        pressAction("Переключиться на таксометр");
        clickInDialog(R.id.yes_button);
        assertEquals(-1, driver("101").order.price);
        assertFalse(taximeter().isFixedPrice());
        assertEquals("Произведен переход на расчет стоимости по таксометру", toast());
    }

    @Test
    public void hurriedDriverResetsTheTaximeter() throws Exception {
        arrivedWith("15");
        driver("101").status = 12;
        until(() -> taximeter() != null);
        Taximeter waiting = taximeter();
        assertFalse(waiting.isHired());
        pressAction("Сбросить таксометр");
        clickInDialog(R.id.yes_button);
        assertNotSame(waiting, taximeter());
        assertTrue(taximeter().isHired());
    }

    @Test
    public void withoutTaximeterTheEndOrderDialogAsksForThePrice() throws Exception {
        host.server.orders.remove("21");
        DispatchServer.Driver d = driver("101");
        d.order = host.server.orders.remove("15");
        d.status = 15;
        loggedIn("101", "1111");
        host.top().onBackPressed();
        settle();
        assertScreen(OrderActivity.class);
        assertEquals(null, taximeter());
        pressAction("Завершить заказ");
        clickInDialog(R.id.confirm_end_order_button);
        assertEquals("Укажите стоимость заказа", toast());
        ((EditText) dialog().findViewById(R.id.price_edit)).setText("-5");
        clickInDialog(R.id.confirm_end_order_button);
        assertEquals("Стоимость заказа не может быть отрицательной", toast());
        ((EditText) dialog().findViewById(R.id.price_edit)).setText("300");
        clickInDialog(R.id.confirm_end_order_button);
        assertEquals(2, driver("101").status);
        assertNotNull(toast());
    }
}
