/*
 * Test rule that resets three static preference holders by reflection and starts the backend
 * server before each test, then stops it afterwards. server() returns that server and is only set
 * between before() and after().
 */
package com.qualezo.treatmentsystem.testing;

import com.hyphenate.easeui.utils.SpUtils;
import com.qualezo.treatmentsystem.util.ImPrefs;
import com.qualezo.treatmentsystem.util.UserInfoPrefs;

import org.junit.rules.ExternalResource;
import org.robolectric.util.ReflectionHelpers;

import stubserver.BackendServer;

/**
 * Runs the backend stand-in in-process with fresh seed data for each test, on a fresh device: the app's preference
 * singletons, which outlive a test in the sandbox, let go of the last test's stored values. Use it as a {@code @Rule},
 * so that it starts inside Robolectric's sandbox and its TLS comes from the same security provider as the app's.
 */
public class Backend extends ExternalResource {

    private BackendServer server;

    @Override
    protected void before() throws Throwable {
        // Nulling each static holder makes it be built again on its next use, against this test's
        // application.
        ReflectionHelpers.setStaticField(UserInfoPrefs.class, "instance", null);
        ReflectionHelpers.setStaticField(ImPrefs.class, "preferences", null);
        ReflectionHelpers.setStaticField(SpUtils.class, "mSp", null);
        server = BackendServer.start();
    }

    @Override
    protected void after() {
        server.stop();
    }

    public BackendServer server() {
        return server;
    }
}
