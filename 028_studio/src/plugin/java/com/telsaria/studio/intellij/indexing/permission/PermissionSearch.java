/*
 * Project-level service contract for looking up permission and category elements by id;
 * getInstance returns the registered implementation, which passes each match to the caller's
 * processor.
 */
package com.telsaria.studio.intellij.indexing.permission;

import com.telsaria.studio.intellij.metadata.permissions.PermissionItem;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.util.Processor;

public abstract class PermissionSearch {

    public static PermissionSearch getInstance(Project project) {
        return ServiceManager.getService(project, PermissionSearch.class);
    }

    public abstract void findPermissions(String id, Processor<PermissionItem> processor);
}
