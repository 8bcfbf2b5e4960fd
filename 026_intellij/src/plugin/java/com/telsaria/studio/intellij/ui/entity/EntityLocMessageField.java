/*
 * Builds the localized-message editor for the entity's caption field. createEditor loads the
 * message keyed by the entity class name from the form's current package, in the project's GLOBAL
 * main module. When nothing is stored yet, it seeds the message with a natural-language name made
 * from the class name.
 */
package com.telsaria.studio.intellij.ui.entity;

import com.telsaria.studio.intellij.ui.entity.EntityPropertiesPanel.EntityFormFieldFactory;
import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.model.LocMessage;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.ui.locmessage.LocMessageEditor;
import com.telsaria.studio.intellij.ui.locmessage.LocMessageField;
import com.telsaria.studio.intellij.ui.propertyform.FormPresentationModel;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;

import java.util.Objects;

import org.apache.commons.collections.MapUtils;

class EntityLocMessageField extends LocMessageField {

    final FormPresentationModel presentationModel;
    final EntityFormFieldFactory factory;

    EntityLocMessageField(EntityFormFieldFactory factory, Project project, FormPresentationModel presentationModel) {
        super(project);
        this.factory = factory;
        this.presentationModel = presentationModel;
    }

    @Override
    protected LocMessageEditor createEditor() {
        // requireNonNull throws NullPointerException when the GLOBAL module has no main module, so
        // no editor can be built without one.
        Module module = Objects.requireNonNull(factory.panel.moduleManager.getModuleMain(CubaModule.GLOBAL));
        LocMessageLoader loader = LocMessageLoader.getInstance(project);
        String packageName = (String) presentationModel.getValue("packageName");
        String key = factory.panel.entity.getClassName();
        String naturalName = StudioUtils.makeNaturalMessage(factory.panel.entity.getClassName());
        LocMessage locMessage = loader.loadMessage(module, packageName, key);
        // A loaded message whose value map is null or empty is treated as absent.
        if (MapUtils.isEmpty(locMessage.getValues())) {
            locMessage = LocMessage.createDefaultMsg(key, naturalName);
        }
        // The editor fixes the key to the class name and creates the packageName message pack if
        // it does not exist.
        return LocMessageEditor.editMessage(module, locMessage)
                .inMessagePack(packageName)
                .prohibitKeySelect()
                .createPackIfAbsent()
                .build();
    }

}
