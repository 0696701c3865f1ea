/*
 * Shows one image, loaded asynchronously from a URL, together with a caption, both taken from the
 * starting intent's extras. It also offers a share menu item. Choosing it reduces the image URL to
 * its last path segment, encodes that segment, and opens a browser on a redirect URL that carries
 * the encoded value.
 */
package com.gardebex.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.urbanairship.util.Base64;

import greendroid.widget.AsyncImageView;

import java.util.StringTokenizer;

public class WebImage extends Activity {

  /**
   * Both constants are used as names of intent extras, not as intent actions.
   */
  public static final String INTENT_ACTION_MEDIA_URL = "INTENT_ACTION_WEBIMAGE_MEDIA_URL";
  public static final String INTENT_ACTION_MEDIA_TEXT = "INTENT_ACTION_WEBIMAGE_MEDIA_TEXT";

  /**
   * Kept from onCreate for onMenuItemSelected. If the intent had no URL extra it is null, and the
   * StringTokenizer constructor then throws NullPointerException.
   */
  private String imageURL;	

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();

		imageURL = intent.getStringExtra(INTENT_ACTION_MEDIA_URL);
		Log.d("Gardebex", "WebImage"+imageURL);

    setContentView(R.layout.image_text_view);
    AsyncImageView imageView = (AsyncImageView) findViewById(R.id.image_view);
    imageView.setUrl( imageURL );

		String text = intent.getStringExtra(INTENT_ACTION_MEDIA_TEXT);
		TextView tv = (TextView) findViewById(R.id.image_text);
		tv.setText(text);
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu){
		// Item id 1 is the id that onMenuItemSelected matches to open the redirect.
		menu.add(Menu.NONE, 1, Menu.NONE, getBaseContext().getString(R.string.image_social)).setIcon(R.drawable.share_white);
    return true;
  }

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// keep only the last path segment of the image url
		String imageString = "";
		// "/" is the only delimiter and the loop keeps the last token, so img/2/photo.jpg gives
		// photo.jpg. A trailing "/" still yields the last non-empty segment, and an empty URL
		// leaves the empty string.
		StringTokenizer tokenizer = new StringTokenizer(imageURL, "/");
		while (tokenizer.hasMoreTokens()) {
			imageString = tokenizer.nextToken();
		}
		Log.d("Gardebex", "Clean image"+imageString);
  	// The segment goes through Util.rot13, its bytes in the platform default charset are
  	// Base64-encoded, and that text goes through Util.rot13 again.
  	String imageEncoded = Util.rot13(Base64.encodeBytes(Util.rot13(imageString).getBytes()));
		Log.d("Gardebex", "Encoded image"+imageEncoded);
    switch(item.getItemId()) {   
      case 1: {
      	startActivity(new Intent(Intent.ACTION_VIEW,
      		Uri.parse("http://www.socialapp-nl.example/redirect?id="+imageEncoded)));
            break;
      }
        case 2: {
          Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
          emailIntent.setType("text/html");
          emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Even een Zomer moment!");
          emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml("<img src='http://www.socialapp.example/redirect/image/big/?id="+imageEncoded+"' />"));
          
          startActivity(Intent.createChooser(emailIntent, "Email:"));
            break;
        }

    }
    return true;
  }

}
