/*
 * Represents the project's main relational store, fixing its name to _MAIN_ at construction and
 * describing itself as the main database.
 */
package com.telsaria.studio.backend.model;

public class MainDataStore extends RdbmsStore {
    public static final String NAME = "_MAIN_";

    public MainDataStore(StudioProject studioProject) {
        super(studioProject);
        setName(NAME);
    }

    @Override
    public String getDescription() {
        return "Main database";
    }
}
