package com.jaldevio.commons.util;

import java.util.Calendar;
import java.util.Date;

public class TimeUtils {
	
	public static Date now() {return Calendar.getInstance().getTime();}
	
	public static Date epoch() {
		Calendar epoch = Calendar.getInstance();
		epoch.setTimeInMillis(0);
		return epoch.getTime();
	}

	public static Date startOfDay(Date time) {
		Calendar c = Calendar.getInstance();
		c.setTime(time);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
	}

	public static long daysBetween(Date start, Date end) {
        // Both dates are cut to local midnight first, so this counts calendar days and ignores
        // argument order.
        // Rounded, so a day made shorter or longer by a daylight saving change still counts as one.
        return Math.round(Math.abs(startOfDay(end).getTime() - startOfDay(start).getTime()) / (1000.0 * 60 * 60 * 24));
	}
	
    public static String formatDuration(long millis) {
		// A day or more gives an empty string. Hours appear only when nonzero; fields are
		// space-padded to width 2, e.g. 3725000 ms gives " 1: 2: 5".
		if(millis/(24*3600*1000)>0) return "";
		String dur = new String();
		long mod = millis/(3600*1000);
		if(mod>0) dur += String.format("%2d", mod)+":";
		mod = millis%(3600*1000);
		dur += String.format("%2d", mod/(60*1000))+":";
		mod = mod%(60*1000);
		dur += String.format("%2d", mod/1000);
    	return dur;
    }
}
