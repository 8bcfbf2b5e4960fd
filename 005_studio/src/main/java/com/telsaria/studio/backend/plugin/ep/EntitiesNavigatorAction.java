/*
 * Action offered for a selected entity, with a caption and an enabled check.
 */
package com.telsaria.studio.backend.plugin.ep;

import com.telsaria.studio.common.model.Entity;

public interface EntitiesNavigatorAction {

    boolean isEnabled(Entity selectedEntity);

    String getCaption();

    void actionPerformed(Entity selectedEntity);
}
