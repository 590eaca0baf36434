package org.quavilia.taxi42.taxi.passenger;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;
import org.quavilia.taxi42.taxi.passenger.ui.LogActivity;
import org.quavilia.taxi42.taxi.passenger.ui.QRCodeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreensTest extends AppTest {

    @Test
    public void logScreenShowsTheServiceLogAndRefreshes() throws Exception {
        loggedIn("101", "1111");
        click(R.id.gps_text);
        assertScreen(LogActivity.class);
        assertTrue(text(R.id.log_text).contains("Переход в режим обычной точности"));
        Driver42aService.logBuffer.append("новая запись\n");
        click(R.id.log_refresh_button);
        assertTrue(text(R.id.log_text).endsWith("новая запись\n"));
    }

    @Test
    public void qrCodeCarriesTheDriversPersonalAccount() throws Exception {
        loggedIn("101", "1111");
        click(R.id.call_name_text);
        assertScreen(QRCodeActivity.class);
        Bitmap bmp = ((BitmapDrawable) ((ImageView) view(R.id.qrcode_image)).getDrawable()).getBitmap();
        int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), pixels)))).getText();
        assertTrue(text.startsWith("ST00012|Name=ООО «Пример»|") && text.endsWith("|PersAcc=101"));
    }

    private Notification push(Intent intent) throws Exception {
        final NotificationManager manager = (NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        host.app().sendBroadcast(intent.setAction("com.google.android.c2dm.intent.RECEIVE").setPackage(host.app().getPackageName()));
        until(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void pushMessageIsShownWithItsSenderAndSound() throws Exception {
        host.launch();
        settle();
        final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        Notification message = push(new Intent().putExtra("src", "Диспетчер").putExtra("txt", "Зайдите в офис"));
        assertEquals("Диспетчер", message.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Зайдите в офис", message.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1000, shadowOf((android.os.Vibrator) host.app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        Notification noSender = push(new Intent().putExtra("txt", "Текст"));
        assertEquals("Пример Трансфер", noSender.extras.getString(Notification.EXTRA_TITLE));
        // the first sound ends while the second plays: it releases itself, not the second
        until(() -> players.size() == 2);
        players.get(0).invokeCompletionListener();
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
        Notification deleted = push(new Intent().putExtra("message_type", "deleted_messages"));
        assertEquals("Старые сообщения были удалены", deleted.extras.getString(Notification.EXTRA_TEXT));
    }
}
