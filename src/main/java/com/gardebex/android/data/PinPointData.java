/*
 * Holds one parsed map pin. Its public fields are filled by KMLHandler's text callbacks and any of
 * them may stay null. toString lists every field except type, one per line.
 */
package com.gardebex.android.data;

import java.util.Date;

public class PinPointData {
  
  public String title;
  public String type;
  public Date   date;
  public String dateString;
  public String location;
  public String description;
  public String link;
  public String coordinates;
      
  @Override
  public String toString() {
    String result = "PinPointData - " + title;
    result += "\ndate - " + date;
    result += "\ndateString - " + dateString;
    result += "\nlink - " + link;
    result += "\ncoordinates - " + coordinates;
    result += "\ndescription - " + description;
    result += "\nlocation - " + location;
    return result;
  }
  
}
