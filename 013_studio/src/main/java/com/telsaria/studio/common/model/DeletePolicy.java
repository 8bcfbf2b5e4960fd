/*
 * Two delete policies; getDefault always returns RESTRICT.
 */
package com.telsaria.studio.common.model;

public enum DeletePolicy {

    IGNORE, RESTRICT;

    private static DeletePolicy defaultPolicy;

    public static DeletePolicy getDefault() {
        return RESTRICT;
    }

}
