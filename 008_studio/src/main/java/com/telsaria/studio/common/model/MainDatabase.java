/*
 * Represents the main relational store under the fixed name _MAIN_ with a fixed description,
 * chaining to the RdbmsStore constructor that defaults to HSQL.
 */
package com.telsaria.studio.common.model;

public class MainDatabase extends RdbmsStore {

    public static final String MAIN_NAME = "_MAIN_";

    public MainDatabase(Project project) {
        super(project);
        setName(MAIN_NAME);
    }

    @Override
    public String getDescription() {
        return "Main database";
    }
}
