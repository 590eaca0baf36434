package org.quavilia.taxi42.taxi.passenger.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.R;
import org.quavilia.taxi42.taxi.passenger.request.AccountInfoTask;
import org.quavilia.taxi42.taxi.passenger.request.ApiTask;
import org.quavilia.taxi42.taxi.passenger.request.RouteListTask2;

public class MainActivity extends DriverStatusActivity {

    private void openOnClick(int buttonId, final Class activity) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, activity));
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isFinishing()) {
            setContentView(R.layout.main_activity);
            openOnClick(R.id.orders_button, OrdersActivity.class);
            openOnClick(R.id.places_button, PlacesActivity.class);
            openOnClick(R.id.directions_button, DirectionsActivity.class);
            openOnClick(R.id.statistics_button, StatisticsActivity.class);
            openOnClick(R.id.settings_button, SettingsActivity.class);
            findViewById(R.id.announcements_button).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startCommand(new RouteListTask2(getDriverService(), "Объявления")).execute();
                }
            });
            findViewById(R.id.soses_button).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startCommand(new AccountInfoTask(getDriverService(), "Список SOS")).execute();
                }
            });
        }
    }

    @Override
    protected boolean handleCommandResult(ApiTask task, PassengerOrder result) {
        if (task instanceof RouteListTask2 && ((RouteListTask2) task).getAnnouncements() != null) {
            getDriverService().setAnnouncements(((RouteListTask2) task).getAnnouncements());
            startActivity(new Intent(this, AnnouncementsActivity.class));
            return true;
        }
        if (task instanceof AccountInfoTask && result == null) {
            getDriverService().setSoses(((AccountInfoTask) task).getSoses());
            startActivity(new Intent(this, SosesActivity.class));
            return true;
        }
        return super.handleCommandResult(task, result);
    }
}
