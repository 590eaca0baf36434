/*
 * Untitled, non-cancelable dialog asking for the order price, prefilled with the given price when
 * it is positive. Confirm rejects empty or negative input with a toast; otherwise it dismisses and
 * passes the text to onPriceConfirmed for subclasses. Cancel just closes.
 */
package org.quavilia.taxi42.taxi.passenger.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.quavilia.taxi42.taxi.passenger.R;

public class EndOrderDialog extends Dialog {

	private EditText priceEdit;

	
	public EndOrderDialog(final Context context, int price) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(false);

		setContentView(R.layout.end_order_dialog);
		this.priceEdit = (EditText)this.findViewById(R.id.price_edit);
		// A zero or negative price leaves the field empty, so the user must enter one.
		if(price > 0){
			priceEdit.setText(String.valueOf(price));
		}
		((TextView)findViewById(R.id.price_dialog_caption)).setText(context.getString(R.string.specifyOrderPrice));
		((Button)findViewById(R.id.confirm_end_order_button))
				.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View view) {
						String price = priceEdit.getText()!=null ? priceEdit.getText().toString() : "";
						if (price == null || "".equals(price)) {
							Toast.makeText(getContext(), context.getString(R.string.specifyOrderPrice),
									Toast.LENGTH_SHORT).show();
							return;
						} else {
							int _price = Integer.parseInt(price);
							// Zero passes; only values below zero are refused.
							if(_price < 0){
								Toast.makeText(getContext(), context.getString(R.string.orderPriceMustNotBeNegative),
										Toast.LENGTH_SHORT).show();
								return;
							}
						}
						
						dismiss();

						// The entered string, not the parsed int, is passed on, so for example
						// "007" reaches the callback unchanged.
						onPriceConfirmed(price);
					}
				});
		
		((Button)findViewById(R.id.cancel_button))
				.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View view) {
						dismiss();
					}
				});
	}

	protected void onPriceConfirmed(String price) {
	}
}
