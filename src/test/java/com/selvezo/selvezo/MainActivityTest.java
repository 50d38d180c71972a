/*
 * Starts MainActivity with Robolectric only, with no signed-in user and no server helper. It
 * checks that the tab host has five tabs, that the start launches MainActivity_service, and that
 * the pending list, finding no stored user, starts Login.
 */
package com.selvezo.selvezo;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.FragmentTabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsTabsStartsTheServiceAndAsksToLogIn() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentTabHost tabs = main.findViewById(android.R.id.tabhost);
        assertEquals(5, tabs.getTabWidget().getTabCount());
        // Started services and started activities sit in separate Robolectric queues, so reading
        // the service first does not consume the Login intent checked below.
        Intent service = Shadows.shadowOf(main).getNextStartedService();
        assertEquals(MainActivity_service.class.getName(), service.getComponent().getClassName());
        // On a fresh install the pending list finds no stored user and opens the login screen.
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
    }
}
