package org.quavilia.taxi42.taxi.passenger.ui;

import android.widget.Toast;

import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.request.LoginTask;
import org.quavilia.taxi42.taxi.passenger.service.Driver42aService;

class SettingsActivity$2$1 extends LoginTask {
    private CommandProgressDialog progressDialog;
    final SettingsActivity$2 owner;
    final /* synthetic */ String val$callName;
    final /* synthetic */ String val$password;

    SettingsActivity$2$1(SettingsActivity$2 activity, Driver42aService service, String serviceId, String callSign, String password, String appVersion, String str, String str2) {
        super(service, serviceId, callSign, password, appVersion);
        this.owner = activity;
        this.val$callName = str;
        this.val$password = str2;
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
        if (result.isActive()) {
            this.owner.activity.getDriverService().saveSettings(this.val$callName, this.val$password, this.owner.volumeBar.getProgress(), this.owner.vibrateBox.isChecked(), this.owner.screenBox.isChecked(), this.owner.autoPlaceBox.isChecked(), ((float) (this.owner.distanceBar.getProgress() + 1)) / 10.0f, this.owner.greetingBox.isChecked());
            this.owner.activity.getDriverService().applyState(result, false);
            this.owner.activity.getDriverService().pausePoller();
            this.owner.activity.finish();
        } else if (result.isBlocked()) {
            this.owner.activity.getDriverService().pausePoller();
            Toast.makeText(this.owner.activity, "Указанный позывной заблокирован", 0).show();
        } else {
            this.owner.activity.getDriverService().pausePoller();
            Toast.makeText(this.owner.activity, "Позывной и пароль указаны неверно", 0).show();
        }
    }

    @Override
    protected void onPostExecute(Object obj) {
        deliver((PassengerOrder) obj);
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        this.owner.activity.getDriverService().resumePoller();
        this.progressDialog = new CommandProgressDialog(this.owner.activity.getDriverService(), this.owner.activity, this);
        this.progressDialog.setProgressStyle(0);
        this.progressDialog.setCancelable(false);
        String tag = getTag();
        if (tag == null || "".equals(tag)) {
            this.progressDialog.setMessage("Пожалуйста, подождите...");
        } else {
            this.progressDialog.setMessage("Выполнение команды '" + tag + "'...");
        }
        this.progressDialog.show();
    }
}
