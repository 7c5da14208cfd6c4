/*
 * Takes an HTML string and a title from the starting intent and shows them. The home icon closes
 * the screen.
 */
package com.peldatra.vsapp.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.peldatra.vsapp.R;

/**
 * Shows the "html" extra (a chat card's content) in a WebView, with the "title" extra in the
 * action bar.
 */
public class WebViewActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_content);
		getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		WebView web_view = (WebView) findViewById(R.id.web_view);
		// With a null base URL, relative links and image paths in the HTML have nothing to resolve
		// against.
		web_view.loadDataWithBaseURL(null, getIntent().getStringExtra("html"), "text/html", "utf-8", null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// finish() returns to whichever screen started this one, rather than to a fixed
			// parent.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
