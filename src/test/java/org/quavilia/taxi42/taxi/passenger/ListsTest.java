package org.quavilia.taxi42.taxi.passenger;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.quavilia.taxi42.taxi.passenger.net.ResponseListener;
import org.quavilia.taxi42.taxi.passenger.ui.AnnouncementsActivity;
import org.quavilia.taxi42.taxi.passenger.ui.DirectionsActivity;
import org.quavilia.taxi42.taxi.passenger.ui.MainActivity;
import org.quavilia.taxi42.taxi.passenger.ui.PlacesActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ListsTest extends AppTest {

    private ListView list(int id) {
        return (ListView) view(id);
    }

    private View item(int listId, int position) {
        return list(listId).getAdapter().getView(position, null, list(listId));
    }

    private String itemText(int listId, int position, int textId) {
        return ((TextView) item(listId, position).findViewById(textId)).getText().toString();
    }

    private void newDirection(String town, String street, String house, boolean select) throws Exception {
        click(R.id.new_direction_button);
        ((EditText) dialog().findViewById(R.id.direction_town_edit)).setText(town);
        ((EditText) dialog().findViewById(R.id.direction_street_edit)).setText(street);
        ((EditText) dialog().findViewById(R.id.direction_house_edit)).setText(house);
        ((CheckBox) dialog().findViewById(R.id.direction_auto_select_checkbox)).setChecked(select);
        clickInDialog(R.id.apply_direction_button);
    }

    private void directionOperation(int position, int operation) throws Exception {
        list(R.id.directions_list).performItemClick(item(R.id.directions_list, position), position, position);
        settle();
        clickInDialog(operation);
    }

    @Test
    public void directionsAreKeptSelectedOnlyOnTheLineAndListedFirst() throws Exception {
        host.server.orders.remove("21");
        loggedIn("101", "1111");
        click(R.id.directions_button);
        assertScreen(DirectionsActivity.class);
        newDirection("Пермь", "", "1", true);
        assertEquals("Необходимо указать улицу", toast());
        newDirection("Пермь", "Ленина", "1", true);
        assertEquals("Для выбора направления автораздачи необходимо быть на линии и не находиться на заказе", toast().replace("\n", ""));
        newDirection("Кунгур", "Мира", "2", false);
        assertEquals(2, list(R.id.directions_list).getCount());
        assertTrue(host.app().getSharedPreferences("Driver42a", Context.MODE_PRIVATE).getString("directions", "").contains("Кунгур"));

        host.top().finish();
        driver("101").status = 2;
        until(() -> service().getCurrentState().isReadyForOrders());
        click(R.id.directions_button);
        assertEquals("Кунгур, Мира", itemText(R.id.directions_list, 0, R.id.header));
        directionOperation(1, R.id.direction_ops_select_container);
        assertScreen(MainActivity.class);
        assertEquals("dtwn=Пермь|dstr=Ленина|dh=1", driver("101").direction);
        click(R.id.directions_button);
        assertEquals("Пермь, Ленина", itemText(R.id.directions_list, 0, R.id.header));
        assertEquals(View.VISIBLE, item(R.id.directions_list, 0).findViewById(R.id.checked_container).getVisibility());

        directionOperation(1, R.id.direction_ops_edit);
        ((EditText) dialog().findViewById(R.id.direction_house_edit)).setText("5");
        clickInDialog(R.id.apply_direction_button);
        assertEquals("5", itemText(R.id.directions_list, 1, R.id.text));
        directionOperation(1, R.id.direction_ops_delete);
        clickInDialog(R.id.yes_button);
        assertEquals(1, list(R.id.directions_list).getCount());
        directionOperation(0, R.id.direction_ops_deselect_container);
        assertEquals(null, driver("101").direction);
        assertFalse(getDriverAppHasDirection());
    }

    private boolean getDriverAppHasDirection() {
        return ((Driver42a) host.app()).hasCurrentDirection();
    }

    @Test
    public void placesShowTheirCarCountsAndRefresh() throws Exception {
        loggedIn("101", "1111");
        click(R.id.places_button);
        assertScreen(PlacesActivity.class);
        until(() -> list(R.id.places_list).getAdapter() != null);
        assertEquals("ВОКЗАЛ", itemText(R.id.places_list, 0, R.id.place_text));
        assertEquals("0", itemText(R.id.places_list, 0, R.id.cars_count_text));
        driver("102").status = 2;
        until(() -> itemText(R.id.places_list, 1, R.id.cars_count_text).equals("1"));

        // leaving the screen while the server holds a refresh: no refresh follows
        final List<String> replies = new CopyOnWriteArrayList<>();
        service().getConnection().addListener(new ResponseListener() {
            public void onResponse(long id, String response) {
                replies.add(response);
            }

            public void onError(String message) {
            }
        });
        synchronized (host.server) {
            host.settle(1500);
            host.top().finish();
            settle();
        }
        host.settle(3000);
        replies.clear();
        host.settle(3000);
        assertScreen(MainActivity.class);
        assertTrue(replies.toString(), replies.stream().allMatch(r -> r.startsWith("st=")));
    }

    @Test
    public void announcementsShowSenderDateAndTextWithReadOnesDimmed() throws Exception {
        loggedIn("101", "1111");
        click(R.id.announcements_button);
        assertScreen(AnnouncementsActivity.class);
        assertEquals(2, list(R.id.announcements_list).getCount());
        assertEquals("Диспетчерская", itemText(R.id.announcements_list, 0, R.id.ann_sender));
        assertEquals("Внимание! С понедельника новые тарифы.", itemText(R.id.announcements_list, 0, R.id.ann_message));
        assertTrue(itemText(R.id.announcements_list, 0, R.id.ann_date).contains("01.12"));
        int unread = ((TextView) item(R.id.announcements_list, 0).findViewById(R.id.ann_message)).getCurrentTextColor();
        host.top().finish();
        settle();
        click(R.id.announcements_button);
        int read = ((TextView) item(R.id.announcements_list, 0).findViewById(R.id.ann_message)).getCurrentTextColor();
        assertEquals(android.graphics.Color.WHITE, unread);
        assertEquals(host.app().getResources().getColor(R.color.t42_primary_white_done), read);
    }
}
