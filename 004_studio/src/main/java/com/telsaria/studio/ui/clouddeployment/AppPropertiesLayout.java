/*
 * Lets the user edit a list of key/value application properties as rows inside a bordered vertical
 * layout. The constructor adds a plus button at the top. Each click on it, and each entry passed
 * to setProperties, appends a PropertyLayout row, and each row's minus button removes that row
 * from this layout. getProperties and validateProperties walk the children in display order and
 * act only on the rows, so the plus button is skipped.
 */
package com.telsaria.studio.ui.clouddeployment;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.VerticalLayout;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

public class AppPropertiesLayout extends VerticalLayout {
    Messages messages;

    public AppPropertiesLayout(Messages messages) {
        this.messages = messages;

        setWidth("100%");
        setCaption(messages.getMessage("CloudDeploymentPropertiesPage.appProperties"));
        setMargin(true);
        setSpacing(true);
        setStyleName("border-panel");

        Button button = new StudioButton();
        button.setIcon(FontAwesome.PLUS);
        button.addClickListener(e -> addPropertyRow(null));
        addComponent(button);
        setComponentAlignment(button, Alignment.MIDDLE_RIGHT);
    }

    private void addPropertyRow(Map.Entry<String, Object> property) {
        addComponent(new PropertyLayout(this, property));
    }

    /**
     * Rows are appended after any existing ones and nothing is cleared first; a null or empty map
     * adds no rows.
     */
    public void setProperties(Map<String, Object> properties) {
        if (MapUtils.isNotEmpty(properties)) {
            properties.entrySet().forEach(this::addPropertyRow);
        }
    }

    /**
     * Rows with a blank key are dropped. A repeated key keeps its first position in the map but
     * takes the value of the later row.
     */
    public Map<String, Object> getProperties() {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Component component : this) {
            if (component instanceof PropertyLayout) {
                String key = ((PropertyLayout) component).getKey();
                if (StringUtils.isBlank(key))
                    continue;

                map.put(key, ((PropertyLayout) component).getValue());
            }
        }
        return map;
    }

    /**
     * No exception is caught here, so checking stops at the first row whose field fails
     * validation.
     */
    public void validateProperties() {
        for (Component component : this) {
            if (component instanceof PropertyLayout) {
                ((PropertyLayout) component).validate();
            }
        }
    }
}
