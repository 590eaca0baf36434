/*
 * Shows a screen with the text of the static Driver42aService.logBuffer and reloads it when the
 * refresh button is pressed.
 */
package org.quavilia.taxi42.taxi.passenger.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.quavilia.taxi42.taxi.passenger.R;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;

public class LogActivity extends Activity {

	/**
	 * Each call copies the buffer's current contents, so the view changes only on creation or on a
	 * button press; the null check skips layouts without log_text.
	 */
	public void refreshLog() {
		TextView logText = (TextView) findViewById(R.id.log_text);
		if (logText != null) {
			logText.setText(Driver42aService.logBuffer.toString());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.log_activity);
		refreshLog();
		findViewById(R.id.log_refresh_button).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						refreshLog();
					}
				});
	}

}
