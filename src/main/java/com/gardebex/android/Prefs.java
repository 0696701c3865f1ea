/*
 * Wraps the private preferences file "PREFS_PRIVATE" with typed access to the email address and
 * user id, plus generic string keys. All setters stage changes on one editor created in the
 * constructor. Nothing is persisted until save() commits.
 */
package com.gardebex.android;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs
{
	private SharedPreferences _prefs	= null;
	private SharedPreferences.Editor _editor	= null;
	private String _useremailaddress = "";
	private String _userId = "";


	public Prefs(Context ctx)
	{
		_prefs = ctx.getSharedPreferences("PREFS_PRIVATE", Context.MODE_PRIVATE);
		_editor = _prefs.edit();
	}

	public String getValue(String item)
	{
		// A missing preferences object and a missing key both read as "".
		if(_prefs==null)
			return "";

		return _prefs.getString(item, "");
	}

	public void setValue(String item, String value)
	{
		if(_editor!=null)
			_editor.putString(item, value);
	}

	public String getEmail()
	{
		if(_prefs==null)
			return "";

		_useremailaddress = _prefs.getString("emailaddress", "");

		return _useremailaddress;
	}
	public String getUserId()
	{
		if(_prefs==null)
			return "";

		_userId = _prefs.getString("userId", "");

		return _userId;
	}

	public void setEmail(String newemail)
	{
		if(_editor!=null)
			_editor.putString("emailaddress", newemail);
	}
	public void setUserId(String userId)
	{
		if(_editor!=null)
			_editor.putString("userId", userId);
	}

	/**
	 * Commits every change staged by the setters since the editor was created, synchronously.
	 */
	public void save()
	{
		if(_editor!=null)
			_editor.commit();
	}

}
