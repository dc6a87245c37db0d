/*
 * Opens the home screen under Robolectric and checks that the update button is shown. It then
 * checks that tapping the account button starts the account screen, matched by class name.
 */
package uk.co.fenvalia.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void homeScreenOpensTheAccountScreen() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(Host.find(home, "Check for updates"));
        Host.find(home, "Your account").performClick();
        assertEquals(AccountActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
