/*
 * Message bus topic and listener contract with two no-argument callbacks, one for import and one
 * for close, published on TOPIC.
 */
package com.telsaria.studio.backend.events;

import com.intellij.util.messages.Topic;

public interface CubaProjectListener {

    Topic<CubaProjectListener> TOPIC =
            Topic.create("CUBA project imported event", CubaProjectListener.class);

    void cubaProjectImported();
    void cubaProjectClosed();
}
