/*
 * Presents an editable screen to templates and makes sure its XML is loaded. Ancestor screens are
 * wrapped with the same loader, so they are loaded the same way.
 */
package com.telsaria.studio.common.model.wrappers;

import com.telsaria.studio.backend.sd.ScreenXmlLoader;
import com.telsaria.studio.common.ClassNameUtils;
import com.telsaria.studio.common.model.EditableScreen;
import com.telsaria.studio.common.model.ScreenAgent;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class ScreenWrapper {
    private final ScreenXmlLoader backend;
    private final EditableScreen editableScreen;

    public ScreenWrapper(ScreenXmlLoader backend, EditableScreen editableScreen) {
        this.backend = backend;
        this.editableScreen = editableScreen;
        // Loads the XML only when it is null, empty or whitespace, so a screen that already holds
        // XML is not reloaded.
        if (StringUtils.isBlank(editableScreen.getXml())) {
            backend.loadXml(editableScreen);
        }
    }

    public String getId() {
        return editableScreen.getId();
    }

    @Nullable
    public ScreenAgent getAgent() {
        return editableScreen.getAgent();
    }

    public String getReference() {
        return editableScreen.getReference();
    }

    /**
     * Wrapping the ancestor runs the constructor again, which loads the ancestor's XML if it is
     * blank; this repeats up the chain as each ancestor is requested.
     */
    public ScreenWrapper getAncestorScreen() {
        return editableScreen.getAncestorScreen() == null ? null : new ScreenWrapper(backend, editableScreen.getAncestorScreen());
    }

    public String getAncestorRef() {
        return editableScreen.getAncestorRef();
    }

    /**
     * Derives the class name from the controller name using ClassNameUtils, whereas
     * getControllerFqn returns the stored controller name unchanged.
     */
    public String getControllerClassName() {
        return ClassNameUtils.parse(editableScreen.getControllerName()).getSimpleName();
    }

    public String getControllerFqn() {
        return editableScreen.getControllerName();
    }

    public EditableScreen getEditableObject() {
        return editableScreen;
    }
}
