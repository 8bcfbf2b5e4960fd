/*
 * When the unique flag is switched on for a soft-delete entity whose module's main database type
 * is STRING, the flag is reset to false and an information dialog is shown with a documentation
 * link in its message. Turning the flag off, or any other entity or database type, does nothing.
 */
package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.common.CommonUtils;
import com.telsaria.studio.common.PlatformInfo;
import com.telsaria.studio.common.model.DatatypeKind;
import com.telsaria.studio.ui.app.Dialogs;
import com.telsaria.studio.ui.common.ValueChangeHandler;
import com.vaadin.data.Property;

class MysqlUniqueChangeListener implements ValueChangeHandler {

    final EntityEditor editor;

    MysqlUniqueChangeListener(EntityEditor editor) {
        this.editor = editor;
    }

    @Override
    public void onValueChange(Property property) {
        if ((boolean)property.getValue()) {
            if (editor.entity.isSoftDelete()) {
                DatatypeKind type = editor.module.getMainDbProperties().getType();
                if (type == DatatypeKind.STRING) {
                    // Setting false fires this listener again, which then does nothing because
                    // only a true value is handled.
                    editor.form.getField("unique").setValue(false);

                    String[] versionComponents = editor.module.getBaseProjectsGroup().getPlatformVersion().split("[\\.-]");
                    // Splitting on dots and hyphens keeps the first two parts joined by a dot; a
                    // version with no separator gives latest.
                    String initialVersion = versionComponents.length < 2 ? "latest" :
                            versionComponents[0] + "." + versionComponents[1];

                    PlatformInfo platformInfo = editor.app.getBean(PlatformInfo.class);
                    String docUrl = CommonUtils.getDocUrl(editor.module, "manual", initialVersion, platformInfo.getVersion());
                    // The page name is appended to the base documentation URL built for the module
                    // and versions.
                    docUrl += "db_mysql_features.html";
                    Dialogs.showInfoDialog(editor.messages,
                            editor.messages.getMessage("AttributePropertiesPanel.mysqlUnique.caption"),
                            editor.messages.getMessage("AttributePropertiesPanel.mysqlUnique.msg", new Object[]{docUrl}));
                }
            }
        }
    }
}
