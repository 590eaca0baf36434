/*
 * Hosts a card-payment page in a WebView. The start address comes from the launching intent's
 * "rurl" extra, and the page loads once, on the first onResume. After each page finishes loading,
 * a WebViewClient hides some page elements with injected JavaScript, then shows the view after a
 * short delay. When navigation reaches either of two fixed result addresses, the activity finishes
 * and shows a success or a failure toast.
 */
package org.quavilia.taxi42.taxi.passenger.ui;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.quavilia.taxi42.taxi.passenger.R;

public class AcquiringActivity extends DriverStatusActivity {
	private String redirectUrl;
    private String pareq;
    private String termUrl;
    private String uid;
	private WebView webView;
	/**
	 * Guards onResume so that returning to the activity does not load the payment page again.
	 */
	private boolean pageLoaded = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acquiring_activity);
		
		Intent input = getIntent();
		if (input != null) {
			redirectUrl = input.getStringExtra("rurl");
            pareq = input.getStringExtra("pareq");
            termUrl = input.getStringExtra("termurl");
            uid = input.getStringExtra("uid");
		
			System.out.println("Acquiring redirect url: " + redirectUrl);
			
			// A missing address finishes the activity, but the setup code below still runs.
			if (redirectUrl == null || "".equals(redirectUrl)) {
				finish();
			}
			
			webView = (WebView) findViewById(R.id.acq_webView);
			// The view stays invisible until the delayed step in onPageFinished shows it, so the
			// page is not seen before the script has run.
			webView.setVisibility(View.INVISIBLE);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// Remote WebView debugging is switched on only for debuggable builds, and only on
				// API 19 and later, where the call exists.
				WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
			}

			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
		            super.onPageFinished(view, url);
		            // hide page decorations of the payment form
		            webView.loadUrl("javascript:(function() {document.getElementById('footer').style.display='none';document.getElementById('iTEXT').style.display='none';document.getElementById('iTEXT').value='IVAN PETROV';document.getElementById('mainLogo').style.display='none';})();");
		            // The progress dialog is dismissed and the view shown 400 ms after the script
		            // is queued.
		            webView.postDelayed(new Runnable() {
		        		@Override
		        		public void run() {
		        			dismissProgressDialog();
		        			webView.setVisibility(View.VISIBLE);
				    		webView.requestFocus();
		        		}
		            }, 400L);
		        }
				
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					// Redirects are ignored once the activity is finishing, so a second result
					// address cannot show another toast.
					if (isFinishing())
						return;
					
					Log.d("TaxiDriver2-Acquiring", "Redirect url is: " + url);
					
					if (url == null || url.isEmpty())
						;
					else if (url.startsWith("http://taxi.example/driver-acquiring/success")) {
						finish();
						Toast.makeText(getDriverApp(), "Платеж совершен успешно. Ожидайте пополнения баланса в ближайшее время", Toast.LENGTH_SHORT).show();
					}
					else if (url.startsWith("http://taxi.example/driver-acquiring/failure")) {
						finish();	
						Toast.makeText(getDriverApp(), "При проведении платежа возникла ошибка", Toast.LENGTH_SHORT).show();
					}
					else {
						super.onPageStarted(view, url, favicon);
					}
				}
			});
		}
	}


	@Override
    protected void onResume() {
        super.onResume();
                
        // The progress dialog opens here and closes in the delayed step of onPageFinished.
        if (!pageLoaded) {
			pageLoaded = true;
			showProgressDialog();
        	webView.loadUrl(redirectUrl);
        }
    }
}
