/*
 * Supplies the localized-message editor for an entity attribute's name, keyed as entity class name
 * plus the typed attribute name and placed in the entity's package message pack. The loaded
 * message is stored on the shared panel, so later calls reuse it instead of reloading it. For a
 * new attribute the builder is set to doNotCommit.
 */
package com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.fieldfactory;

import com.telsaria.studio.backend.model.LocMessage;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.ui.locmessage.LocMessageEditor;
import com.telsaria.studio.intellij.ui.locmessage.LocMessageField;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;

class NameLocMessageField extends LocMessageField {

    final AttributeFormFieldFactory factory;

    NameLocMessageField(AttributeFormFieldFactory factory, Project project) {
        super(project);
        this.factory = factory;
    }


    @Override
    protected LocMessageEditor createEditor() {
        String messagePack = factory.entity.getPackageName();
        String className = getText();
        String key = factory.entity.getClassName() + "." + className;
        // A blank name gives no usable key, so the method returns null and no editor is created.
        if (StringUtils.isBlank(className)){
            return null;
        }
        // Fails with NullPointerException when the project has no main GLOBAL module.
        Module globalModule = Objects.requireNonNull(
                factory.moduleManager.getModuleMain(CubaModule.GLOBAL)
        );
        LocMessage nameLocMessage = factory.panel.getNameLocMessage();
        if (nameLocMessage == null) {
            nameLocMessage = factory.locMessageLoader.loadMessage(globalModule, messagePack, key);
        }
        factory.panel.setNameLocMessage(nameLocMessage);
        // A message with no values gets a default derived from the attribute name by
        // makeNaturalMessage before editing starts.
        if (nameLocMessage.getValues().isEmpty()) {
            String defaultValue = StudioUtils.makeNaturalMessage(className, true);
            LocMessage.putDefaultValueToMsg(nameLocMessage, defaultValue);
        }
        LocMessageEditor.Builder builder = LocMessageEditor.editMessage(globalModule, nameLocMessage)
                .inMessagePack(messagePack)
                .prohibitKeySelect()
                .createPackIfAbsent();
        if (factory.isNewAttr) {
            builder.doNotCommit();
        }
        return builder.build();
    }

}
