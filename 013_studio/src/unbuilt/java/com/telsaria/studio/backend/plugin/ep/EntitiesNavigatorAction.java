/*
 * Contract for an action on entity class metadata: an enablement check, a caption and execution.
 */
package com.telsaria.studio.backend.plugin.ep;

import com.telsaria.studio.common.model.ClassMetadata;

public interface EntitiesNavigatorAction {
    boolean isEnabled(ClassMetadata element);
    String getCaption();
    void actionPerformed(ClassMetadata element);
}
