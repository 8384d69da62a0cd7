/*
 * Runs the consent screen on launch, then opens MainActivity and closes itself once consent is
 * given, through either the listener callback or a RESULT_OK result. Any other result just
 * finishes the activity.
 */
package pl.zenteno.android.speedometer3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import pl.zenteno.android.rodo.RodoAppConnector;
import pl.zenteno.android.rodo.utils.RodoCompletedListener;

public class StartActivity extends Activity implements RodoCompletedListener
{
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Treats RESULT_OK from the consent activity the same as the onRodoAccepted callback.
        if(resultCode == Activity.RESULT_OK)
            onRodoAccepted();
        else
            finish();

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_layout);
        RodoAppConnector.startRodoActivity(
                StartActivity.this,
                true,
                true,
                true);
    }

    @Override
    public void onRodoAccepted()
    {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
