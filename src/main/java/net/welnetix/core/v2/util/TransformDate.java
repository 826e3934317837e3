/*
 * Turns an epoch-milliseconds time into a short label for how long ago it was, measured against
 * the current clock. Differences under 60 minutes are shown in minutes, under 24 hours in hours,
 * and under 30 days in days. Anything older gets a fixed Spanish phrase.
 */
package net.welnetix.core.v2.util;

import android.annotation.SuppressLint;

import java.util.Calendar;
import java.util.Date;

@SuppressLint("SimpleDateFormat") 
public class TransformDate {	
	
	/**
	 * Takes epoch milliseconds; a future time gives a negative
	 * difference, which falls into the minutes branch.
	 */
	public static String getDateDifference(long dateMillis) {
		
		Calendar dateAct = Calendar.getInstance();
		Calendar dateOld = Calendar.getInstance();		
		
	    dateAct.setTime(new Date());
	    Date date = new Date(dateMillis);
	    dateOld.setTime(date);
	
	    // calcular la diferencia en milisegundos
	
	    long milliseconds1 = dateAct.getTimeInMillis();
	    
	    long milliseconds2 = dateOld.getTimeInMillis();
	    
	    long diff = milliseconds1 - milliseconds2;

	    // Integer division truncates each unit on its own. For example, 5,400,000 ms gives 90
	    // minutes and 1 hour, so the result is "1 h".
	    long diffMinutes = diff / (60 * 1000);

	    long diffHours = diff / (60 * 60 * 1000);

	    // 24*60*60*1000 = 86,400,000 fits in an int. A diff of 2,592,000,000 ms (30 days) gives 30
	    // and falls to the final branch.
	    long diffDays = diff / (24 * 60 * 60 * 1000);
	    
	    if (diffMinutes < 60){
	    	if (diffMinutes == 1)
	    		return diffMinutes + " m";
	    	else 
	    		return diffMinutes + " m";
	    }else if (diffHours < 24){
	    	if (diffHours == 1)
	    		return diffHours + " h";
	    	else
	    		return diffHours + " h";
	    }else if (diffDays < 30){
			if (diffDays == 1)
				return diffDays + " d";
			else
				return diffDays + " d";
		}else
	    	return "hace más de un mes..";    	
	}
}
