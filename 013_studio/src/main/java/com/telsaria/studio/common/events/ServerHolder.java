package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.ClassDescriptor;

/**
 * Holds a reference to a {@link ClassDescriptor}.
 */
public class ServerHolder {

    /**
     * Replaceable through setServer; nothing checks for null, so getServer may return null.
     */
    private ClassDescriptor server;

    public ServerHolder(ClassDescriptor server) {
        this.server = server;
    }

    public ClassDescriptor getServer() {
        return server;
    }

    public void setServer(ClassDescriptor server) {
        this.server = server;
    }
}
