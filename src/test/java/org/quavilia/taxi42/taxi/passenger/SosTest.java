package org.quavilia.taxi42.taxi.passenger;

import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

import org.quavilia.taxi42.taxi.passenger.ui.SosesActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SosTest extends AppTest {

    @Test
    public void doubleTapSendsSosAndTheButtonThenCancelsIt() throws Exception {
        onOrder(4, 5 * 60000);
        view(R.id.sos_button).performClick();
        settle();
        assertFalse(driver("101").sos);
        view(R.id.sos_button).performClick();
        view(R.id.sos_button).performClick();
        settle();
        assertTrue(driver("101").sos);
        until(() -> text(R.id.sos_button).equals("Отменить SOS"));
        click(R.id.sos_button);
        assertFalse(driver("101").sos);
    }

    @Test
    public void anotherDriversSosSoundsTheAlarmAndIsListed() throws Exception {
        final List<DataSource> played = recordSounds();
        loggedIn("101", "1111");
        driver("102").sos = true;
        until(() -> service().getCurrentState().hasSos());
        assertTrue(played.contains(sound(R.raw.sos)));
        click(R.id.soses_button);
        assertScreen(SosesActivity.class);
        ListView soses = (ListView) view(R.id.soses_list);
        assertEquals(1, soses.getCount());
        assertEquals("Позывной 102", soses.getAdapter().getItem(0));
    }
}
