/*
 * Provides a picker field for an HTML layout template value. One action opens ChoiceTemplateWindow
 * to pick an existing template; the other creates a new template file from a name the user types.
 * A new file gets one placeholder div per identified child of the edited HtmlBox, and the field
 * then takes the new name without its .html suffix. ChoiceTemplateWindow also reads the project
 * and properties loader held here through the getters.
 */
package com.telsaria.studio.ui.sd.layout.components.htmltemplate;

import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.appprops.WebAppPropertiesLoader;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.backend.pm.ThemeManager;
import com.telsaria.studio.common.IdeIntegration;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.InputDialog;
import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.impl.HtmlBox;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang.StringUtils;

/*
HTML template editor/picker widget
 */
public class HtmlTemplateField extends PickerField {

    private final Messages msg;
    private App app;
    private final Project project;
    private WebAppPropertiesLoader webAppPropertiesLoader;
    /**
     * The layout component being edited; only an HtmlBox yields placeholder content for new
     * templates.
     */
    private Component component;
    private IdeIntegration ide;

    public HtmlTemplateField(App app, Component component) {
        this.app = app;
        this.msg = app.getMessages();
        this.ide = app.getBean(IdeIntegration.class);
        this.project = app.getBean(Project.class);
        this.webAppPropertiesLoader = app.getBean(WebAppPropertiesLoader.class);

        this.component = component;

        setCaption("template");
        setWidth("100%");
        setNullRepresentation("");

        Action choiceTemplateAction = new Action("choiceTemplateAction") {
            @Override
            protected void actionPerformed(Button.ClickEvent event, AbstractPickerField pickerField) {
                // Passes this field so the window can read its value and write the choice back.
                ChoiceTemplateWindow choiceTemplateWindow = new ChoiceTemplateWindow(HtmlTemplateField.this, app, ide, msg);
                app.showWindow(choiceTemplateWindow);
            }
        };
        choiceTemplateAction.setIcon(FontAwesome.ELLIPSIS_H);
        choiceTemplateAction.setDescription(msg.get("HtmlTemplateField.choiceTemplateActionDescr"));
        addAction(choiceTemplateAction);

        Action newTemplateAction = new Action("newTemplateAction") {
            @Override
            protected void actionPerformed(Button.ClickEvent event, AbstractPickerField pickerField) {
                ThemeManager themeManager = app.getBean(ThemeManager.class);
                // Creating a template needs a theme extension or a custom theme; without either
                // the user only gets a notification and no dialog opens.
                if (!themeManager.isThemeExtensionExists() && !themeManager.isCustomThemeExists()) {
                    app.showWrapNotification(msg.get("HtmlTemplateField.themeNotCreated"));
                } else
                    app.showInputDialog(msg.get("HtmlTemplateField.templateName"), msg.get("HtmlTemplateField.templateNameDescr"), null, new NewTemplateListener());
            }
        };
        newTemplateAction.setIcon(FontAwesome.PLUS);
        newTemplateAction.setDescription(msg.get("HtmlTemplateField.newTemplateActionDescr"));
        addAction(newTemplateAction);

        // The field is marked required only when platform_6_7_plus returns false for the project's
        // base project group.
        if (!BaseProjectVersions.platform_6_7_plus(project.getBaseProjectsGroup())) {
            setRequired(true);
            setRequiredError(msg.get("HtmlTemplateField.requiredMessage"));
        }
    }

    /**
     * Writes one empty div for each child passed by ModelHelper.acceptChildrenRecursively that is
     * Identifiable and has a non-blank component id, in visiting order. Children with ids header
     * and body give two lines such as <div location="header"></div>, and any component other than
     * an HtmlBox produces an empty file.
     */
    private void createTemplate(Path templatePath) {
        StringBuilder sb = new StringBuilder();
        if (component instanceof HtmlBox)
            ModelHelper.acceptChildrenRecursively(((HtmlBox) component),
                    child -> {
                        if (!(child instanceof Identifiable))
                            return;
                        if (StringUtils.isBlank(((Identifiable) child).getComponentId()))
                            return;
                        sb.append("<div location=\"").append(((Identifiable) child).getComponentId()).append("\"></div>\n");
                    }
            );
        app.getBean(FileProc.class).writeString(templatePath, sb.toString());
    }

    private class NewTemplateListener implements InputDialog.Listener {
        public NewTemplateListener() {
        }

        @Override
        public boolean onConfirm(String value) {
            // Returning false rejects the name, and each rejection is paired with a notification
            // telling the user why.
            if (StringUtils.isBlank(value)) {
                app.showWrapNotification(msg.get("HtmlTemplateField.templateNameIsRequired"));
                return false;
            }
            String themeName = webAppPropertiesLoader.getProperty("cuba.web.theme");
            if (StringUtils.isBlank(themeName))
                themeName = ThemeManager.getDefaultTheme(project);
            // Names are accepted with or without the suffix: card and card.html both give the file
            // card.html under the theme's layouts directory in modules/web/themes.
            String correctFileName = value.endsWith(".html") ? value : value + ".html";
            Path templatePath = Paths.get(project.getPath(), "modules", "web", "themes", themeName, "layouts", correctFileName);
            // An existing file is never overwritten.
            if (Files.exists(templatePath)) {
                app.showWrapNotification(msg.format("HtmlTemplateField.fileAlreadyExists", templatePath));
                return false;
            }
            createTemplate(templatePath);
            // template values are stored without the .html extension
            setValue(StringUtils.removeEnd(value, ".html"));
            return true;
        }
    }

    /**
     * Read by ChoiceTemplateWindow to locate the project directory.
     */
    public Project getProject() {
        return project;
    }

    /**
     * Read by ChoiceTemplateWindow to resolve the theme name.
     */
    public WebAppPropertiesLoader getWebAppPropertiesLoader() {
        return webAppPropertiesLoader;
    }
}
