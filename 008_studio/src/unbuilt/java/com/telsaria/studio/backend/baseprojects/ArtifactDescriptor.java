/*
 * Holds a parsed app-component descriptor and whether its jar came from the local Maven
 * repository.
 */
package com.telsaria.studio.backend.baseprojects;

import org.w3c.dom.Document;

class ArtifactDescriptor {
	public Document document;
	public boolean usedLocalMaven;

	final BaseProjectsManager owner;

	ArtifactDescriptor(BaseProjectsManager owner) {
		this.owner = owner;
	}
}
