package org.quavilia.taxi42.taxi.passenger.ui;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Toast;

class SettingsActivity$2 implements View.OnClickListener {
    final SettingsActivity activity;
    final EditText callNameEdit;
    final EditText passwordEdit;
    final SeekBar volumeBar;
    final CheckBox vibrateBox;
    final CheckBox screenBox;
    final CheckBox autoPlaceBox;
    final SeekBar distanceBar;
    final CheckBox greetingBox;

    SettingsActivity$2(SettingsActivity activity, EditText editText, EditText editText2, SeekBar seekBar, CheckBox checkBox, CheckBox checkBox2, CheckBox checkBox3, SeekBar seekBar2, CheckBox checkBox4) {
        this.activity = activity;
        this.callNameEdit = editText;
        this.passwordEdit = editText2;
        this.volumeBar = seekBar;
        this.vibrateBox = checkBox;
        this.screenBox = checkBox2;
        this.autoPlaceBox = checkBox3;
        this.distanceBar = seekBar2;
        this.greetingBox = checkBox4;
    }

    @Override
    public void onClick(View v) {
        String password = "";
        String callName = this.callNameEdit.getText() != null ? this.callNameEdit.getText().toString() : "";
        if (this.passwordEdit.getText() != null) {
            password = this.passwordEdit.getText().toString();
        }
        if (callName == null || "".equals(callName.toString())) {
            Toast.makeText(this.activity, "Необходимо задать позывной!", 0).show();
        } else if (password == null || "".equals(password.toString())) {
            Toast.makeText(this.activity, "Необходимо задать пароль!", 0).show();
        } else {
            new SettingsActivity$2$1(this, this.activity.getDriverService(), "", callName, password, this.activity.getDriverService().getAppVersion(), callName, password).execute(new String[0]);
        }
    }
}
