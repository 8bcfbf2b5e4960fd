/*
 * Designer button drawn with the "link" style, whose caption becomes the fixed text "New Link
 * Button" on initialization and whenever the configured caption is empty.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.Initializable;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.Nullable;

@VaadinComponent(com.vaadin.ui.Button.class)
@DisplayName("linkButton")
public class LinkButton extends Button implements Initializable {

    private static final String EMPTY_VALUE = "New Link Button";

    public LinkButton() {
        setStyleName("link");
    }

    @Override
    public void setComponentCaption(String componentCaption) {
        super.setComponentCaption(componentCaption);
        // StringUtil.isEmpty treats null and "" alike, so for either value the shown caption is
        // the default text once the superclass call returns.
        if (StringUtil.isEmpty(componentCaption)) {
            setCaption(EMPTY_VALUE);
        }
    }

    @Override
    public void initialize(@Nullable Project project) {
        setCaption(EMPTY_VALUE);
    }

    @Override
    public String getClassQualifiedName() {
        // Fixed name of the runtime component class this button corresponds to, not this class's
        // own name.
        return "com.telsaria.cuba.gui.components.LinkButton";
    }
}
