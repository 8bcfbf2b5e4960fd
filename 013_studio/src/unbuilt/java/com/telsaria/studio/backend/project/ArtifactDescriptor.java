/*
 * Result of an artifact download: the parsed app-component document, plus whether its bytes came
 * from the local repository.
 */
package com.telsaria.studio.backend.project;

import org.w3c.dom.Document;

class ArtifactDescriptor {
    ArtifactDescriptor(BaseProjectsManager baseProjectsManager) {
        this.baseProjectsManager = baseProjectsManager;
    }

    public Document document;
    public boolean usedLocalMaven;
    final BaseProjectsManager baseProjectsManager;
}
