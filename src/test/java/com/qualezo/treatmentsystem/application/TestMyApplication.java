/*
 * Runs every Robolectric test with the app's real start-up code, while test teardown leaves the
 * JVM running for the tests that follow.
 */
package com.qualezo.treatmentsystem.application;

/**
 * Robolectric takes a "Test"-prefixed class beside the manifest's application in its place. It is the real
 * MyApplication, except that onTerminate (which Robolectric calls after every test) does not end the JVM.
 */
public class TestMyApplication extends MyApplication {

    @Override
    public void onTerminate() {
    }
}
