package com.gardebex.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Asks for one line of text under the "title" extra; Done returns it as the "value" extra with
 * RESULT_OK, Cancel closes without a result.
 */
public class TextEntryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("title"));
		setContentView(R.layout.text_edit);

		final EditText text = (EditText) findViewById(R.id.text);
		findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_OK, new Intent().putExtra("value", text.getText().toString()));
				finish();
			}
		});
		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
