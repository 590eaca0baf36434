package org.quavilia.taxi42.taxi.passenger;

import android.graphics.Color;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;

import org.quavilia.taxi42.taxi.passenger.ui.MainActivity;
import org.quavilia.taxi42.taxi.passenger.ui.OrderActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class OrderTest extends AppTest {

    @Test
    public void arrivalAndBoardingAreConfirmedAndBoardingStartsTheTaximeter() throws Exception {
        onOrder(4, 5 * 60000);
        assertEquals("Ленина, д. 5", text(R.id.order_from_text));
        assertEquals(Color.WHITE, ((TextView) ((android.view.ViewGroup) view(R.id.action_buttons)).getChildAt(0)).getCurrentTextColor());
        until(() -> text(R.id.text_timer_label).startsWith("До подъезда"));
        pressAction("Подъехал");
        assertEquals("Подтвердите прибытие на место", ((TextView) dialog().findViewById(R.id.dialog_text)).getText().toString());
        clickInDialog(R.id.yes_button);
        assertEquals(5, driver("101").status);
        pressAction("Посадка");
        clickInDialog(R.id.yes_button);
        assertEquals(15, driver("101").status);
        assertNotNull(service().getTaximeter());
    }

    @Test
    public void latePickupIsShownInRed() throws Exception {
        onOrder(4, -2 * 60000);
        until(() -> text(R.id.text_timer_label).startsWith("Вы опаздываете"));
        assertEquals(Color.RED, ((TextView) view(R.id.text_timer_text)).getCurrentTextColor());
    }

    @Test
    public void clientCallDispatcherRequestAndRefusal() throws Exception {
        onOrder(4, 5 * 60000);
        pressAction("Соединить с клиентом");
        clickInDialog(R.id.yes_button);
        assertEquals("Ожидайте соединения с клиентом", toast());

        pressAction("Запрос в диспетчерскую");
        clickInDialog(R.id.dreq_button_apply);
        assertEquals("Необходимо выбрать один из вариантов запроса", toast());
        ((RadioGroup) dialog().findViewById(R.id.dreq_rg)).check(0);
        ((EditText) dialog().findViewById(R.id.dreq_remark)).setText("пробка");
        clickInDialog(R.id.dreq_button_apply);
        clickInDialog(R.id.yes_button);
        assertEquals("пробка", driver("101").requests.get("1"));

        host.top().onBackPressed();
        clickInDialog(R.id.yes_button);
        assertScreen(MainActivity.class);
        assertEquals(2, driver("101").status);
    }

    @Test
    public void hurriedOrderIsCancelledWithConfirmation() throws Exception {
        onOrder(12, 5 * 60000);
        pressAction("Снять заказ");
        clickInDialog(R.id.yes_button);
        assertScreen(MainActivity.class);
        assertEquals(2, driver("101").status);
        assertEquals(null, driver("101").order);
    }
}
