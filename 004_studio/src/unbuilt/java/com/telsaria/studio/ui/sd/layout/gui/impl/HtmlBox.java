/*
 * A CSS layout that holds a template string and gets full width when initialized; the template is
 * only stored, nothing here renders it.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl;

import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.Initializable;
import com.telsaria.studio.ui.sd.layout.gui.VaadinComponent;
import com.vaadin.ui.VerticalLayout;

@VaadinComponent(VerticalLayout.class)
@DisplayName("htmlBox")
public class HtmlBox extends CssLayout implements Initializable {

    private String template;

    public HtmlBox() {
    }

    @Override
    public void initialize() {
        setWidth("100%");
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }
}
