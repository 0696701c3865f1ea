/*
 * Builds a list of PinPointData from Placemark elements while a SAX parser walks a document.
 * startElement clears the text buffer and, inside a Placemark, raises the flag for the child being
 * read. characters copies the accumulated text into the matching field of the current pin.
 * endElement lowers that flag and, at a Placemark end, appends the pin. The flags, buffer and
 * current pin are state shared by these callbacks, so one instance serves one parse, and
 * getPinDataList is read after it.
 */
package com.gardebex.android.data;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class KMLHandler extends DefaultHandler {

  private static final String   CLASSTAG 			= KMLHandler.class.getSimpleName();
  
  /**
   * Matched case-sensitively against localName, which SAX fills only when the parser is
   * namespace-aware. LINK reads styleUrl and DESC reads placemarkDescription.
   */
  private static final String   ITEM       		= "Placemark";
  private static final String   TITLE      		= "name";
  private static final String   TYPE           	= "type";
  private static final String   PUBDATE    		= "pubDate";
  private static final String   DESC       		= "placemarkDescription";
  private static final String   LINK       		= "styleUrl";
  private static final String   POINT      		= "Point";

	/**
	 * Both formats read English month and day names, whatever the device's locale.
	 */
	private static final SimpleDateFormat DATE_FORMAT_A = new SimpleDateFormat("MMMM dd',' yyyy hh:mm a z", Locale.ENGLISH);
	/**
	 * A expects a full month name, day, comma, year, 12-hour time with an AM/PM marker and a zone.
	 * B expects a short weekday, comma, day, short month, year, time with seconds and a zone.
	 */
	private static final SimpleDateFormat DATE_FORMAT_B = new SimpleDateFormat("EEE',' dd MMM yyyy hh:mm:ss z", Locale.ENGLISH);

  /**
   * Pins are added in document order, and getPinDataList returns this same list, not a copy.
   */
  private final ArrayList<PinPointData>  pins					= new ArrayList<PinPointData>();
  /**
   * Replaced at each Placemark start, so every list entry is a distinct object.
   */
  private PinPointData        					pin;
  /** The text of the current element so far. */
  private final StringBuilder         text            = new StringBuilder();

  /**
   * Each flag is true between its element's start and end tags inside a Placemark, and inItem
   * gates which tags raise or clear the others.
   */
  private boolean                       inItem         	= false;
  private boolean                       inTitle        	= false;
  private boolean                       inType           = false;
  private boolean                       inPubDate      	= false;
  private boolean                       inDesc         	= false;
  private boolean                       inLink         	= false;
  private boolean                       inPoint        	= false;
  
  public KMLHandler() {
  	Log.d("Gardebex", CLASSTAG + " KMLHandler instantiated");
  }
  
  /**
   * SAX may split one text node across several calls; each call sets the field to the element's
   * text so far, so the last call leaves the whole text.
   */
  @Override
  public void characters(char[] ch, int start, int length) { 
    String chString = "";

    // SAX never passes null here, but if it did the active field would receive the empty string.
    if (ch != null) {
      chString = text.append(ch, start, length).toString();
    }

    if (inTitle) {
      pin.title = chString;
    }
    
    if(inType) {
    	pin.type = chString;
    }

    if (inPubDate) { 
    	// z accepts GMT, so a zone written as UT is rewritten before parsing. dateString keeps the
    	// rewritten text.
    	if (chString.contains("UT")) {
    		chString = chString.replace("UT", "GMT");
    	}
      pin.dateString = chString;
      
      // Tries A, then B, and leaves date null if both fail. Because characters may run several
      // times per element, each call re-parses the text so far, and only the last result stays.
      Date pubDate = null;
      try {
      	pubDate = DATE_FORMAT_A.parse(chString);
      }
      catch (ParseException ex) {
      }
      if (pubDate == null) {
        try {
        	pubDate = DATE_FORMAT_B.parse(chString);
        }
        catch (ParseException ex) {
        }
      }
      pin.date = pubDate;
    }

    if (inDesc) {
      // description and location always receive the same text.
      pin.description = chString; 
      pin.location = chString;
    }
    
    if (inLink) {
    	pin.link = chString;
    }

    if (inPoint) {
      // Only the outer whitespace is trimmed, then every comma becomes a space, so "1.5,2.5,0"
      // becomes "1.5 2.5 0".
      pin.coordinates = chString.trim().replaceAll(",", " ");
    }
    
  }

  @Override
  public void endDocument() throws SAXException {
  }

  @Override
  public void endElement(String namespaceURI, String localName, String qName) 
  throws SAXException {

    // Checked before the inItem block, so for the Placemark end tag itself inItem is already false
    // and no child flag is touched.
    if (localName.equals(ITEM)) {
      inItem = false;
      pins.add(pin);
    }

    if (inItem) {
      if (localName.equals(TITLE)) {
        inTitle = false;
      } else if (localName.equals(TYPE)) {
        inType = false;
      } else if (localName.equals(PUBDATE)) {
        inPubDate = false;
      } else if (localName.equals(DESC)) {
        inDesc = false;
      } else if (localName.equals(LINK)) {
        inLink = false;
      } else if (localName.equals(POINT)) {
        inPoint = false;
      }     
    }

  }

  public ArrayList<PinPointData> getPinDataList() {
    return pins;
  }

  @Override
  public void startDocument() throws SAXException {
  }

  @Override
  public void startElement(String namespaceURI, String localName, 
                           String qName, Attributes atts) throws SAXException {

    // Clearing the buffer at every start tag keeps a field from picking up the text of earlier
    // elements.
    text.setLength(0);
    if (localName.equals(ITEM)) {
      inItem = true;
      pin = new PinPointData();
    }

    if (inItem) {
      if (localName.equals(TITLE)) {
        inTitle = true;
      } else if (localName.equals(TYPE)) {
        inType = true;
      } else if (localName.equals(PUBDATE)) {
        inPubDate = true;
      } else if (localName.equals(DESC)) {
        inDesc = true;
      } else if (localName.equals(LINK)) {
        inLink = true;
      } else if (localName.equals(POINT)) {
        inPoint = true;
      }     
    }

  }

}
