/*
 * Mutable type and target pair kept in ScreenMenuItem's permission list. It has no equals
 * override, so lists match only when they hold the same objects.
 */
package com.telsaria.studio.common.model;

public class Permission {
    public static final String PERMISSION = "permission";
    public static final String TYPE = "type";
    public static final String TARGET = "target";

    private PermissionType type;
    private String target;

    public PermissionType getType() {
        return type;
    }

    public void setType(PermissionType type) {
        this.type = type;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }
}
