/*
 * Provides a picker field for an HTML box's template name, with two actions: one opens
 * ChoiceTemplateWindow to pick an existing template, the other creates a new template file and
 * puts its name in the field. New files go into the layouts folder of the current theme under
 * modules/web/themes, with havana used when cuba.web.theme is blank. Each new file holds an empty
 * div with a location attribute for each identified child of the edited component. The window
 * reads the project and the theme properties back through the two getters.
 */
package com.telsaria.studio.ui.sd.layout.components.htmltemplate;

import com.telsaria.studio.backend.ProjectFileWriter;
import com.telsaria.studio.backend.config.WebAppPropertiesLoader;
import com.telsaria.studio.backend.theme.ThemeStatus;
import com.telsaria.studio.common.FileOpener;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.ConfirmCallback;
import com.telsaria.studio.ui.common.vaadin.PickerField;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.impl.HtmlBox;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.Component;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang.StringUtils;

public class HtmlTemplateField extends PickerField {

    final Messages msg;
    App app;
    final Project project;
    WebAppPropertiesLoader webAppPropertiesLoader;
    /**
     * Component being edited; createTemplate fills the new file only when this is an HtmlBox.
     */
    private Component component;
    FileOpener ide;

    public HtmlTemplateField(App app, Component component) {
        this.app = app;
        this.msg = app.getMessages();
        this.ide = app.getRequiredBean(FileOpener.class);
        this.project = app.getRequiredBean(Project.class);
        this.webAppPropertiesLoader = app.getRequiredBean(WebAppPropertiesLoader.class);
        this.component = component;

        setCaption("template");
        setWidth("100%");
        setNullRepresentation("");

        Action choiceTemplateAction = new Action("choiceTemplateAction") {
            @Override
            protected void actionPerformed(ClickEvent event, PickerField pickerField) {
                ChoiceTemplateWindow window = new ChoiceTemplateWindow(HtmlTemplateField.this, app, ide, msg);
                app.showWindow(window);
            }
        };
        choiceTemplateAction.setIcon(FontAwesome.ELLIPSIS_H);
        choiceTemplateAction.setDescription(msg.getMessage("HtmlTemplateField.choiceTemplateActionDescr"));
        addAction(choiceTemplateAction);

        Action newTemplateAction = new Action("newTemplateAction") {
            @Override
            protected void actionPerformed(ClickEvent event, PickerField pickerField) {
                ThemeStatus themeStatus = app.getRequiredBean(ThemeStatus.class);
                // Creation is refused with a tray message unless the theme is either created or
                // installed.
                if (!themeStatus.isThemeCreated() && !themeStatus.isThemeInstalled()) {
                    app.showTrayMessage(msg.getMessage("HtmlTemplateField.themeNotCreated"));
                } else {
                    app.createMessageDialog(
                            msg.getMessage("HtmlTemplateField.templateName"),
                            msg.getMessage("HtmlTemplateField.templateNameDescr"),
                            null,
                            new ConfirmCallback() {
                                @Override
                                public boolean onConfirm(String value) {
                                    // Returns false after a tray message for a blank name or for a
                                    // file that already exists, and returns true only once the
                                    // file is written and the field is set.
                                    if (StringUtils.isBlank(value)) {
                                        app.showTrayMessage(msg.getMessage("HtmlTemplateField.templateNameIsRequired"));
                                        return false;
                                    } else {
                                        String theme = webAppPropertiesLoader.getProperty("cuba.web.theme");
                                        if (StringUtils.isBlank(theme)) {
                                            theme = "havana";
                                        }

                                        // The .html suffix is added only when it is missing, so
                                        // "main" and "main.html" both name main.html; the field
                                        // receives the name exactly as typed.
                                        String fileName = value.endsWith(".html") ? value : value + ".html";
                                        Path path = Paths.get(project.getPath(), "modules", "web", "themes", theme, "layouts", fileName);
                                        // An existing template file is never overwritten.
                                        if (Files.exists(path)) {
                                            app.showTrayMessage(msg.getMessage("HtmlTemplateField.fileAlreadyExists", new Object[]{path}));
                                            return false;
                                        } else {
                                            createTemplate(path);
                                            setValue(value);
                                            return true;
                                        }
                                    }
                                }
                            }
                    );
                }
            }
        };
        newTemplateAction.setIcon(FontAwesome.PLUS);
        newTemplateAction.setDescription(msg.getMessage("HtmlTemplateField.newTemplateActionDescr"));
        addAction(newTemplateAction);
    }

    /**
     * Writes one line for each child anywhere below an HtmlBox that is Identifiable and has a
     * non-blank id, in the order ModelHelper visits them. A child with id okBtn gives <div
     * location="okBtn"></div>. For any other component, or an HtmlBox with no such children, the
     * file is written empty.
     */
    final void createTemplate(Path path) {
        StringBuilder sb = new StringBuilder();
        if (component instanceof HtmlBox) {
            ModelHelper.acceptChildrenRecursively((HtmlBox) component, child -> {
                if (!(child instanceof Identifiable)) return;
                if (StringUtils.isBlank(((Identifiable) child).getComponentId())) return;
                sb.append("<div location=\"")
                        .append(((Identifiable) child).getComponentId())
                        .append("\"></div>\n");
            });
        }

        ProjectFileWriter projectFileWriter = app.getRequiredBean(ProjectFileWriter.class);
        projectFileWriter.writeFile(path, sb.toString());
    }

    /**
     * ChoiceTemplateWindow uses this getter and the next one to find the project folders and the
     * configured theme.
     */
    public Project getProject() {
        return project;
    }

    public WebAppPropertiesLoader getWebAppPropertiesLoader() {
        return webAppPropertiesLoader;
    }
}
