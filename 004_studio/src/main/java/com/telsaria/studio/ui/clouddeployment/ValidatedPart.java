/*
 * Contract for a settings part that can be validated, saved and checked for edits.
 */
package com.telsaria.studio.ui.clouddeployment;

public interface ValidatedPart {
    void save();

    boolean isValid();

    boolean isModified();
}
