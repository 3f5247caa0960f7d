/*
 * Starts the app the way the launcher does, with no earlier login, and checks that the splash
 * screen leads to the login screen. An image of each screen is saved along the way.
 */
package com.qualezo.treatmentsystem;

import android.app.Activity;
import android.content.Intent;

import com.qualezo.treatmentsystem.activity.LoginActivity;
import com.qualezo.treatmentsystem.activity.SplashActivity;
import com.qualezo.treatmentsystem.testing.Backend;
import com.qualezo.treatmentsystem.testing.Screens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

/** The start: the launcher activity, then the screens it opens, each saved as target/screens/N-NAME.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    /**
     * Backend rule whose server answers the app's requests during each test.
     */
    @Rule
    public Backend backend = new Backend();

    @Test
    public void withoutAnEarlierLoginTheSplashLeadsToTheLoginScreen() throws Exception {
        // The package manager's launch intent is the one a home-screen tap sends, so the test goes
        // through the manifest's launcher entry.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = Screens.start(SplashActivity.class, launch);
        Screens.save(splash, "1-splash");
        Activity next = Screens.next(splash);
        // The second image is named after whichever screen actually opened, so a wrong screen is
        // still saved before the assert fails.
        Screens.save(next, "2-" + next.getClass().getSimpleName());
        assertEquals(LoginActivity.class, next.getClass());
    }
}
