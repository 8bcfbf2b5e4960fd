/*
 * An RdbmsStore fixed to the name MAIN_NAME, whose description is a constant instead of the name
 * and URL.
 */
package com.telsaria.studio.common.model;

public class MainDatabaseStore extends RdbmsStore {

    public static final String MAIN_NAME = "_MAIN_";

    public MainDatabaseStore(Project project) {
        super(project);
        setName(MAIN_NAME);
    }

    @Override
    public String getDescription() {
        return "Main database";
    }
}
