package org.quavilia.taxi42.taxi.passenger;

import android.content.Context;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.Test;

import org.quavilia.taxi42.taxi.passenger.ui.MainActivity;
import org.quavilia.taxi42.taxi.passenger.ui.SettingsActivity;

import static org.junit.Assert.assertEquals;

public class SettingsTest extends AppTest {

    private void apply(String callName, String password) throws Exception {
        ((EditText) view(R.id.callname_text)).setText(callName);
        ((EditText) view(R.id.password_text)).setText(password);
        click(R.id.apply_button);
    }

    @Test
    public void settingsAreCheckedWithTheServerBeforeTheyAreSaved() throws Exception {
        loggedIn("101", "1111");
        click(R.id.settings_button);
        assertScreen(SettingsActivity.class);
        assertEquals("101", text(R.id.callname_text));
        assertEquals(8, ((SeekBar) view(R.id.volume_bar)).getProgress());

        apply("", "1111");
        assertEquals("Необходимо задать позывной!", toast());
        apply("101", "bad");
        assertEquals("Позывной и пароль указаны неверно", toast());
        apply("103", "3333");
        assertEquals("Указанный позывной заблокирован", toast());
        assertScreen(SettingsActivity.class);

        ((SeekBar) view(R.id.volume_bar)).setProgress(5);
        apply("102", "2222");
        assertScreen(MainActivity.class);
        assertEquals("102", host.app().getSharedPreferences("Driver42a", Context.MODE_PRIVATE).getString("callname", null));
        assertEquals(5, service().getVolume());
    }
}
