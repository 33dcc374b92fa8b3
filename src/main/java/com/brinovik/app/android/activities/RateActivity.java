/*
 * Opens the app's store review page inside a WebView, reusing the web-page layout's action bar
 * with only the back button and a "Rate App" title shown.
 */
package com.brinovik.app.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinovik.app.android.R;
import com.brinovik.app.android.application.ByTextoApplication;
import com.brinovik.app.android.utils.Utils;

public class RateActivity extends Activity {
	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cgu);
		Utils.trackScreen(ByTextoApplication.getAppInstance(),
				getResources().getString(R.string.RateActivity));
		View laAction = findViewById(R.id.lay_action_bar);
		ImageView btnLeft = laAction.findViewById(R.id.ic_left);
		View btnRight = laAction.findViewById(R.id.ic_right);
		// The right icon, subtitle and right text of the shared action bar are hidden because this
		// screen uses none of them.
		btnRight.setVisibility(View.GONE);
		TextView tvTitle = laAction.findViewById(R.id.tv_title);
		View tvSubTitle = laAction
				.findViewById(R.id.tv_subtitle);
		tvSubTitle.setVisibility(View.GONE);
		View btnRightText = laAction.findViewById(R.id.tv_right);
		btnRightText.setVisibility(View.GONE);

		webView = findViewById(R.id.wv_cgu);
		webView.getSettings().setJavaScriptEnabled(true);
		// With a WebViewClient set, links open inside this WebView rather than being handed to an
		// external browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl("https://play.google.com/store/apps/details?id=com.btxtd.app#details-reviews");
		tvTitle.setText("Rate App");

		btnLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

	}
}
