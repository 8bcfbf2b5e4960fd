/*
 * When a platform is chosen, rewrites the screen's full name so that its platform folder matches
 * the new platform. This happens only while the full name field is visible, enabled and not blank,
 * and never while fields are being reloaded.
 */
package com.telsaria.studio.ui.sd.screenprops;

import com.telsaria.studio.ui.sd.prop.ScreenPropertiesPanel;
import com.google.common.collect.Sets;
import com.telsaria.studio.common.model.Module;
import com.vaadin.data.Property;

import java.util.Set;

import org.apache.commons.lang.StringUtils;

class PlatformChangeListener implements Property.ValueChangeListener {
    final ScreenPropertiesPanel owner;

    PlatformChangeListener(ScreenPropertiesPanel owner) {
        this.owner = owner;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        if (owner.updating) {
            return;
        }

        Module platform = (Module) event.getProperty().getValue();
        if (platform == null) {
            return;
        }

        if (owner.fullNameField.isVisible() && owner.fullNameField.isEnabled()) {
            String fullName = (String) owner.fullNameField.getValue();
            if (StringUtils.isBlank(fullName)) {
                return;
            }

            // move the descriptor path to the folder of the selected platform
            Set<String> platformTypes = Sets.newHashSet("web", "desktop", "gui");
            String platformType = platform.getName();

            platformTypes.remove(platformType);
            for (String type : platformTypes) {
                String path = "/" + type + "/";
                if (fullName.contains(path)) {
                    // String.replace changes every occurrence of the matched folder segment, not
                    // only the first.
                    String newName = fullName.replace(path, "/" + platformType + "/");
                    owner.fullNameField.setValue(newName);
                    break;
                }
            }
        }
    }
}
