/*
 * Data store for the project's main database, given the reserved name "_MAIN_" at construction and
 * described as "Main database".
 */
package com.telsaria.studio.common.model;

public class MainDatabase extends DataStore {
    public static final String MAIN_NAME = "_MAIN_";

    public MainDatabase(Project project) {
        super(project);
        this.setName(MAIN_NAME);
    }

    @Override
    public String getDescription() {
        return "Main database";
    }
}
