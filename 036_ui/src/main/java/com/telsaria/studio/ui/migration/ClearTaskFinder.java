package com.telsaria.studio.ui.migration;

/**
 * Matches the declaration "task clearMessagesCache(...) {...}" of build.gradle, so that a rerun
 * adds none.
 */
class ClearTaskFinder extends TaskDeclarationFinder {

    final Migration51 migration;

    ClearTaskFinder(Migration51 migration) {
        super("clearMessagesCache");
        this.migration = migration;
    }
}
