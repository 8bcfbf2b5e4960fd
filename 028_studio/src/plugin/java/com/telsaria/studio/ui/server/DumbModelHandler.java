/*
 * Jetty handler placed first in the handler chain that holds each request until the project index
 * leaves dumb mode.
 */
package com.telsaria.studio.ui.server;

import com.intellij.openapi.project.DumbService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

class DumbModelHandler extends AbstractHandler {

    private final DumbService dumbService;
    final ServerManager manager;

    DumbModelHandler(ServerManager manager) {
        this.manager = manager;
        dumbService = DumbService.getInstance(manager.project);
    }

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) {
        // This blocks the Jetty worker thread, and the request is not marked handled, so the
        // HandlerList passes it on to the web app next.
        dumbService.waitForSmartMode();
    }
}
