/*
 * The project's main relational store, named "_MAIN_" on construction and described as "Main
 * database".
 */
package com.telsaria.studio.common.model;

public class MainDataStore extends RdbmsStore {

    public static final String NAME = "_MAIN_";

    public MainDataStore(Project project) {
        super(project);
        setName(NAME);
    }

    @Override
    public String getDescription() {
        return "Main database";
    }
}
