package com.telsaria.studio.ui.ed.attr;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.LocMessage;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.common.LocalizableTextField$Action;
import com.vaadin.ui.Button$ClickEvent;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;

/**
 * Opens the localization editor for the attribute's caption message.
 */
class AttributePropertiesPanel$FormFieldFactory$1 implements LocalizableTextField$Action {
        final AttributePropertiesPanel$FormFieldFactory factory;

        AttributePropertiesPanel$FormFieldFactory$1(AttributePropertiesPanel$FormFieldFactory factory) {
            this.factory = factory;
        }

        @Override
        public void actionPerformed(Button$ClickEvent event, String val) {
            // The message key is built from the attribute name, so an empty name only shows a
            // notification.
            if (Strings.isNullOrEmpty(val)) {
                CubaNotificationsManager.showNotification(EntityResourceBundle.message("AttributePropertiesPanel.enterAttributeName"));
                return;
            }
            String packageName = factory.panel.entity.getPackageName();

            String messageKey = "msg://" + factory.panel.entity.getClassName() + "." + factory.panel.attributeItem.getItemProperty("name").getValue();
            String messageValue = ((EntityAttribute) factory.panel.attributeItem.getBean()).getName();
            LocMessage msg = LocMessage.createDefaultMsg(messageKey, StudioUtils.makeNaturalMessage(messageValue, true));

            if (StringUtils.isNotBlank(factory.panel.initAttrName) && !Objects.equals(messageValue, factory.panel.initAttrName)) {
                String initMessageKey = factory.panel.entity.getClassName() + "." + factory.panel.initAttrName;
                LocMessage initMsg = factory.panel.messageLoader.loadMessage(factory.panel.moduleManager.getModuleMain(CubaModule.GLOBAL), packageName, initMessageKey);
                msg = initMsg.getValues().get("default") == null ? msg : initMsg;
            }

            LocMessageEditor localizationEditor = new LocMessageEditor(factory.panel.project);
            // The window is shown only when editMessage returns true.
            if (localizationEditor.editMessage(factory.panel.moduleManager.getModuleMain(CubaModule.GLOBAL), packageName, messageKey, msg)) {
                factory.panel.mainUi.showWindow(localizationEditor);
            }
        }
    }
