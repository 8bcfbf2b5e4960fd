/*
 * Contract for an action offered on an entity, with an enabled check, a caption and its execution.
 */
package com.telsaria.studio.backend.plugin.ep;

import com.telsaria.studio.common.model.Entity;

public interface EntitiesNavigatorAction {

    boolean isEnabled(Entity entity);

    String getCaption();

    void actionPerformed(Entity entity);
}
