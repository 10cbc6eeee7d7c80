/*
 * Closed date range whose null limits are unbounded, tested with contains and printed as "from
 * <date> to <date>" in dd/MM/yyyy'T'HH:mm:ss form.
 */
package so.util.logging.validator.value;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date interval.
 *
 */
public class DateInterval
{
    // Constants
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy'T'HH:mm:ss");

    // Instance variables
    private final Date leftLimit;
    private final Date rightLimit;

    // Constructors
    public DateInterval(Date leftLimit, Date rightLimit)
    {
        this.leftLimit = leftLimit;
        this.rightLimit = rightLimit;
    }

    // Instance methods
    boolean contains(Date date)
    {
        // Starting at -1 lets a missing left limit skip straight to the right-limit check. With
        // limits 1 Jan and 31 Jan, 1 Jan compares 0 and returns true at once. 15 Jan passes on to
        // the right check (31 Jan >= 15 Jan, true), and 1 Feb fails it.
        int compareResult = -1;

        if (this.leftLimit != null) {
            compareResult = this.leftLimit.compareTo(date);
            if (compareResult > 0) {
                return false;
            }
        }

        if (compareResult == 0) {
            return true;
        }

        return (this.rightLimit == null || this.rightLimit.compareTo(date) >= 0);
    }

    public Date getLeftLimit()
    {
        return leftLimit;
    }

    public Date getRightLimit()
    {
        return rightLimit;
    }

    @Override
    public String toString()
    {
        StringBuilder buffer = new StringBuilder();

        if (appendLimit(buffer, this.leftLimit, "from")) {
            buffer.append(' ');
        }

        appendLimit(buffer, this.rightLimit, "to");

        return buffer.toString();
    }

    private boolean appendLimit(StringBuilder buffer, Date limit, String limitID)
    {
        if (limit != null) {
            buffer.append(limitID);
            buffer.append(' ');

            // SimpleDateFormat is not thread-safe, so the shared instance is locked while
            // formatting.
            synchronized (DATE_FORMAT) {
                buffer.append(DATE_FORMAT.format(limit));
            }

            return true;
        }

        return false;
    }
}
