package org.quavilia.taxi42.taxi.passenger.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

import org.quavilia.taxi42.taxi.passenger.PassengerOrder;
import org.quavilia.taxi42.taxi.passenger.request.ApiTask;
import org.quavilia.taxi42.taxi.passenger.request.StringTask;

// Takes a photo of the car with the camera app and sends it to the server as text.
public class TakePhotoActivity extends BaseActivity {

    public static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isFinishing() && savedInstanceState == null) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 9003);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 9003) {
            Bitmap photo = resultCode == RESULT_OK && data != null && data.getExtras() != null
                    ? (Bitmap) data.getExtras().get("data") : null;
            if (photo == null) {
                finish();
                return;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            startCommand(new StringTask(getDriverService(), "Фото автомобиля",
                    Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP))).execute();
        }
    }

    @Override
    protected boolean handleCommandResult(ApiTask task, PassengerOrder result) {
        if (task instanceof StringTask) {
            finish();
        }
        return super.handleCommandResult(task, result);
    }
}
