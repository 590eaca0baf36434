package org.quavilia.taxi42.taxi.passenger;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ShiftTest extends AppTest {

    private void chooseState(int row) throws Exception {
        click(R.id.state_column);
        clickInDialog(row);
    }

    @Test
    public void shiftStartsSwitchesAndEndsFromTheStateDialog() throws Exception {
        host.server.orders.remove("21");
        loggedIn("101", "1111");
        assertEquals("101", text(R.id.call_name_text));
        assertEquals("30", text(R.id.bonus_balance));
        assertEquals("Не на смене", text(R.id.state_text));

        click(R.id.state_column);
        assertEquals("Начать смену", ((android.widget.TextView) dialog().findViewById(R.id.online_text)).getText().toString());
        ((SeekBar) dialog().findViewById(R.id.dstate_radius)).setProgress(29);
        clickInDialog(R.id.state_on_row);
        assertEquals(2, driver("101").status);
        assertEquals("Свободен (3км)", text(R.id.state_text));
        assertEquals("(вокзал)", text(R.id.place_name_text));
        assertEquals(3.0f, host.app().getSharedPreferences("Driver42a", Context.MODE_PRIVATE).getFloat("autoAcceptDistance", 0), 0.001);

        chooseState(R.id.state_paused_row);
        assertEquals(7, driver("101").status);
        assertEquals("Не назначать", text(R.id.state_text));
        chooseState(R.id.state_on_row);
        assertEquals(2, driver("101").status);
        chooseState(R.id.state_off_row);
        assertEquals(1, driver("101").status);
        assertEquals("Не на смене", text(R.id.state_text));

        chooseState(R.id.state_paused_row);
        assertEquals(7, driver("101").status);
    }

    @Test
    public void bonusesAreShownOnlyAboveZero() throws Exception {
        loggedIn("102", "2222");
        assertEquals(View.GONE, view(R.id.bonus_balance).getVisibility());
        assertEquals("100.00", text(R.id.balance_text));
    }
}
