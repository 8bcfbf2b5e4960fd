/*
 * Mutable pair of a PermissionType and a target string, kept in an ActionMenuItem's permissions
 * list. The class has only the default constructor, so both fields stay null until their setters
 * run.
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
