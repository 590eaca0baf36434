package org.quavilia.taxi42.taxi.passenger;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.ListView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class NavigationTest extends AppTest {

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(host.app().getPackageManager()).installPackage(info);
    }

    private Intent lastOutside() {
        return host.outside.get(host.outside.size() - 1);
    }

    @Test
    public void severalNavigatorsOfferAChooserThatLaunchesTheChosenOne() throws Exception {
        host.server.data.get("navigators").put("2", "name$Карты#pkg-name$org.example.maps#uri-pattern$maps://to?ll=[{To-Lat}],[{To-Lon}]#alt-uri$");
        install("org.example.maps");
        // a destination south and west of zero
        host.server.orders.get("11").dlat = -33.45;
        host.server.orders.get("11").dlon = -70.67;
        onOrder(15, 0);
        click(R.id.o_order_info);
        ListView chooser = (ListView) dialog().findViewById(R.id.navigation_methods_list);
        assertEquals(2, chooser.getCount());
        chooser.getAdapter().getView(1, null, chooser).performClick();
        settle();
        assertEquals("maps://to?ll=-33.45,-70.67", lastOutside().getDataString());
        assertEquals("org.example.maps", lastOutside().getPackage());
    }

    @Test
    public void withoutAMarketTheNavigatorsAlternativeLinkOpens() throws Exception {
        onOrder(4, 60000);
        shadowOf(host.app()).checkActivities(true);
        Intent browser = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://navigator.example/"));
        shadowOf(host.app().getPackageManager()).addResolveInfoForIntent(browser, new android.content.pm.ResolveInfo());
        click(R.id.o_order_info);
        assertEquals("http://navigator.example/", lastOutside().getDataString());
    }

    @Test
    public void missingCoordinatesAreTold() throws Exception {
        host.server.orders.get("11").lat = 0.0;
        onOrder(4, 60000);
        click(R.id.o_order_info);
        assertEquals("К сожалению, не удалось определить координаты адреса подачи. Навигация невозможна.", toast());
    }
}
