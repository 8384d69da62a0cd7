// Stand-in for the SmartPush push-service client (not served by any registry here): no push
// server is contacted; the registration is kept in the app's preferences file "smartpush".
package pl.zenteno.android.smartpush;

import android.content.Context;

public class SmartPush
{
    public SmartPush(Context context, String sign)
    {
        context.getSharedPreferences("smartpush", Context.MODE_PRIVATE).edit()
                .putString("sign", sign)
                .putString("package", context.getPackageName())
                .apply();
    }
}
