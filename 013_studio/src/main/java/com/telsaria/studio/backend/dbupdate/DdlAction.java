/*
 * Enumerates the drop, create and update actions, each mapped to its SQL keyword.
 */
package com.telsaria.studio.backend.dbupdate;

public enum DdlAction {

    DROP("drop"),

    CREATE("create"),

    UPDATE("update");

    private String sql;

    DdlAction(String sql) {
        this.sql = sql;
    }

    String getSql() {
        return sql;
    }
}
