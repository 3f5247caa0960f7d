package com.qualezo.treatmentsystem.testing;

import org.junit.rules.ExternalResource;

import stubserver.BackendServer;

/** Runs the backend stand-in in-process with fresh seed data: use as a {@code @ClassRule}. */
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
