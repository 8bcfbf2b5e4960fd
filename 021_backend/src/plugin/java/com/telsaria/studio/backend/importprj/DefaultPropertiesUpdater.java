/*
 * Forces UTF-8 as the project default charset, the properties-file default and the
 * application-wide default each time project data import finishes. The constructor looks up both
 * encoding managers and subscribes the instance to the import topic on the project's message bus,
 * so projectImported runs on every import event for that project.
 */
package com.telsaria.studio.backend.importprj;

import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.host.HostEncodingManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.encoding.EncodingManager;
import com.intellij.openapi.vfs.encoding.EncodingProjectManager;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class DefaultPropertiesUpdater implements ProjectDataImportedListener {

    private EncodingProjectManager encodingProjectManager;
    private EncodingManager encodingManager;

    public DefaultPropertiesUpdater(Project project) {
        // Project-level manager, used for the project default and the properties-file default.
        this.encodingProjectManager = ServiceManager.getService(project, EncodingProjectManager.class);
        // Application-level manager, used for the third, IDE-wide default.
        this.encodingManager = EncodingManager.getInstance();

        project.getMessageBus().connect().subscribe(ProjectDataImportedListener.PROJECT_DATA_IMPORTED_TOPIC, this);
    }

    @Override
    public void projectImported() {
        Charset charset = StandardCharsets.UTF_8;

        // Each setting is written only when its current value differs, so a repeated import leaves
        // settings that are already UTF-8 untouched.
        if (charset != encodingProjectManager.getDefaultCharset()) {
            HostEncodingManager.setDefaultCharsetName(encodingProjectManager, charset.name());
        }

        // The same null argument is used for the read and the write, so both address the same
        // setting.
        if (charset != HostEncodingManager.getDefaultCharsetForPropertiesFiles(encodingProjectManager, null)) {
            HostEncodingManager.setDefaultCharsetForPropertiesFiles(encodingProjectManager, null, charset);
        }

        if (charset != encodingManager.getDefaultCharset()) {
            HostEncodingManager.setDefaultCharsetName(encodingManager, charset.name());
        }
    }
}
