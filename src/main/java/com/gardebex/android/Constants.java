/*
 * Gathers app-wide values and small UI helpers: REST and upload base URLs built from the build
 * values, a one-button message dialog, and EditText validators for email and non-empty input. Both
 * validators first strip every space from the field, write the result back, and then set an error
 * on the field and return false when their check fails.
 */
package com.gardebex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.regex.Pattern;

/**
 * this class implements constant values for the whole project
 * 
 */
public class Constants {

	public static final boolean IS_DEBUG = BuildValues.IS_DEBUG;

	public static final String LOGTAG = "Gardebex";

	// Rest Values:
	public static final String REST_SERVICE_PROTOCOL = BuildValues.REST_SERVICE_PROTOCOL;
	public static final String REST_SERVICE_DOMAIN = BuildValues.REST_SERVICE_DOMAIN;
	public static final String REST_SERVICE_URI = "/index.php";
	public static final String REST_SERVICE_TYPE = "format/json";
	/**
	 * Built as protocol + domain + "/index.php" with nothing inserted between the parts, so any
	 * separator such as "://" must be part of the protocol or domain value.
	 */
	public static final String REST_SERVICE_STRING = REST_SERVICE_PROTOCOL
			+ REST_SERVICE_DOMAIN + REST_SERVICE_URI;

	public static final String BASE_UPLOAD_STRING = REST_SERVICE_PROTOCOL
			+ REST_SERVICE_DOMAIN + "/uploads";

	private static final Pattern EMAIL_ADDRESS_PATTERN = Pattern
			.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}"
					+ "\\@" + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(" + "\\."
					+ "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");

	public static final String APP_VERSION = BuildValues.APP_VERSION;
	public static final String APP_VERSION_CODE = BuildValues.APP_VERSION_CODE;
	public static final String APP_VERSION_NAME = BuildValues.APP_VERSION_NAME;
	public static final String ANALYTICS_KEY = BuildValues.ANALYTICS_KEY;

	public static AlertDialog showMessage(final Context ctx, String msg) {

		LayoutInflater factoryXml = LayoutInflater.from(ctx);
		// Inflated without a parent because the AlertDialog hosts the view.
		final View textEntryView = factoryXml.inflate(R.layout.message_dialog,
				null);

		TextView title = (TextView) textEntryView.findViewById(R.id.message);
		title.setText(msg);

		// The dialog is shown right away and also returned; its only button, "Ok", just dismisses
		// it.
		return new AlertDialog.Builder(ctx)
				.setView(textEntryView)
				.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).show();

	}

	private static boolean checkEmail(String email) {
		return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
	}

	private static String cleanUp(String value) {
		// replaceAll removes every space, including inner ones, so "a b " becomes "ab"; trim then
		// drops tabs and other whitespace at the ends. value must not be null.
		return (value.length() == 0) ? "" : value.replaceAll(" ", "").trim();
	}

	public static boolean checkEmail(Activity activity, EditText value) {
		String strValue = cleanUp(value.getText().toString());
		// Writes the cleaned text back, so the field shows exactly what was checked.
		value.setText(strValue);
		boolean isValid = true;
		// An empty field passes here; checkEmpty is needed as well when an email is required.
		if (strValue.length() > 0 && !checkEmail(strValue)) {
			value.setError(activity.getString(R.string.validate_email));
			isValid = false;
		}
		return isValid;
	}

	public static boolean checkEmpty(Activity activity, EditText value,
			String name) {
		String strValue = cleanUp(value.getText().toString());
		value.setText(strValue);
		boolean isValid = false;
		if (strValue.length() == 0) {
			// The field's name fills the format argument of the message.
			value.setError(activity.getString(R.string.validate_empty, name));
		} else {
			isValid = true;
		}
		return isValid;
	}

	/**
	 * True for any number other than zero (0 marks a hidden or unknown position); zero and
	 * unparseable text give false.
	 */
	public static boolean isValidNotZeroDouble(String value) {
		boolean isValid = false;
		try {
			// Double.parseDouble trims surrounding whitespace, so " 2 " gives true. "0", "0.0" and
			// "-0" all compare equal to zero and give false. A null value throws
			// NullPointerException, which this catch does not handle.
			if (Double.parseDouble(value) != 0) {
				isValid = true;
			}
		} catch (NumberFormatException e) {
			// not a valid Number -> do nothing
		}
		return isValid;
	}
}
