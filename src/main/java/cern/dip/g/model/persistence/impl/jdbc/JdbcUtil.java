package cern.dip.g.model.persistence.impl.jdbc;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Builds the time dimension keys shared by the value and violation tables.
 */
public class JdbcUtil {

	private static SimpleDateFormat s_timeDimDateFormat = new SimpleDateFormat("yyyyMMddHHmm");

	/**
	 * Dates to the nearest lower full 5min with digits 99 for seconds and ms.
	 */
	public static final synchronized String getTimeDimensionKey(Long date) {
		// Uses the default time zone; SimpleDateFormat is shared and static, so concurrent callers
		// take turns with it.
		Calendar roundedDate = new GregorianCalendar();
		roundedDate.setTime(new Date(date));
		// round down to 5 min
		int minutes = roundedDate.get(Calendar.MINUTE);
		// Example: 14:37 becomes 14:35, giving a key of the form yyyyMMddHH35 followed by 99.
		roundedDate.set(Calendar.MINUTE, minutes - (minutes % 5));
		return s_timeDimDateFormat.format(roundedDate.getTime()) + "99";
	}

}
