package com.telsaria.studio.ui.migration;

/**
 * Matches the declaration "task deployConf(...) {...}" of build.gradle, after which the
 * clearMessagesCache task goes.
 */
class DeployConfFinder extends TaskDeclarationFinder {

    final Migration51 migration;

    DeployConfFinder(Migration51 migration) {
        super("deployConf");
        this.migration = migration;
    }
}
