package org.quavilia.taxi42.taxi.passenger;

import android.content.Context;
import android.widget.TextView;

import org.junit.Test;

import org.quavilia.taxi42.taxi.passenger.ui.LoginActivity;
import org.quavilia.taxi42.taxi.passenger.ui.MainActivity;

import static org.junit.Assert.assertEquals;

public class SessionTest extends AppTest {

    private void logIn(String callName, String password) throws Exception {
        ((TextView) view(R.id.login_edit)).setText(callName);
        ((TextView) view(R.id.password_edit)).setText(password);
        click(R.id.login_button);
    }

    @Test
    public void loginChecksItsFieldsAndTheServerThenSavesTheLogin() throws Exception {
        host.launch();
        settle();
        logIn("", "1111");
        assertEquals("Необходимо задать позывной!", toast());
        logIn("101", "");
        assertEquals("Необходимо задать пароль!", toast());
        logIn("101", "bad");
        assertScreen(LoginActivity.class);
        assertEquals("Неверный позывной или пароль", toast());
        logIn("101", "1111");
        assertScreen(MainActivity.class);
        assertEquals("101", host.app().getSharedPreferences("Driver42a", Context.MODE_PRIVATE).getString("callname", null));
    }
}
