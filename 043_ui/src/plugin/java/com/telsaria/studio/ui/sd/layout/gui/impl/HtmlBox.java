/*
 * Designer component for an HTML box. It is a CSS layout that stores a template name and a
 * template content value as plain properties, stretches to full width when initialized, and
 * reports a fixed runtime class name.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.Initializable;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.gui.WidthNotSupported;
import com.telsaria.studio.ui.sd.layout.model.prop.value.HtmlBoxTemplateContent;
import com.intellij.openapi.project.Project;
import com.vaadin.ui.VerticalLayout;

import org.jetbrains.annotations.Nullable;

@DisplayName("htmlBox")
@VaadinComponent(value = VerticalLayout.class)
public class HtmlBox extends CssLayout implements Initializable, WidthNotSupported {

    private String template;
    private HtmlBoxTemplateContent templateContent;

    public HtmlBox() {
    }

    @Override
    public void initialize(@Nullable Project project) {
        // Full width is set here and not in the constructor. It runs even when the project passed
        // in is null.
        setWidth("100%");
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public HtmlBoxTemplateContent getTemplateContent() {
        return templateContent;
    }

    public void setTemplateContent(HtmlBoxTemplateContent templateContent) {
        this.templateContent = templateContent;
    }

    @Override
    public String getClassQualifiedName() {
        return "com.telsaria.cuba.gui.components.HtmlBoxLayout";
    }
}
