/*
 * Keeps one static queue built on the application context. getInstance is synchronized, so
 * concurrent first calls build a single queue, and add tags each request before queuing it.
 */
package unnamed;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley RequestQueue for the application; a new application context gets a new queue.
 */
public class VolleyQueue
{
    private static VolleyQueue instance;
    private final Context appContext;
    private final RequestQueue queue;

    private VolleyQueue(Context appContext)
    {
        this.appContext = appContext;
        queue = Volley.newRequestQueue(appContext);
    }

    public static synchronized VolleyQueue getInstance(Context context)
    {
        Context appContext = context.getApplicationContext();
        // Compares by identity: a different application context object, such as a new test
        // application, replaces the queue.
        if (instance == null || instance.appContext != appContext)
            instance = new VolleyQueue(appContext);
        return instance;
    }

    public <T> void add(Request<T> request, String tag)
    {
        request.setTag(tag);
        queue.add(request);
    }
}
