/*
 * Draws a 300x300 QR code each time the activity starts. It encodes a fixed pipe-separated payload
 * followed by the driver service's call name and copies each module as a black or white pixel into
 * a bitmap shown in the ImageView. Encoding errors are printed, and the image is left unset.
 */
package org.quavilia.taxi42.taxi.passenger.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Collections;

import org.quavilia.taxi42.taxi.passenger.R;

public class QRCodeActivity extends BaseActivity {
	private ImageView qrImage;

	@Override
	protected boolean isServiceRequired() {
		return isServiceBound();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!isFinishing()) {
			setContentView(R.layout.qrcode_activity);
			qrImage = (ImageView) findViewById(R.id.qrcode_image);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		runOnUiThread(new Runnable() {
			public void run() {
				QRCodeWriter writer = new QRCodeWriter();
				try {
					// The UTF-8 character-set hint is needed because the payload holds non-ASCII
					// text.
					BitMatrix bitMatrix = writer.encode("ST00012|Name=ООО «Пример»|PersonalAcc=00000000000000000000|BankName=Ивановское отделении №8639|BIC=042406608|CorrespAcc=30101810000000000608|PayeeINN=0000000000|Category=Информационные услуги|PersAcc="
							+ getDriverService().getCallName(), BarcodeFormat.QR_CODE, 300, 300, Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
					int width = bitMatrix.getWidth();
					int height = bitMatrix.getHeight();
					// RGB_565 has no alpha channel, which is enough for pure black and white
					// pixels.
					Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
					for (int x = 0; x < width; x++) {
						for (int y = 0; y < height; y++) {
							bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
						}
					}

					qrImage.setImageBitmap(bmp);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
