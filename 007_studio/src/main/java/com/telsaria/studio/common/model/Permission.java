/*
 * Mutable pair of a permission kind and the target it applies to, with constants naming the
 * "permission" tag and its "type" and "target" attributes. Like Param, it keeps Object identity
 * for equals.
 */
package com.telsaria.studio.common.model;

public class Permission {
    public static final String PERMISSION_TAG = "permission";
    public static final String TYPE_ATTR = "type";
    public static final String TARGET_ATTR = "target";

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
