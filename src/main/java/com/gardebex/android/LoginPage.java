package com.gardebex.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.gardebex.android.network.HTTPRequestHelper;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login with email and password. Both are stored in Prefs before "user/login" is called, since
 * HTTPRequestHelper sends them as basic auth; a new email registers an account. On success the
 * returned user id is stored and the tab screen opens, else the server's message shows.
 */
public class LoginPage extends Activity {

	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		findViewById(R.id.login_submit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				login();
			}
		});
	}

	private void login() {
		EditText email = (EditText) findViewById(R.id.email);
		EditText password = (EditText) findViewById(R.id.password);
		// Every field is checked, so each one shows its own error.
		boolean valid = Constants.checkEmpty(this, email, "Email")
				&& Constants.checkEmail(this, email);
		valid &= Constants.checkEmpty(this, password, "Password");
		if (!valid) {
			return;
		}

		final Prefs prefs = new Prefs(getApplicationContext());
		prefs.setEmail(email.getText().toString());
		prefs.setValue("password", password.getText().toString());
		prefs.save();

		progressDialog = ProgressDialog.show(this, "working . . .", "sending Data", true, true);
		HTTPRequestHelper helper = new HTTPRequestHelper(getApplicationContext());
		helper.performRESTGet("user", "login", new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject res) {
				progressDialog.dismiss();
				try {
					if (res.getBoolean("success")) {
						prefs.setUserId(res.getString("id"));
						prefs.save();
						startActivity(new Intent(getApplication(), Gardebex.class));
						finish();
					} else {
						Constants.showMessage(LoginPage.this, res.getString("msg"));
					}
				} catch (JSONException e) {
					Log.e("JSONException:", e.getMessage());
				}
			}

			@Override
			public void onFinish() {
				// also after a failed request
				progressDialog.dismiss();
			}
		});
	}
}
