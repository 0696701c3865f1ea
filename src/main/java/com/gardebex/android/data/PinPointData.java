package com.gardebex.android.data;

import java.util.Date;

/**
 * Plain holder filled field by field by KMLHandler; any field may stay null if its element is
 * absent.
 */
public class PinPointData {
  
  public String title;
  public String type;
  public Date   date;
  public String dateString;
  public String location;
  public String description;
  public String link;
  public String geoRssPoint;
      
  @Override
  public String toString() {
    String result = "BuoyData - " + title;
    result += "\ndate - " + date;
    result += "\ndateString - " + dateString;
    result += "\nlink - " + link;
    result += "\ngeoRssPoint - " + geoRssPoint;
    result += "\ndescription - " + description;
    result += "\nlocation - " + location;
    return result;
  }
  
}
