package org.quavilia.taxi42.taxi.passenger;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;

import java.util.Map;

import org.quavilia.taxi42.taxi.passenger.ui.AcquiringActivity;
import org.quavilia.taxi42.taxi.passenger.ui.DriverComissionPeriodsActivity;
import org.quavilia.taxi42.taxi.passenger.ui.StatisticsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTest {

    private ListView stats() {
        return (ListView) view(R.id.stats_list);
    }

    private View line(int position) {
        return stats().getAdapter().getView(position, null, stats());
    }

    private void statistics() throws Exception {
        loggedIn("101", "1111");
        click(R.id.statistics_button);
        assertScreen(StatisticsActivity.class);
    }

    private void operation(int position) throws Exception {
        line(position).findViewById(R.id.ops_button).performClick();
        settle();
    }

    private String check(int field, String value, int button) throws Exception {
        ((TextView) dialog().findViewById(field)).setText(value);
        clickInDialog(button);
        return toast();
    }

    @Test
    public void statisticsLinesShowTheirActions() throws Exception {
        statistics();
        assertEquals(6, stats().getCount());
        assertEquals("Баланс", ((TextView) line(0).findViewById(R.id.header)).getText().toString());
        assertEquals("500 р.", ((TextView) line(0).findViewById(R.id.text)).getText().toString());
        assertEquals(View.VISIBLE, line(0).findViewById(R.id.ops).getVisibility());
        assertEquals(View.GONE, line(3).findViewById(R.id.ops).getVisibility());
    }

    @Test
    public void balanceTransferIsCheckedAndReloadsTheStatistics() throws Exception {
        statistics();
        operation(0);
        clickInDialog(R.id.bops_driver);
        assertEquals("Позывной получателя не указан", check(R.id.transf_call_name, "", R.id.trans_ok_button));
        assertEquals("Сумма перевода не указана", check(R.id.transf_call_name, "102", R.id.trans_ok_button));
        assertEquals("Введена некорректная сумма", check(R.id.transf_sum, "сто", R.id.trans_ok_button));
        assertEquals("Сумма не может быть больше 500.0руб", check(R.id.transf_sum, "600", R.id.trans_ok_button));
        assertEquals("Сумма должна быть больше нуля", check(R.id.transf_sum, "0", R.id.trans_ok_button));
        check(R.id.transf_sum, "100", R.id.trans_ok_button);
        assertEquals(400, driver("101").balance);
        assertEquals(200, driver("102").balance);
        assertEquals("400 р.", ((TextView) line(0).findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void cardTopUpOpensThePaymentPageAndItsEndAddressClosesIt() throws Exception {
        statistics();
        operation(0);
        clickInDialog(R.id.bops_card);
        ((RadioGroup) dialog().findViewById(R.id.cards_radioGroup)).check(0);
        assertEquals("Введена некорректная сумма", check(R.id.amount, "", R.id.acq_button_apply));
        check(R.id.amount, "150", R.id.acq_button_apply);
        assertScreen(AcquiringActivity.class);
        WebView page = (WebView) view(R.id.acq_webView);
        assertEquals("http://taxi.example/driver-acquiring/pay?uid=card-1&sum=150.0", shadowOf(page).getLastLoadedUrl());
        Activity acquiring = host.top();
        shadowOf(page).getWebViewClient().onPageStarted(page, "http://taxi.example/driver-acquiring/success?uid=card-1", null);
        assertTrue(acquiring.isFinishing());
        assertEquals("Платеж совершен успешно. Ожидайте пополнения баланса в ближайшее время", toast());
    }

    @Test
    public void commissionPeriodIsBoughtOnceAfterConfirmation() throws Exception {
        statistics();
        operation(0);
        clickInDialog(R.id.bops_comission_periods);
        assertScreen(DriverComissionPeriodsActivity.class);
        ListView periods = (ListView) view(R.id.comission_periods_list);
        View first = periods.getAdapter().getView(0, null, periods);
        assertEquals("Ночь без комиссии", ((TextView) first.findViewById(R.id.header_text)).getText().toString());
        assertEquals("Комиссия: 0%", ((TextView) first.findViewById(R.id.comission_text)).getText().toString());
        periods.performItemClick(first, 0, 0);
        settle();
        clickInDialog(R.id.yes_button);
        assertEquals(350, driver("101").balance);
        periods = (ListView) view(R.id.comission_periods_list);
        first = periods.getAdapter().getView(0, null, periods);
        assertEquals("Стоимость: 150р.", ((TextView) first.findViewById(R.id.comission_text)).getText().toString());
        periods.performItemClick(first, 0, 0);
        settle();
        assertEquals("Период уже приобретен Вами ранее", toast());
    }

    @Test
    public void bonusesGoToTheBalanceAndToAnotherDriverWithTheirChecks() throws Exception {
        statistics();
        operation(1);
        clickInDialog(R.id.bops_bill);
        assertEquals("Количество бонусов не указано", check(R.id.btb_sum, "", R.id.btb_ok_button));
        assertEquals("Количество бонусов указано не верно", check(R.id.btb_sum, "x", R.id.btb_ok_button));
        assertEquals("Количество бонусов должно быть больше нуля", check(R.id.btb_sum, "0", R.id.btb_ok_button));
        assertEquals("Количество бонусов не должно превышать 30", check(R.id.btb_sum, "31", R.id.btb_ok_button));
        check(R.id.btb_sum, "10", R.id.btb_ok_button);
        assertEquals(20, driver("101").bonuses);
        assertEquals(510, driver("101").balance);

        until(() -> service().getCurrentState().getBonusBalance() == 20);
        operation(1);
        clickInDialog(R.id.bops_driver);
        ((TextView) dialog().findViewById(R.id.transf_call_name)).setText("102");
        assertEquals("Количество бонусов не может быть больше 20", check(R.id.transf_sum, "25", R.id.trans_ok_button));
        check(R.id.transf_sum, "5", R.id.trans_ok_button);
        assertEquals(5, driver("102").bonuses);
    }

    @Test
    public void priorityIsBoughtWithBonusesAfterTheConfirmation() throws Exception {
        statistics();
        operation(1);
        clickInDialog(R.id.bops_priority);
        assertTrue(((TextView) dialog().findViewById(R.id.dialog_text)).getText().toString().contains("Стоимость (бонусов): 20"));
        clickInDialog(R.id.yes_button);
        assertEquals(10, driver("101").bonuses);
        assertEquals(1, driver("101").priority);
        until(() -> service().getCurrentState().getBonusBalance() == 10);
        operation(1);
        clickInDialog(R.id.bops_priority);
        assertEquals("На вашем счету недостаточно бонусов для покупки приоритета", toast());
    }

    @Test
    public void carPhotoFromTheCameraIsSent() throws Exception {
        shadowOf(host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        statistics();
        operation(2);
        Intent capture = host.outside.get(host.outside.size() - 1);
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        shadowOf(host.top()).receiveResult(capture, Activity.RESULT_OK, photo);
        settle();
        assertNotNull(driver("101").photo);
        assertEquals("Фото автомобиля получено", toast());
        assertScreen(StatisticsActivity.class);
    }

    @Test
    public void refusedCameraIsTold() throws Exception {
        shadowOf(host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        statistics();
        host.allowPermissions = false;
        operation(2);
        assertEquals("Запрет камеры", ((TextView) dialog().findViewById(R.id.dialog_header)).getText().toString());
    }
}
