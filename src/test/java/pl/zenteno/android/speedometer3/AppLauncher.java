/*
 * Boots the app under Robolectric the way a phone's launcher would and prints the screen it ends
 * on as text. launch() gives the sample ad XML to StubAdServer and publishes the server's URL as a
 * system property before any activity exists. start() then builds the activity named by the
 * package's launch intent. If that activity started another one, start() builds that one too, and
 * print() walks the final window's view tree.
 */
package pl.zenteno.android.speedometer3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import pl.lanvotro.android.mad.stub.StubAdServer;

/**
 * Not a test: the README's start command. Starts the stand-in ad server with stubs/sample-ad.xml,
 * points mad.server.url at it, has Robolectric start the app's launcher activity as a phone's
 * launcher would, follows it to the screen it opens and prints what that screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher
{
    @Test
    public void launch() throws Exception
    {
        StubAdServer server = new StubAdServer(new String(Files.readAllBytes(Paths.get("stubs/sample-ad.xml")), StandardCharsets.UTF_8), 0);
        System.setProperty("mad.server.url", server.getUrl());
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = start(launch);
        // Only one hop is followed: if the second screen starts a third, the third is never built.
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (next != null)
            screen = start(next);

        System.out.println("Screen: " + screen.getClass().getName());
        print(screen.getWindow().getDecorView());
        server.stop();
    }

    private static Activity start(Intent intent) throws ClassNotFoundException
    {
        // Loads the activity class named by the intent's component, so Robolectric can build it
        // with that same intent.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void print(View view)
    {
        // Returning here also skips every child, so a hidden container hides its whole subtree
        // from the output.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView)
            System.out.println((view instanceof Button ? "  [button] " : "  ") + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
