/*
 * Exports the project settings' properties into an in-memory byte stream for its ExportService
 * owner, announcing the work through the owner's context. A start event is published first; the
 * closing event is built from it and flags success or failure.
 */
package com.telsaria.studio.backend;

import com.telsaria.studio.common.Traced;
import com.telsaria.studio.common.events.ProjectEvent;

import java.io.ByteArrayOutputStream;

class PropertiesExportTask implements Runnable {

    final ByteArrayOutputStream stream;
    final ExportService owner;

    PropertiesExportTask(ExportService owner, ByteArrayOutputStream stream) {
        this.owner = owner;
        this.stream = stream;
    }

    @Override
    @Traced
    public void run() {
        ProjectEvent event = new ProjectEvent("properties");
        owner.context.publish(event);
        try {
            ExportService.export(owner, stream, owner.settings.getProperties(), "properties");
            owner.context.publish(new ProjectEvent(event, true, "properties"));
        } catch (Exception e) {
            // The failure event goes out before the error is reported.
            owner.context.publish(new ProjectEvent(event, false, "properties"));
            ExportService.reportError(owner, e);
        }
    }
}
