/*
 * Holds the name of an HTML layout template and offers two picker actions: one opens a
 * ChoiceTemplateWindow to pick an existing template, and the other creates a new one. Creating a
 * template first checks that the project has a theme module or theme extension, then asks for a
 * name. NewTemplateListener turns that name into a path under the theme's layouts folder and
 * refuses files that already exist. It then calls createTemplate and stores the typed name as the
 * field value. createTemplate writes one placeholder div for each identified child of the
 * component passed at construction, but only when that component is an HtmlBox.
 */
package com.telsaria.studio.ui.sd.layout.components.htmltemplate;

import com.telsaria.studio.backend.appprops.AppProperties;
import com.telsaria.studio.backend.DeploymentService;
import com.telsaria.studio.backend.pm.ProjectGroups;
import com.telsaria.studio.common.FileOpener;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.InputConfirmListener;
import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.impl.HtmlBox;
import com.telsaria.studio.backend.pm.ProjectDescriptors;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang.StringUtils;

public class HtmlTemplateField extends PickerField {

    final Messages msg;

    App app;

    final Project project;
    AppProperties webAppPropertiesLoader;

    /**
     * The designer component a new template is generated for; only an HtmlBox contributes any
     * content to the written file.
     */
    private Component component;

    FileOpener ide;

    public HtmlTemplateField(final App app, Component component) {
        super();

        this.app = app;
        this.msg = app.getMessages();
        this.ide = app.getBean(FileOpener.class);
        this.project = app.getBean(Project.class);
        this.webAppPropertiesLoader = app.getBean(AppProperties.class);
        this.component = component;

        setCaption("template");
        setWidth("100%");
        setNullRepresentation("");

        PickerField.Action choiceTemplateAction = new PickerField.Action("choiceTemplateAction") {
            @Override
            protected void actionPerformed(Button.ClickEvent clickEvent,
                                           AbstractPickerField abstractPickerField) {
                // Each click builds a fresh window and passes it this field together with the app,
                // file opener and messages.
                ChoiceTemplateWindow choiceTemplateWindow = new ChoiceTemplateWindow(HtmlTemplateField.this, app, ide, msg);
                app.addWindow(choiceTemplateWindow);
            }
        };
        choiceTemplateAction.setIcon(FontAwesome.ELLIPSIS_H);
        choiceTemplateAction.setDescription(msg.getMessage("HtmlTemplateField.choiceTemplateActionDescr"));
        addAction(choiceTemplateAction);

        PickerField.Action newTemplateAction = new PickerField.Action("newTemplateAction") {
            @Override
            protected void actionPerformed(Button.ClickEvent clickEvent,
                                           AbstractPickerField abstractPickerField) {

                ProjectDescriptors projectDescriptors = app.getBean(ProjectDescriptors.class);
                // Templates live inside a theme, so with neither a theme module nor a theme
                // extension only a warning is shown and no name is asked for.
                if (!projectDescriptors.hasThemeModule()
                        && !projectDescriptors.hasThemeExtension()) {
                    app.showWarning(msg.getMessage("HtmlTemplateField.themeNotCreated"));
                } else {
                    app.showInputDialog(
                            msg.getMessage("HtmlTemplateField.templateName"),
                            msg.getMessage("HtmlTemplateField.templateNameDescr"),
                            null,
                            new NewTemplateListener()
                    );
                }
            }
        };
        newTemplateAction.setIcon(FontAwesome.PLUS);
        newTemplateAction.setDescription(msg.getMessage("HtmlTemplateField.newTemplateActionDescr"));
        addAction(newTemplateAction);

        // The field is mandatory unless the project's base group is an optional one; in that case
        // a blank value passes validation.
        if (!ProjectGroups.isOptionalGroup(this.project.getBaseProjectsGroup())) {
            setRequired(true);
            setRequiredError(msg.getMessage("HtmlTemplateField.requiredMessage"));
        }
    }

    class NewTemplateListener implements InputConfirmListener {

        public NewTemplateListener() {
        }

        /**
         * Returns false when the input is rejected, either because the name is blank or the file
         * already exists. Returns true only after the file has been written and the value set.
         */
        @Override
        public boolean onConfirm(String input) {
            if (StringUtils.isBlank(input)) {
                app.showWarning(msg.getMessage("HtmlTemplateField.templateNameIsRequired"));
                return false;
            }

            // The theme comes from the cuba.web.theme property, and the project's default theme
            // name is used when that property is blank or missing.
            String themeName = webAppPropertiesLoader.getProperty("cuba.web.theme");
            if (StringUtils.isBlank(themeName)) {
                themeName = ProjectDescriptors.getDefaultThemeName(project);
            }

            // The ".html" suffix is added only when it is absent: "main" becomes "main.html",
            // while "main.html" is kept unchanged.
            String fileName = input.endsWith(".html") ? input : input + ".html";
            // For input "main" and theme "halo" this resolves to <project
            // path>/modules/web/themes/halo/layouts/main.html.
            Path themePath = Paths.get(
                    project.getPath(),
                    "modules",
                    "web",
                    "themes",
                    themeName,
                    "layouts",
                    /* name with extension */
                    fileName);

            // An existing file is never overwritten; the warning shows the full path and the
            // dialog input is rejected.
            if (Files.exists(themePath)) {
                app.showWarning(msg.formatMessage("HtmlTemplateField.fileAlreadyExists", new Object[]{themePath}));
                return false;
            }

            createTemplate(themePath);

            // The value is the name as typed, without the added suffix, so "main" is stored rather
            // than "main.html".
            setValue(input);

            return true;
        }
    }

    /**
     * Walks all descendants of an HtmlBox and appends one line per Identifiable child whose
     * component id is not blank. Children with ids "header" and "body" yield two lines, <div
     * location="header"></div> and <div location="body"></div>. Any other component, or one with
     * no ids, produces an empty file.
     */
    final void createTemplate(Path themePath) {
        StringBuilder templateContent = new StringBuilder();

        if (component instanceof HtmlBox) {
            ModelHelper.acceptChildrenRecursively((HtmlBox) component, child -> {
                if (!(child instanceof Identifiable)) {
                    return;
                }
                if (StringUtils.isBlank(((Identifiable) child).getComponentId())) {
                    return;
                }
                templateContent
                        .append("<div location=\"")
                        .append(((Identifiable) child).getComponentId())
                        .append("\"></div>\n");
            });
        }

        // The file is written through DeploymentService rather than directly through java.nio.
        DeploymentService deploymentService = app.getBean(DeploymentService.class);
        deploymentService.writeFile(themePath, templateContent.toString());
    }

    public Project getProject() {
        return project;
    }

    public AppProperties getWebAppPropertiesLoader() {
        return webAppPropertiesLoader;
    }
}
