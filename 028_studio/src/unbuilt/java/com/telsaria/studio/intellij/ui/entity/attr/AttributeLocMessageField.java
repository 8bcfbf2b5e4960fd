/*
 * Builds the localized-message editor for an attribute caption. It forms the key
 * "<EntityClassName>.<text>" from the field's text and loads that key from the entity's package
 * message pack in the GLOBAL module. When nothing is stored under the key, it falls back to a
 * default message made from the text.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.model.LocMessage;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.ui.locmessage.LocMessageEditor;
import com.telsaria.studio.intellij.ui.locmessage.LocMessageField;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

class AttributeLocMessageField extends LocMessageField {
    private final LocMessageLoader locMessageLoader;
    private final AttributePropertiesPanel panel;

    AttributeLocMessageField(AttributePropertiesPanel panel, Project project, LocMessageLoader locMessageLoader) {
        super(project);
        this.panel = panel;
        this.locMessageLoader = locMessageLoader;
    }

    @Override
    protected LocMessageEditor createEditor() {
        String packageName = panel.entity.getPackageName();
        String text = getText();
        String msgKey = panel.entity.getClassName() + "." + text;
        // The key is built before this check, but blank text returns null before any module lookup
        // or message loading.
        if (StringUtils.isBlank(text)) {
            return null;
        }
        Module globalModule = panel.moduleManager.getModuleMain(CubaModule.GLOBAL);
        LocMessage locMsg = locMessageLoader.loadMessage(globalModule, packageName, msgKey);
        // A null or empty values map counts as no stored translation, so the text itself is turned
        // into a readable default by makeNaturalMessage(text, true).
        if (MapUtils.isEmpty(locMsg.getValues())) {
            locMsg = LocMessage.createDefaultMsg(msgKey, StudioUtils.makeNaturalMessage(text, true));
        }

        // The editor is tied to the entity's package pack and prohibitKeySelect, so the user edits
        // this generated key rather than picking another one.
        return LocMessageEditor.editMessage(globalModule, locMsg)
                .inMessagePack(packageName).prohibitKeySelect().build();

    }
}
