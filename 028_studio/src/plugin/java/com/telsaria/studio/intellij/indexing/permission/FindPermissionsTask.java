/*
 * Runs a lookup of permission items by id as a Runnable, delegating to
 * PermissionSearchImpl.doFindPermissions with the stored id and processor.
 */
package com.telsaria.studio.intellij.indexing.permission;

import com.telsaria.studio.intellij.metadata.permissions.PermissionItem;
import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.util.Processor;

class FindPermissionsTask implements Runnable {
    final String id;
    final Processor<PermissionItem> processor;
    final PermissionSearchImpl permissionSearch;

    FindPermissionsTask(PermissionSearchImpl permissionSearchImpl, String id, Processor<PermissionItem> processor) {
        this.permissionSearch = permissionSearchImpl;
        this.id = id;
        this.processor = processor;
    }

    /**
     * IndexNotReadyException is caught and dropped, so an unfinished index raises no error and
     * just yields fewer processed items, or none.
     */
    public void run() {
        try {
            this.permissionSearch.doFindPermissions(this.id, this.processor);
        } catch (IndexNotReadyException ignored) {
        }
    }
}
