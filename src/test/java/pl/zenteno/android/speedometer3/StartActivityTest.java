/*
 * Checks the consent step in front of MainActivity. StartActivity opens RodoActivity; the test
 * presses a consent button there and hands the result back to StartActivity by hand. Accepting
 * starts MainActivity and is remembered, so a second StartActivity goes straight to MainActivity.
 * Declining finishes without starting it, and the consent screen opens again on the next start.
 */
package pl.zenteno.android.speedometer3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.zenteno.android.rodo.R;
import pl.zenteno.android.rodo.RodoActivity;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest
{
    /** Starts StartActivity, checks the consent screen opens, and answers it with the given button. */
    private StartActivity answerConsent(int buttonId)
    {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent consent = shadowOf(start).getNextStartedActivity();
        assertEquals(RodoActivity.class.getName(), consent.getComponent().getClassName());

        RodoActivity rodo = Robolectric.buildActivity(RodoActivity.class, consent).setup().get();
        rodo.findViewById(buttonId).performClick();
        assertTrue(rodo.isFinishing());
        // The two activities are built separately, so the rodo result code and intent are
        // delivered to StartActivity manually.
        shadowOf(start).receiveResult(consent, shadowOf(rodo).getResultCode(), shadowOf(rodo).getResultIntent());
        return start;
    }

    private void assertMainStarted(StartActivity start)
    {
        assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        // Exactly one activity may be started; a second queued start would fail here.
        assertNull(shadowOf(start).getNextStartedActivity());
        assertTrue(start.isFinishing());
    }

    @Test
    public void acceptOpensMainAndIsRememberedOnNextStart()
    {
        assertMainStarted(answerConsent(R.id.rodoAcceptButton));

        assertMainStarted(Robolectric.buildActivity(StartActivity.class).setup().get());
    }

    @Test
    public void declineClosesWithoutMainAndAsksAgain()
    {
        StartActivity start = answerConsent(R.id.rodoDeclineButton);
        assertTrue(start.isFinishing());
        assertNull(shadowOf(start).getNextStartedActivity());

        // The consent screen opening again on a second start shows the decline was not stored.
        answerConsent(R.id.rodoDeclineButton);
    }
}
