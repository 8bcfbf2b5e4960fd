/*
 * Holds one step of a database script: a DdlAction, the name of the object it targets and an
 * optional extra string. Fields are set only in the constructors, and toString returns just the
 * name.
 */
package com.telsaria.studio.backend.dbupdate;

import javax.annotation.Nullable;

public class DbScriptStep {
    private DdlAction action;
    private String name;
    private String extra;

    /**
     * Package-private; leaves extra null, which getExtra then returns.
     */
    DbScriptStep(DdlAction action, String name) {
        this.action = action;
        this.name = name;
    }

    public DbScriptStep(DdlAction action, String name, String extra) {
        this.action = action;
        this.name = name;
        this.extra = extra;
    }

    @Nullable
    public String getExtra() {
        return extra;
    }

    public DdlAction getAction() {
        return action;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
