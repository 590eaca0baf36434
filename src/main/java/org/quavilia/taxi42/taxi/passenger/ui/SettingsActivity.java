/*
 * Edits the login credentials and alert preferences held by the driver service, and stores them
 * only after a login with the new credentials succeeds. Each resume loads the service's stored
 * values into the widgets and attaches an ApplyClickListener that keeps the activity and all
 * widgets. A click checks the call name and password, then runs an ApplyLoginTask. That task
 * resumes the service poller and shows a progress dialog the user cannot dismiss. On delivery it
 * either saves the settings and finishes, or shows why the login failed; the poller is paused
 * again on every outcome and on cancel.
 */
package org.quavilia.taxi42.taxi.passenger.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;

import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.R;
import org.quavilia.taxi42.taxi.passenger.request.LoginTask;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;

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
	        // Widgets are looked up and filled on every resume, so returning to this screen
	        // replaces unsaved edits with the values stored in the service.
	        final EditText callNameEdit = (EditText)findViewById(R.id.callname_text);
		    // Both the call name and the password are limited to 10 typed characters.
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
		    // The listener is attached before setProgress below, so loading a stored distance that
		    // moves the bar also refreshes the label.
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
		    // This is the inverse of the label mapping: a stored distance of 1.5 gives round(15) -
		    // 1 = 14, which is shown and saved back as 1.5.
		    distanceBar.setProgress(Math.round(getDriverService().getAutoAcceptDistance() * 10) - 1);
		    findViewById(R.id.apply_button).setOnClickListener(new ApplyClickListener(this, callNameEdit, passwordEdit,
		   		 volumeBar, vibrateBox, screenBox, autoPlaceBox, distanceBar, greetingBox));
        }
    }

    /**
     * Static nested class holding explicit references to the activity and widgets, which the login
     * task reads again when its result arrives.
     */
    static class ApplyClickListener implements View.OnClickListener {
        final SettingsActivity activity;
        final EditText callNameEdit;
        final EditText passwordEdit;
        final SeekBar volumeBar;
        final CheckBox vibrateBox;
        final CheckBox screenBox;
        final CheckBox autoPlaceBox;
        final SeekBar distanceBar;
        final CheckBox greetingBox;

        ApplyClickListener(SettingsActivity activity, EditText callNameEdit, EditText passwordEdit, SeekBar volumeBar, CheckBox vibrateBox, CheckBox screenBox, CheckBox autoPlaceBox, SeekBar distanceBar, CheckBox greetingBox) {
            this.activity = activity;
            this.callNameEdit = callNameEdit;
            this.passwordEdit = passwordEdit;
            this.volumeBar = volumeBar;
            this.vibrateBox = vibrateBox;
            this.screenBox = screenBox;
            this.autoPlaceBox = autoPlaceBox;
            this.distanceBar = distanceBar;
            this.greetingBox = greetingBox;
        }

        @Override
        public void onClick(View v) {
            // A null Editable is treated as empty, so the checks below reject it with a toast
            // instead of failing.
            String password = "";
            String callName = this.callNameEdit.getText() != null ? this.callNameEdit.getText().toString() : "";
            if (this.passwordEdit.getText() != null) {
                password = this.passwordEdit.getText().toString();
            }
            // The call name is checked first, so with both fields empty only the call-name toast
            // appears and no request is sent.
            if (callName == null || "".equals(callName)) {
                Toast.makeText(this.activity, "Необходимо задать позывной!", Toast.LENGTH_SHORT).show();
            } else if (password == null || "".equals(password)) {
                Toast.makeText(this.activity, "Необходимо задать пароль!", Toast.LENGTH_SHORT).show();
            } else {
                // The same call name and password serve as login credentials and as the values to
                // store; the empty tag makes the dialog show its generic wait message.
                new ApplyLoginTask(this, this.activity.getDriverService(), "", callName, password, this.activity.getDriverService().getAppVersion(), callName, password).execute(new String[0]);
            }
        }
    }

    /**
     * Login request whose result decides whether the edited settings are kept; callName and
     * password are the values captured at click time.
     */
    static class ApplyLoginTask extends LoginTask {
        private CommandProgressDialog progressDialog;
        final ApplyClickListener owner;
        final String callName;
        final String password;

        ApplyLoginTask(ApplyClickListener owner, Driver42aService service, String tag, String loginCallName, String loginPassword, String appVersion, String callName, String password) {
            super(service, tag, loginCallName, loginPassword, appVersion);
            this.owner = owner;
            this.callName = callName;
            this.password = password;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
            }
            this.owner.activity.getDriverService().pausePoller();
        }

        @Override
        protected void deliver(PassengerOrder result) {
            super.deliver(result);
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
            }
            // Only an active result stores settings, and the other widget values are read now,
            // when the result arrives, not at click time. The distance uses the same (progress +
            // 1) / 10 mapping as the label, so progress 14 gives 1.5.
            if (result.isActive()) {
                this.owner.activity.getDriverService().saveSettings(this.callName, this.password, this.owner.volumeBar.getProgress(), this.owner.vibrateBox.isChecked(), this.owner.screenBox.isChecked(), this.owner.autoPlaceBox.isChecked(), (this.owner.distanceBar.getProgress() + 1) / 10.0f, this.owner.greetingBox.isChecked());
                // The returned state is applied and the poller paused before the screen closes.
                this.owner.activity.getDriverService().applyState(result, false);
                this.owner.activity.getDriverService().pausePoller();
                this.owner.activity.finish();
            } else if (result.isBlocked()) {
                this.owner.activity.getDriverService().pausePoller();
                Toast.makeText(this.owner.activity, "Указанный позывной заблокирован", Toast.LENGTH_SHORT).show();
            } else {
                this.owner.activity.getDriverService().pausePoller();
                Toast.makeText(this.owner.activity, "Позывной и пароль указаны неверно", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The poller runs only while the login is pending; deliver and onCancelled pause it.
            this.owner.activity.getDriverService().resumePoller();
            this.progressDialog = new CommandProgressDialog(this.owner.activity.getDriverService(), this.owner.activity, this);
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Back cannot dismiss the dialog, so it stays until deliver or onCancelled closes it.
            this.progressDialog.setCancelable(false);
            String tag = getTag();
            // A null or empty tag shows a generic wait message; otherwise the message names the
            // command.
            if (tag == null || "".equals(tag)) {
                this.progressDialog.setMessage("Пожалуйста, подождите...");
            } else {
                this.progressDialog.setMessage("Выполнение команды '" + tag + "'...");
            }
            this.progressDialog.show();
        }
    }
}
