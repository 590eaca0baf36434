/*
 * Collects a call name and password, saves them in the bound driver service and runs a
 * ProfileSyncTask with the push registration id. When that sync returns an active order, the
 * service poller is paused, MainActivity is brought up and this screen finishes. onResume refills
 * the fields from the service, restarts the poller if bound and idle, and shows any comment on the
 * current state. Back press unbinds the service.
 */
package org.quavilia.taxi42.taxi.passenger.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.R;
import org.quavilia.taxi42.taxi.passenger.request.ApiTask;
import org.quavilia.taxi42.taxi.passenger.request.ProfileSyncTask;

public class LoginActivity extends BaseActivity {

	@Override
	protected boolean handleCommandResult(ApiTask task, PassengerOrder order) {
		// Stays true except for a ProfileSyncTask with no order or an inactive one, which returns
		// false; other task types go to BaseActivity.
		boolean handled = true;
		if (task instanceof ProfileSyncTask) {
			if (order != null && order.isActive()) {
				getDriverService().pausePoller();
				Intent intent = new Intent(this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				// finish() is posted to the service's handler, so it runs on a later turn of that
				// handler's queue instead of inside this callback.
				getDriverService().getHandler().post(new Runnable() {

					@Override
					public void run() {
						finish();
					}
				});
			} else {
				handled = false;
			}
		} else {
			handled = super.handleCommandResult(task, order);
		}
		return handled;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Disconnects only while bound.
		if (isServiceBound()) {
			disconnectService();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set only if the activity is not already finishing.
		if (!isFinishing()) {
			setContentView(R.layout.ma_login);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!isFinishing()) {
			// Restarts polling paused on the way to MainActivity, but only when bound and not
			// already running.
			if (isServiceBound() && !getDriverService().isPollerActive()) {
				getDriverService().resumePoller();
			}
			Button loginButton = (Button) findViewById(R.id.login_button);
			final TextView loginEdit = (TextView) findViewById(R.id.login_edit);
			// The 10-character filter also applies to the setText below, so longer stored
			// credentials are shown cut to 10.
			loginEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
					10) });
			loginEdit.setText(getDriverService().getCallName());
			final TextView passwordEdit = (TextView) findViewById(R.id.password_edit);
			passwordEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
					10) });
			passwordEdit.setText(getDriverService().getPassword());
			loginButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CharSequence login = loginEdit.getText();
					// An empty field shows a short toast and stops before anything is saved or
					// sent.
					if (login == null || "".equals(login.toString())) {
						showToast("Необходимо задать позывной!",
								Toast.LENGTH_SHORT);
						return;
					}
					CharSequence password = passwordEdit.getText();
					if (password == null || "".equals(password.toString())) {
						showToast("Необходимо задать пароль!",
								Toast.LENGTH_SHORT);
						return;
					}
					// Saved before the task is built, so the service already holds the new values
					// when ProfileSyncTask receives it.
					getDriverService().saveCredentials(
							loginEdit.getText().toString(),
							passwordEdit.getText().toString());
					startCommand(
							new ProfileSyncTask(getDriverService(),
									"Подключение", SplashActivity
											.getPushRegId(getApplicationContext())))
							.execute();
				}
			});

			// Null when the service or its current state is missing; a non-empty comment is shown
			// as a long toast.
			String commentAtState = getDriverService() == null
					|| getDriverService().getCurrentState() == null ? null
					: getDriverService().getCurrentState().getComment();
			if (!(commentAtState == null || commentAtState.isEmpty())) {
				showToast(commentAtState, Toast.LENGTH_LONG);
			}
		}
	}

}
