package org.quavilia.taxi42.taxi.passenger.ui;

import android.os.Bundle;
import android.text.InputFilter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.NumberFormat;

import org.quavilia.taxi42.taxi.passenger.R;

public class SettingsActivity extends BaseActivity {

	@Override
	protected boolean isServiceRequired() {
		return isServiceBound();
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isFinishing()) {
            setContentView(R.layout.settings_activity);
        }
    }
    
    @Override 
    protected void onResume() {
   	 super.onResume();
        if (!isFinishing()) {
	        final EditText callNameEdit = (EditText)findViewById(R.id.callname_text);
		    callNameEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10)});
		    final EditText passwordEdit = (EditText)findViewById(R.id.password_text);
		    passwordEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10)});
		    final SeekBar volumeBar = (SeekBar)findViewById(R.id.volume_bar);
		    final CheckBox vibrateBox = (CheckBox)findViewById(R.id.vibrate_checkBox);
		    final CheckBox screenBox = (CheckBox)findViewById(R.id.screen_checkBox);
		    final CheckBox autoPlaceBox = (CheckBox)findViewById(R.id.autoplace_checkBox);
		    final TextView distanceText = (TextView) findViewById(R.id.autoacceptdistance_text);
		    final SeekBar distanceBar = (SeekBar) findViewById(R.id.autoacceptdistance);
		    final NumberFormat formatter = NumberFormat.getInstance();
		    formatter.setMaximumFractionDigits(1);
		    distanceBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// each step is 0.1, progress 0 stands for 0.1
					distanceText.setText(formatter.format((seekBar.getProgress() + 1)/10f));
				}
			});
		    final CheckBox greetingBox = (CheckBox)findViewById(R.id.greeting_checkbox);
		    callNameEdit.setText(getDriverService().getCallName());
		    passwordEdit.setText(getDriverService().getPassword());
		    volumeBar.setProgress(getDriverService().getVolume());
		    vibrateBox.setChecked(getDriverService().isVibrateEnabled());
		    screenBox.setChecked(getDriverService().isScreenOn());
		    autoPlaceBox.setChecked(getDriverService().isAutoPlace());
		    greetingBox.setChecked(getDriverService().isPlayGreeting());
		    distanceBar.setProgress(Math.round(getDriverService().getAutoAcceptDistance() * 10) - 1);
		    findViewById(R.id.apply_button).setOnClickListener(new SettingsActivity$2(this, callNameEdit, passwordEdit,
		   		 volumeBar, vibrateBox, screenBox, autoPlaceBox, distanceBar, greetingBox));
        }
    }
}
