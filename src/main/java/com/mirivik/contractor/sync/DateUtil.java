/*
 * Small time helpers: seconds elapsed since a stored millisecond mark, the date part of a
 * "dateTtime" string, and a local timestamp for image file names.
 */
package com.mirivik.contractor.sync;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	public final static long getElapsedSeconds() {
		// Reads the millisecond value stored under "interval_days" and returns the seconds elapsed
		// since then. With the default of 0 this is seconds since the epoch.
		long value = (Long) PrefsUtils.getPref("interval_days", 0L);
		// Integer division drops partial seconds, so 2500 ms elapsed gives 2; a mark set later
		// than the clock gives a negative result.
		return (System.currentTimeMillis() - value) / 1000;
	}
	
	  public static String stripTime(String dateTime){
		  
		  // The literal text "null", a null string and an empty string all give "".
		  if("null".equals(dateTime) || TextUtils.isEmpty(dateTime)){
			  return "";
		  }
		  
		  // Keeps only the part before the first "T", which is the date part of a "dateTtime"
		  // value.
		  if(dateTime.indexOf("T")!=-1){
			  return dateTime.substring(0, dateTime.indexOf("T"));
		  }else{
			  return dateTime;
		  }
	  }
	  
	  public static String currentTimestamp(){
			// A new SimpleDateFormat is built on each call, so no formatter is shared between
			// threads.
			final Date date = new Date(System.currentTimeMillis());
	        // Uses the default time zone. This format matches the middle part that isImageFileName
	        // accepts, as in IMG_yyyyMMdd_HHmmss.JPG.
	        final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
	        return format.format(date);
		}
	

}
