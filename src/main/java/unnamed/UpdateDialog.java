package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import pl.zenteno.android.speedometer3.R;

/**
 * Tells the app's version and offers to open the update page. The arguments whose use the caller
 * does not show are taken and left unused.
 */
public class UpdateDialog
{
    public static void show(final Activity activity, final String url, String version, int unusedInt,
                            boolean unusedFlag1, boolean unusedFlag2, String color, String title, String unusedText)
    {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(activity.getString(R.string.update_version, version))
                .setPositiveButton(R.string.update_open, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                })
                .setNegativeButton(R.string.update_close, null)
                .show();
    }
}
