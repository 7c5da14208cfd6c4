/*
 * Reads three inputs and, when Save is clicked, hands them back to the caller as result extras and
 * closes. The text is sent exactly as typed, so empty fields come back as empty strings.
 */
package com.peldatra.vsapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.peldatra.vsapp.R;

/**
 * Form for a new server host. Save returns result 100 with "hostname", "hostaddr" and
 * "is_default" to HostsCursorListActivity, which stores the host.
 */
public class NewHostEditActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_host_edit);

		// The views are final so the anonymous click listener can read them when Save is pressed.
		final EditText name = (EditText) findViewById(R.id.new_host_name);
		final EditText addr = (EditText) findViewById(R.id.new_host_addr);
		final CheckBox is_default = (CheckBox) findViewById(R.id.new_host_default);
		Button save = (Button) findViewById(R.id.new_host_save);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The intent names no target and only carries extras for the caller's
				// onActivityResult.
				Intent data = new Intent();
				data.putExtra("hostname", name.getText().toString());
				data.putExtra("hostaddr", addr.getText().toString());
				data.putExtra("is_default", is_default.isChecked());
				// Code 100 is neither RESULT_OK (-1) nor RESULT_CANCELED (0), so the caller must
				// test for 100 itself. Pressing Back instead gives RESULT_CANCELED with no data.
				setResult(100, data);
				finish();
			}
		});
	}
}
