/*
 * Calls the app's REST service through one static AsyncHttpClient that every instance shares. Each
 * constructor call reads the stored email, password and user id from Prefs and sets them as
 * basic-auth credentials for any host on the shared client. It also installs an interceptor that
 * sends those credentials preemptively. The GET and POST methods add the user id, a millisecond
 * timestamp and the version, locale and device model to the parameters, build the URL from an
 * object type and method, and pass the asynchronous response to the caller's handler.
 */
package com.gardebex.android.network;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.gardebex.android.Constants;
import com.gardebex.android.Prefs;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

public class HTTPRequestHelper {

  private static final String    CLASSTAG       	= HTTPRequestHelper.class
                                                      .getSimpleName();
  /**
   * Because the client is static, the credentials set by the most recently constructed helper
   * apply to every request sent after that.
   */
  private static AsyncHttpClient client       		= new AsyncHttpClient(); // generic
                                                                          // asynch
                                                                          // httpclient
  private final Context          applicationContext;
  private String user;
  private String pass;
  private String userId;

	// add preemptive basic http authentication
	static HttpRequestInterceptor preemptiveAuth = new HttpRequestInterceptor() {
	    @Override
	    public void process(final HttpRequest request, final HttpContext context)
	            throws HttpException, IOException {

        AuthState authState = (AuthState) context.getAttribute(
                ClientContext.TARGET_AUTH_STATE);
        CredentialsProvider credsProvider = (CredentialsProvider) context.getAttribute(
                ClientContext.CREDS_PROVIDER);
        HttpHost targetHost = (HttpHost) context.getAttribute(
                ExecutionContext.HTTP_TARGET_HOST);
	
	        // If not auth scheme has been initialized yet
	        if (authState.getAuthScheme() == null) {
	            // The credentials are registered under AuthScope.ANY, so this lookup matches any
	            // host and port.
	            AuthScope authScope = new AuthScope(
	                    targetHost.getHostName(), targetHost.getPort());
	            // Obtain credentials matching the target host
	            Credentials creds = credsProvider.getCredentials(authScope);
	            // If found, generate BasicScheme preemptively
	            if (creds != null) {
	                authState.setAuthScheme(new BasicScheme());
	                authState.setCredentials(creds);
	            }
	        }
	    }	
	};
	
  public HTTPRequestHelper(Context applicationContext_) {
    this.applicationContext = applicationContext_;
    Prefs prefs = new Prefs(this.applicationContext);
    this.user = prefs.getEmail();
    this.pass = prefs.getValue("password"); 
    this.userId = prefs.getUserId(); 
    ((DefaultHttpClient)client.getHttpClient()).getCredentialsProvider().setCredentials(
    		AuthScope.ANY,
            new UsernamePasswordCredentials(this.user, this.pass));
    // the shared client gets the one interceptor once
    if (((DefaultHttpClient)client.getHttpClient()).getRequestInterceptor(0) != preemptiveAuth) {
      ((DefaultHttpClient)client.getHttpClient()).addRequestInterceptor(preemptiveAuth, 0);
    }
    // Set again on every construction, with the same value each time.
    client.setUserAgent("Gardebex App 1a6");
  }

  public void performRESTGet(String objecttype,String method, AsyncHttpResponseHandler responseHandler) {
  	RequestParams params = new RequestParams();
    performRESTGet(objecttype, method, params, responseHandler);
  }
       
  public void performRESTGet(String objecttype,String method, RequestParams params, AsyncHttpResponseHandler responseHandler) {
  	// GET sends the user id under the name id, while POST sends it as userId.
  	params.put("id", this.userId );
    // d is the current time in milliseconds, so two otherwise identical calls still differ in
    // their parameters.
    params.put("d", String.valueOf(System.currentTimeMillis()));
    // These entries go in after the caller's own, so any caller value under id, userId, d,
    // version, locale or client is replaced.
    addExtraParams(params);
  	client.get( getServiceURL(objecttype,method), params, responseHandler);
    Log.d(CLASSTAG, "RESTGet:" + getServiceURL(objecttype,method));
  }
  
  public void performRESTPost(String objecttype, String method, RequestParams params, AsyncHttpResponseHandler responseHandler) {
    params.put("userId", this.userId);
    params.put("d", String.valueOf(System.currentTimeMillis()));
    addExtraParams(params);
    client.post( getServiceURL(objecttype,method), params, responseHandler);
    Log.d(CLASSTAG, "RESTPost:" + getServiceURL(objecttype,method));
  }
  
  private void addExtraParams(RequestParams params) {
    // add general request parameters
  	params.put("version", "1a6");
  	// Locale.toString gives text such as "nl_NL" or "en_US".
  	params.put("locale", this.applicationContext.getResources().getConfiguration().locale.toString());
  	params.put("client", Build.MODEL);
  }
  
  private String getServiceURL(String objecttype,String method)  {
    // The URL has the form Constants.REST_SERVICE_STRING/{objecttype}/{method}/format/json; for
    // example ("friend","acceptfriend") gives .../index.php/friend/acceptfriend/format/json.
    return Constants.REST_SERVICE_STRING+"/"+objecttype+"/"+method+"/"+Constants.REST_SERVICE_TYPE; 
  }

}
