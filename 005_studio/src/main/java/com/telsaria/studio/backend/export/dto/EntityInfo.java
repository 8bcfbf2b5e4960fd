package com.telsaria.studio.backend.export.dto;

import com.telsaria.studio.common.model.Entity;

/**
 * An entity given to a front-end template as a reference into the exported model: its name and
 * class, not its attributes. Serialized reflectively, so each field name becomes a JSON key.
 */
public class EntityInfo {
    public String name;
    public String className;
    public String packageName;
    public String fqn;

    public EntityInfo(Entity entity) {
        this.name = entity.getName();
        this.className = entity.getClassName();
        this.packageName = entity.getPackageName();
        this.fqn = entity.getFqn();
    }
}
