package org.quavilia.taxi42.taxi.passenger.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.quavilia.taxi42.model.Trip;
import org.quavilia.taxi42.taxi.passenger.R;
import org.quavilia.taxi42.taxi.passenger.request.PairTask;

public class TakeOrderActivity extends BaseActivity {

    @Override
    protected boolean isServiceRequired() {
        return isServiceBound() && getDriverService().getSelectedOrder() != null
                && !getDriverService().getCurrentState().isOnTrip();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isFinishing()) {
            setContentView(R.layout.take_order_activity);
            final Trip order = getDriverService().getSelectedOrder();
            ((TextView) findViewById(R.id.order_from_text)).setText(order.getStreet()
                    + (order.getHouse() != null ? ", д. " + order.getHouse() : ""));
            ((TextView) findViewById(R.id.order_to_text)).setText(order.getDestinationStreet() != null ? order.getDestinationStreet() : "");
            String price = UiHelper.formatFareLabel(order.getPrice(), order.getOverprice(), false);
            ((TextView) findViewById(R.id.order_price_text)).setText(price != null ? price : "");
            final EditText minutesEdit = (EditText) findViewById(R.id.arrival_minutes_edit);
            findViewById(R.id.take_order_button).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int minutes;
                    try {
                        minutes = Integer.parseInt(minutesEdit.getText().toString().trim());
                    } catch (NumberFormatException e) {
                        minutes = 0;
                    }
                    if (minutes <= 0) {
                        Toast.makeText(TakeOrderActivity.this, "Укажите время подачи в минутах", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    startCommand(new PairTask(getDriverService(), "Взять заказ", order.getId(), minutes)).execute();
                }
            });
        }
    }
}
