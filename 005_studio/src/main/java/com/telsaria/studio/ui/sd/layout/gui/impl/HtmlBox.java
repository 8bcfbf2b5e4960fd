/*
 * A designer placeholder for an HTML box, built on the package's CssLayout, that stores a template
 * string and a template content object; initialize stretches it to full width.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.Initializable;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.telsaria.studio.ui.sd.layout.model.prop.value.HtmlBoxTemplateContent;
import com.vaadin.ui.VerticalLayout;

@VaadinComponent(VerticalLayout.class)
@DisplayName("htmlBox")
public class HtmlBox extends CssLayout implements Initializable {

    /**
     * Both template fields are plain stored values; nothing here uses them to change what the
     * layout shows.
     */
    private String template;
    private HtmlBoxTemplateContent templateContent;


    @Override
    public void initialize() {
        // Only the width is set, so the height keeps whatever the base layout gives it.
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
}
