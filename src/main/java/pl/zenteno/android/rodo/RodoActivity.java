package pl.zenteno.android.rodo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * The consent screen. Accept keeps the consent and returns RESULT_OK; decline or back return
 * RESULT_CANCELED, the result an activity has until it sets another.
 */
public class RodoActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rodo_activity);

        findViewById(R.id.rodoAcceptButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                getSharedPreferences(RodoAppConnector.PREFS, MODE_PRIVATE).edit()
                        .putBoolean(RodoAppConnector.KEY_ACCEPTED, true).apply();
                setResult(RESULT_OK);
                finish();
            }
        });

        findViewById(R.id.rodoDeclineButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
