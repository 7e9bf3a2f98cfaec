/*
 * Tests the first start in a Korean locale: the start screen opens the terms screen in mode 0, two
 * taps on the agree box accept the service terms and then the privacy terms, and the list opens
 * while the terms screen finishes. A later start skips the terms and goes straight to the list, so
 * the consent outlasts the activities.
 */
package org.cybemex.birthdaymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ko-rKR")
public class StartConsentTest {

    @Test
    public void afterBothConsentsRestartGoesStraightToTheList() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent terms = shadowOf(start).getNextStartedActivity();
        assertEquals(PrivacyDetail.class.getName(), terms.getComponent().getClassName());
        assertEquals(0, terms.getIntExtra("mode", -1));

        PrivacyDetail privacy = Robolectric.buildActivity(PrivacyDetail.class, terms).setup().get();
        privacy.agreeBox.performClick();   // service terms
        privacy.agreeBox.performClick();   // privacy terms
        assertEquals(BirthdayListActivity.class.getName(),
                shadowOf(privacy).getNextStartedActivity().getComponent().getClassName());
        assertTrue(privacy.isFinishing());

        // A fresh StartActivity in the same test sees the kept consent and finishes after starting
        // the list.
        StartActivity restart = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(BirthdayListActivity.class.getName(),
                shadowOf(restart).getNextStartedActivity().getComponent().getClassName());
        assertTrue(restart.isFinishing());
    }
}
