/*
 * Picker field that holds the name of an HTML layout template for the given component and offers
 * two actions beside it. The choose action opens a ChoiceTemplateWindow that writes the picked
 * name back into this field. The new action first checks that a theme extension or custom theme
 * exists, then asks for a name and hands it to NewTemplateListener. That listener reads the
 * package-visible project, properties, StudioProject and search fields directly and calls
 * createTemplate and setValue, so those members must stay reachable from the package.
 */
package com.telsaria.studio.ui.sd.layout.components.htmltemplate;

import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.pm.ThemeManager;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.ui.app.MainUi;
import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.impl.HtmlBox;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class HtmlTemplateField extends PickerField {

    /**
     * The layout component being edited; createTemplate only walks it when it is an HtmlBox.
     */
    private Component component;

    /**
     * Read directly by NewTemplateListener to look up the web theme.
     */
    AppPropertiesFacade appPropertiesFacade;

    final StudioProject studioProject;

    Project project;
    private final MainUi mainUi;
    final SearchHelper searchHelper;

    public HtmlTemplateField(MainUi mainUi, Project project, Component component) {
        this.project = project;
        this.mainUi = mainUi;
        appPropertiesFacade = AppPropertiesFacade.getInstance(project);
        this.component = component;
        searchHelper = SearchHelper.getInstance(project);
        // Kept for NewTemplateListener, which falls back to this project's default theme.
        this.studioProject = StudioProject.getInstance(project);

        setCaption("template");
        setWidth("100%");
        // A null value shows as an empty text instead of the word null.
        setNullRepresentation("");
        AbstractPickerField.Action choiceAction = new AbstractPickerField.Action("choiceTemplateAction") {
            @Override
            protected void actionPerformed(Button.ClickEvent event, AbstractPickerField field) {
                // A new window per click, so the template list reflects files as they are at that
                // moment.
                ChoiceTemplateWindow choiceTemplateWindow = new ChoiceTemplateWindow(project, HtmlTemplateField.this);
                mainUi.showWindow(choiceTemplateWindow);
            }
        };
        choiceAction.setIcon(FontAwesome.ELLIPSIS_H);
        choiceAction.setDescription(SdResourceBundle.message("HtmlTemplateField.choiceTemplateActionDescr"));
        addAction(choiceAction);

        AbstractPickerField.Action newAction = new AbstractPickerField.Action("newTemplateAction") {
            @Override
            protected void actionPerformed(Button.ClickEvent event, AbstractPickerField field) {
                ThemeManager themeManager = ThemeManager.getInstance(project);
                // Without a theme extension or custom theme the user only gets a notification and
                // no name dialog opens.
                if (!themeManager.isThemeExtensionExists() && !themeManager.isCustomThemeExists()) {
                    CubaNotificationsManager.showNotification(SdResourceBundle.message("HtmlTemplateField.themeNotCreated"));
                } else {

                    MainUi.getCurrentMainUi().showInputDialog(
                            SdResourceBundle.message("HtmlTemplateField.templateName"),
                            SdResourceBundle.message("HtmlTemplateField.templateNameDescr"),
                            null,
                            new NewTemplateListener(HtmlTemplateField.this));
                }
            }
        };
        newAction.setIcon(FontAwesome.PLUS);
        newAction.setDescription(SdResourceBundle.message("HtmlTemplateField.newTemplateActionDescr"));
        addAction(newAction);
    }

    /**
     * Walks every descendant of an HtmlBox and, for each Identifiable with a non-blank id, appends
     * one placeholder line: an id of header gives <div location="header"></div>. Components
     * without an id, and any component that is not an HtmlBox, add nothing.
     */
    final void createTemplate(@NotNull PsiDirectory templateDir) {
        StringBuilder stringBuilder = new StringBuilder();
        if (component instanceof HtmlBox) {
            ModelHelper.acceptChildrenRecursively(((HtmlBox) component), component1 -> {
                if (!(component1 instanceof Identifiable)) return;
                if (StringUtils.isBlank(((Identifiable) component1).getComponentId())) return;

                stringBuilder.append("<div location=\"").append(((Identifiable) component1).getComponentId()).append("\"></div>\n");
            });
        }
    }

    public Project getProject() {
        return project;
    }

    public AppPropertiesFacade getAppPropertiesFacade() {
        return appPropertiesFacade;
    }
}
