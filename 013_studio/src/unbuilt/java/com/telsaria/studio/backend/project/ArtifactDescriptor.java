package com.telsaria.studio.backend.project;

import org.w3c.dom.Document;

/**
 * Holds the parsed app-component.xml and whether it came from local Maven.
 */
class ArtifactDescriptor {
    ArtifactDescriptor(BaseProjectsManager outer) {
        this.baseProjectsManager = outer;
    }

    public Document document;
    public boolean usedLocalMaven;
    final BaseProjectsManager baseProjectsManager;
}
