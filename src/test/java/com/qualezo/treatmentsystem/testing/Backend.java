package com.qualezo.treatmentsystem.testing;

import org.junit.rules.ExternalResource;

import stubserver.BackendServer;

/**
 * Runs the backend stand-in in-process with fresh seed data for each test: use as a {@code @Rule}, so that it starts
 * inside Robolectric's sandbox and its TLS comes from the same security provider as the app's.
 */
public class Backend extends ExternalResource {

    private BackendServer server;

    @Override
    protected void before() throws Throwable {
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
