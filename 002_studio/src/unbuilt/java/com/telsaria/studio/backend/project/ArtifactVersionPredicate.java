/*
 * Node predicate that accepts a script node of type 87 whose type-90 parent has a first child
 * reading "ext" and a last child reading the configured artifact group. Nodes whose own text is
 * "ext" or "artifactVersion" are rejected. apply casts its argument to ScriptNode, so null yields
 * false and any other non-ScriptNode object raises ClassCastException.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.script.NodePredicate;
import com.telsaria.studio.backend.script.ScriptNode;

import javax.annotation.Nullable;

class ArtifactVersionPredicate implements NodePredicate {

    final String artifactGroup;
    final ProjectXmlReader owner;

    ArtifactVersionPredicate(ProjectXmlReader owner, String artifactGroup) {
        this.owner = owner;
        this.artifactGroup = artifactGroup;
    }

    // 87 and 90 are node type ids of the script parser
    public boolean isArtifactVersionEntry(@Nullable ScriptNode entry) {
        return entry != null &&
                entry.getType() == 87 &&
                entry.getParent().getType() == 90 &&
                !"ext".equals(entry.getText()) &&
                "ext".equals(entry.getParent().getFirstChild().getText()) &&
                artifactGroup.equals(entry.getParent().getLastChild().getText()) &&
                !"artifactVersion".equals(entry.getText());
    }

    @Override
    public boolean apply(@Nullable Object entry) {
        return isArtifactVersionEntry((ScriptNode)entry);
    }
}
