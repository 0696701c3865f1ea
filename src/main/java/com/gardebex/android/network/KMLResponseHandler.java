/*
 * Parses an XML body from a successful HTTP response with a SAX parser, letting KMLHandler collect
 * pin points, and hands the resulting list to the onSuccess hook that callers override. Any SAX,
 * IO or other exception thrown during parsing is logged and routed to onFailure along with the raw
 * body instead.
 */
package com.gardebex.android.network;

import android.util.Log;

import com.gardebex.android.data.KMLHandler;
import com.gardebex.android.data.PinPointData;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONTokener;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class KMLResponseHandler extends AsyncHttpResponseHandler{

	private static final String CLASSTAG = KMLResponseHandler.class.getSimpleName();
	
	/**
	 * Hook for subclasses; it is empty here, so a handler that does not override it discards the
	 * parsed pins.
	 */
	public void onSuccess(ArrayList<PinPointData> response) {}
	
	@Override
	protected void handleSuccessMessage(int statusCode, String responseBody) {
		super.handleSuccessMessage(statusCode, responseBody);
		try {
			  SAXParserFactory spf = SAXParserFactory.newInstance();
			  // KMLHandler compares local names, which only a namespace-aware parser reports
			  spf.setNamespaceAware(true);
			  SAXParser sp = spf.newSAXParser();  
			  XMLReader xr = sp.getXMLReader();  
			  // do not resolve external entities from the downloaded document
			  try {
				  xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				  xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			  } catch (SAXException ignored) {
				  // parser does not support these features
			  }
			  KMLHandler handler = new KMLHandler();
			  xr.setContentHandler(handler);               
			  StringReader in = new StringReader(responseBody);
			  InputSource source = new InputSource(in);
			  xr.parse(source);
			  onSuccess(handler.getPinDataList());
		} catch (SAXException e) {
			Log.e(CLASSTAG,"PARSE ERROR:" + e.getMessage());
			e.printStackTrace();
			onFailure(e, responseBody);
		} catch (IOException e) {
			Log.e(CLASSTAG,"IO ERROR:" + e.getMessage());
			e.printStackTrace();
			onFailure(e, responseBody);
		}catch (Exception e) {
			Log.e(CLASSTAG,"UNKNOWN ERROR:" + e.getMessage());
			e.printStackTrace();
			onFailure(e, responseBody);
		}
	   
	}
	
	
	
	/**
	 * Reads one JSON value from the body, so the result may be an object, array, string, number,
	 * boolean or JSONObject.NULL.
	 */
	protected Object parseResponse(String responseBody) throws JSONException {
		return new JSONTokener(responseBody).nextValue();
	}

}
