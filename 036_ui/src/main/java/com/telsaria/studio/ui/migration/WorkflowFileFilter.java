package com.telsaria.studio.ui.migration;

import com.google.common.base.Predicate;

import javax.annotation.Nullable;

/**
 * Accepts the file names of a config property other than the given one, so that the workflow
 * persistence file is dropped from the list.
 */
class WorkflowFileFilter implements Predicate<String> {

    final Migration51 migration;
    private final String fileName;

    WorkflowFileFilter(Migration51 migration, String fileName) {
        this.migration = migration;
        this.fileName = fileName;
    }

    @Override
    public boolean apply(@Nullable String name) {
        return !fileName.equals(name);
    }
}
