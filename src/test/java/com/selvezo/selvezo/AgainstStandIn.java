package com.selvezo.selvezo;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.OaServer;

/** A test class of the app against one OA server stand-in, started for the class; each test
 *  begins on a fresh install and ends when the app's work has settled. */
@RunWith(RobolectricTestRunner.class)
public abstract class AgainstStandIn {
    @BeforeClass
    public static void startServer() throws Exception {
        App.server = OaServer.start();
    }

    @AfterClass
    public static void stopServer() {
        App.server.stop();
    }

    @Before
    public void freshInstall() {
        App.reset();
    }

    @After
    public void settle() {
        App.settle();
    }
}
