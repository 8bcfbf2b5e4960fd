/*
 * Text field for a layout's HTML template name, with two picker actions. The ellipsis action opens
 * ChoiceTemplateWindow, which reads this field's project and web app properties to find templates
 * and sets the chosen name back here. The plus action treats the typed value as a path and writes
 * a new template file. That file gets one location div for each identified child of the edited
 * component. The App supplies messages, the editor navigator, the project, the properties loader
 * and the file service as beans.
 */
package com.telsaria.studio.ui.sd.layout.components.htmltemplate;

import com.telsaria.studio.backend.FileService;
import com.telsaria.studio.backend.properties.WebAppPropertiesLoader;
import com.telsaria.studio.common.EditorNavigator;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.impl.HtmlBox;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Component;
import com.vaadin.ui.UI;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang.StringUtils;

public class HtmlTemplateField extends PickerField {

    final Messages msg;

    App app;

    final Project project;

    WebAppPropertiesLoader webAppPropertiesLoader;

    /**
     * The layout component being edited; only an HtmlBox gives the new template any content.
     */
    private Component component;

    EditorNavigator ide;



    public HtmlTemplateField(App app,  Component component) {
        this.app = app;
        this.msg = app.getMessages();
        this.ide = app.getBean(EditorNavigator.class);
        this.project = app.getBean(Project.class);
        this.webAppPropertiesLoader = app.getBean(WebAppPropertiesLoader.class);

        this.component = component;
        this.setCaption("template");
        this.setWidth("100%");
        this.setNullRepresentation("");

        AbstractPickerField.Action choiceTemplateAction = new AbstractPickerField.Action("choiceTemplateAction", app) {
            @Override
            public void execute() {
                HtmlTemplateField field = HtmlTemplateField.this;
                // Each click opens a new window bound to this field.
                UI.getCurrent().addWindow(new ChoiceTemplateWindow(field, field.app, field.ide, field.msg));
            }
        };
        choiceTemplateAction.setIcon(FontAwesome.ELLIPSIS_H);
        choiceTemplateAction.setDescription(msg.getMessage("HtmlTemplateField.choiceTemplateActionDescr"));
        this.addAction(choiceTemplateAction);

        AbstractPickerField.Action newTemplateAction = new AbstractPickerField.Action("newTemplateAction", app) {
            @Override
            public void execute() {
                HtmlTemplateField field = HtmlTemplateField.this;

                String val = (String) field.getValue();
                // Nothing is created while the field is blank.
                if (StringUtils.isBlank(val)){
                    return;
                }

                Path newFile = Paths.get(val);
                // A relative value is placed under the project's main web path.
                // An absolute value is used as given. The name is not given an
                // extension here.
                if (!newFile.isAbsolute()){
                    newFile = field.project.getMainWebPath().resolve(newFile);
                }
                field.createTemplate(newFile);
            }
        };
        newTemplateAction.setIcon(FontAwesome.PLUS);
        newTemplateAction.setDescription(msg.getMessage("HtmlTemplateField.newTemplateActionDescr"));
        this.addAction(newTemplateAction);
    }

    /**
     * Writes the skeleton to path through FileService. For an HtmlBox with nested children whose
     * ids are "header" and "body", the file gets two lines like <div location="header"></div>.
     * Children that are not Identifiable or have blank ids are skipped, and any other component
     * yields empty content.
     */
    final void createTemplate(Path path) {
        StringBuilder sb = new StringBuilder();
        if (component instanceof HtmlBox){
            ModelHelper.acceptChildrenRecursively((HtmlBox) component, c -> {
                if (!(c instanceof Identifiable)){
                    return;
                }
                String id = ((Identifiable) c).getComponentId();
                if (StringUtils.isBlank(id)){
                    return;
                }
                sb.append("<div location=\"").append(((Identifiable) c).getComponentId()).append("\"></div>\n");
            });
        }

        app.getBean(FileService.class).writeFile(path, sb.toString());
    }

    /**
     * Read by ChoiceTemplateWindow to find the project folder that holds the theme layouts.
     */
    public Project getProject() {
        return project;
    }

    /**
     * Read by ChoiceTemplateWindow for the cuba.web.theme property.
     */
    public WebAppPropertiesLoader getWebAppPropertiesLoader() {
        return webAppPropertiesLoader;
    }
}
