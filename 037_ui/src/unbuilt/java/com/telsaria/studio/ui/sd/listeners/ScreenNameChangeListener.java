/*
 * When a menu source is chosen, points the path field at that source and rewrites the path's
 * source folder segment to match it.
 */
package com.telsaria.studio.ui.sd.listeners;

import com.google.common.collect.Sets;
import com.telsaria.studio.common.model.MenuSource;
import com.vaadin.data.Property;

import org.apache.commons.lang.StringUtils;

class ScreenNameChangeListener implements Property.ValueChangeListener {
    final ScreenPanel panel;

    ScreenNameChangeListener(ScreenPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        // Nothing changes during refreshes, for a null source, or when the path field is hidden,
        // disabled or blank.
        if (panel.updating) {
            return;
        }

        MenuSource source = (MenuSource) event.getProperty().getValue();
        if (source == null) {
            return;
        }

        if (panel.pathField.isVisible() && panel.pathField.isEnabled()) {
            String path = panel.pathField.getValue();
            if (StringUtils.isBlank(path)) {
                return;
            }

            panel.pathField.setSource(source);

            // Replaces every occurrence of the first web, desktop or gui segment found that
            // differs from the source name. For example, source "desktop" turns "/a/web/b.xml"
            // into "/a/desktop/b.xml". The break stops after one segment name, and the HashSet
            // gives no fixed checking order.
            for (String templateStyle : Sets.newHashSet("web", "desktop", "gui")) {
                if (!templateStyle.equals(source.getName())) {
                    String template = "/" + templateStyle + "/";
                    if (path.contains(template)) {
                        path = path.replace(template, "/" + source.getName() + "/");
                        panel.pathField.setValue(path);
                        break;
                    }
                }
            }
        }
    }
}
