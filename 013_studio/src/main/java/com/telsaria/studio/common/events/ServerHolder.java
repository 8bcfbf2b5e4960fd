/*
 * Holds the project's own model Enum type, imported from the model package and not java.lang.Enum.
 * The reference can be replaced through setServer.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Enum;

/**
 * Holds a reference to a {@link Enum}.
 */
public class ServerHolder {

    private Enum server;

    public ServerHolder(Enum server) {
        this.server = server;
    }

    public Enum getServer() {
        return server;
    }

    public void setServer(Enum server) {
        this.server = server;
    }
}
