/*
 * Shows the terms page bundled as terms.html in the app assets inside a web view. It sits under
 * the shared action-bar layout, whose title is set to the terms title and whose right-side icons
 * and subtitle are hidden; the left icon acts as back.
 */
package com.brinovik.app.android.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinovik.app.android.R;
import com.brinovik.app.android.application.ByTextoApplication;
import com.brinovik.app.android.utils.Utils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Shows the terms of use, shipped in the app's assets, in the web view of the terms layout.
 */
public class TermsActivity extends Activity {
	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cgu);
		Utils.trackScreen(ByTextoApplication.getAppInstance(),
				getResources().getString(R.string.TermsActivity));
		View laAction = findViewById(R.id.lay_action_bar);
		ImageView btnLeft = laAction.findViewById(R.id.ic_left);
		laAction.findViewById(R.id.ic_right).setVisibility(View.GONE);
		TextView tvTitle = laAction.findViewById(R.id.tv_title);
		laAction.findViewById(R.id.tv_subtitle).setVisibility(View.GONE);
		laAction.findViewById(R.id.tv_right).setVisibility(View.GONE);
		tvTitle.setText(getString(R.string.terms_title));

		webView = findViewById(R.id.wv_cgu);
		// With a plain WebViewClient, links inside the page load in this web view rather than
		// being handed to a browser app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl("file:///android_asset/terms.html");

		btnLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Same as the system back: finishes this screen.
				onBackPressed();
			}
		});
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wrapping the base context lets Calligraphy apply the default font set in
		// ByTextoApplication to this screen's views.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}
}
