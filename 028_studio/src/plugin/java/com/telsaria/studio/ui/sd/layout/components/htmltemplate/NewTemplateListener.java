/*
 * Handles the name typed into the new-template dialog: it rejects a blank name, works out the web
 * theme, adds the .html suffix if needed, and rejects a name already present under that theme's
 * layouts folder. Otherwise it asks the field to build the template in the layouts folder and sets
 * the field to the name as typed.
 */
package com.telsaria.studio.ui.sd.layout.components.htmltemplate;

import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.pm.ThemeManager;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.ui.app.InputDialog;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.search.GlobalSearchScopesCore;

import org.apache.commons.lang.StringUtils;

class NewTemplateListener implements InputDialog.Listener {

        final HtmlTemplateField templateField;

    public NewTemplateListener(HtmlTemplateField templateField) {
        this.templateField = templateField;
    }

    @Override
        public boolean onConfirm(String value) {
            if (StringUtils.isBlank(value)) {
                CubaNotificationsManager.showNotification(SdResourceBundle.message("HtmlTemplateField.templateNameIsRequired"));
                return false;
            }

            // Same theme rule as the chooser: the cuba.web.theme property, or the project's
            // default theme when blank.
            String theme = templateField.appPropertiesFacade.getProperty(CubaModule.WEB, "cuba.web.theme");
            if (StringUtils.isBlank(theme)) {
                theme = ThemeManager.getDefaultTheme(templateField.studioProject);
            }

            // "main" becomes "main.html"; "main.html" is kept as it is. The check is
            // case-sensitive, so "main.HTML" gets a second suffix.
            String extensionVal =
                    value.endsWith(".html")
                            ? value
                            : value + ".html";
            PsiDirectory templateDir = templateField.searchHelper.findDirectory("modules/web/themes/" + theme + "/layouts/" + extensionVal,
                    GlobalSearchScopesCore.projectProductionScope(templateField.project));
            if (templateDir != null) {
                CubaNotificationsManager.showNotification(SdResourceBundle.message("HtmlTemplateField.fileAlreadyExists", templateDir));
                return false;
            }

            PsiDirectory layoutsDir = templateField.searchHelper.findDirectory("modules/web/themes/" + theme + "/layouts",
                    GlobalSearchScopesCore.projectProductionScope(templateField.project));
            templateField.createTemplate(layoutsDir);
            // The field receives the typed name, not extensionVal, so "main" is stored without the
            // suffix.
            templateField.setValue(value);
            return true;
        }
    }
