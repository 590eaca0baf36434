package org.quavilia.taxi42.taxi.passenger;

import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;

import org.quavilia.taxi42.taxi.passenger.ui.OrderActivity;
import org.quavilia.taxi42.taxi.passenger.ui.OrdersActivity;
import org.quavilia.taxi42.taxi.passenger.ui.TakeOrderActivity;

import dispatch.DispatchServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class OrdersTest extends AppTest {

    private ListView list(int id) {
        return (ListView) view(id);
    }

    private void clickItem(int listId, int position) throws Exception {
        ListView list = list(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle();
    }

    @Test
    public void tabsLoadTheirListsAndAlertWhenTheListChanges() throws Exception {
        java.util.List<org.robolectric.shadows.util.DataSource> played = recordSounds();
        loggedIn("101", "1111");
        click(R.id.orders_button);
        assertScreen(OrdersActivity.class);
        until(() -> list(R.id.all_orders_list).getAdapter() != null);
        assertEquals(2, list(R.id.all_orders_list).getCount());
        clickItem(R.id.all_orders_list, 0);
        assertEquals("Чтобы взять заказ, нужно быть на линии", toast());

        DispatchServer.Order added = new DispatchServer.Order();
        added.id = "16";
        added.list = "dc";
        added.street = "Новая";
        added.house = "1";
        added.lat = added.lon = added.dlat = added.dlon = 55.0;
        added.ride = "1";
        host.server.orders.put(added.id, added);
        until(() -> list(R.id.all_orders_list).getCount() == 3);
        assertTrue(played.contains(sound(R.raw.dc)));

        ((ViewPager) view(R.id.pager)).setCurrentItem(2);
        until(() -> list(R.id.for_orders_list).getAdapter() != null);
        assertEquals(1, list(R.id.for_orders_list).getCount());
        driver("101").status = 2;
        host.server.orders.remove("21");
        until(() -> service().getCurrentState().isReadyForOrders());
        clickItem(R.id.for_orders_list, 0);
        assertEquals("Заказ заблокирован для автопринятия", toast());
    }

    @Test
    public void chosenOrderIsTakenWithAnArrivalTime() throws Exception {
        host.server.orders.remove("21");
        driver("101").status = 2;
        loggedIn("101", "1111");
        click(R.id.orders_button);
        until(() -> list(R.id.all_orders_list).getAdapter() != null);
        clickItem(R.id.all_orders_list, 0);
        assertScreen(TakeOrderActivity.class);
        assertEquals("Ленина, д. 5", text(R.id.order_from_text));
        ((EditText) view(R.id.arrival_minutes_edit)).setText("7");
        click(R.id.take_order_button);
        assertScreen(OrderActivity.class);
        assertEquals(4, driver("101").status);
        assertEquals("11", driver("101").order.id);
        assertTrue(!host.server.orders.containsKey("11"));
    }
}
