package unnamed;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The track's date as the history list shows it, e.g. "2024-05-17 14:03".
 */
public class DateFormats
{
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
}
