/*
 * Provides a table cell editor for a property that names a screen. Each setProperty call refills
 * an autocomplete combo box with the property's own options for the current component and screen.
 * The combo's extra action reads the typed id and finds the matching screen, first in the current
 * project and then in its base projects. If it finds one it opens that screen's PSI element;
 * otherwise it shows a notification.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyItem;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyOptionsHelper;
import com.telsaria.studio.intellij.util.swing.SFieldWithActions;
import com.telsaria.studio.ui.sd.layout.model.prop.ScreenComponentProperty;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.util.PsiNavigateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class SdIframeScreenEditor extends SdTextFieldEditor<SdAutoCompleteComboBoxWithActions> {
    /**
     * Reused across properties; setProperty clears it before refilling, so options left from a
     * previously edited property never carry over.
     */
    private List<String> options = new ArrayList<>();

    StudioProject studioProject;

    private SdIframeScreenEditor(@NotNull SdEditingListener listener, @NotNull Project project) {
        super(listener, project);

        studioProject = StudioProject.getInstance(project);
    }

    /**
     * The constructor is private, so this factory is the way to get the editor; the table cell
     * editor is passed in as the editing listener before being initialised with it.
     */
    public static SdTableCellEditor createForTable(Project project) {
        SdTableCellEditor tableEditor = new SdTableCellEditor();
        tableEditor.init(new SdIframeScreenEditor(tableEditor, project));
        return tableEditor;
    }

    @Override
    protected SdAutoCompleteComboBoxWithActions createEditorComponent() {
        return new SdAutoCompleteComboBoxWithActions(project, this,
                SdResourceBundle.message("ComboAction.screen.description"),
                new GoToScreenAction(this));
    }

    @Override
    public void setProperty(@NotNull SdPropertyItem propertyItem) {
        super.setProperty(propertyItem);

        options.clear();

        // Assumes the item holds a ScreenComponentProperty; any other property type fails here
        // with a ClassCastException.
        ScreenComponentProperty property = (ScreenComponentProperty) propertyItem.getProperty();

        options.addAll(
                SdPropertyOptionsHelper.getStringOptions(
                        property.getOptions(propertyItem.getComponent(), propertyItem.getScreen()),
                        property
                ));

        // The combo box gets the freshly filled list, so its completions always match the property
        // set last.
        editorComponent.setAutoCompletionItems(options);
    }

    private static class GoToScreenAction extends SFieldWithActions.FieldAction {
        final SdIframeScreenEditor editor;

        GoToScreenAction(SdIframeScreenEditor editor) {
            super("goToScreen",
                    SdResourceBundle.message("GoToScreenAction.description"),
                    AllIcons.General.ArrowRight);

            this.editor = editor;
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            // The text is read inside the deferred task, so it is whatever the field holds when
            // the task runs on the event thread, not when the action fired.
            ApplicationManager.getApplication().invokeLater(() -> {
                String text = editor.editorComponent.getText();

                // The current project is checked first by exact id; base projects are searched
                // only when it has no match.
                Screen screen = editor.studioProject.getScreen(text);
                if (screen == null) {
                    // look the screen up in all base projects
                    screen = (Screen) StreamEx.of(editor.studioProject.allBaseProjects())
                            .map(BaseProject::getScreens)
                            .map(screens -> screens.stream()
                                    .filter(s -> Objects.equals(text, s.getId()))
                                    .findFirst().orElse(null))
                            .nonNull()
                            .findFirst()
                            .orElse(null);
                }

                if (screen != null) {
                    PsiNavigateUtil.navigate(screen.getPsiElement());
                } else {
                    // Reached when neither the current project nor any base project has a screen
                    // with that id.
                    CubaNotificationsManager.showNotification(
                            SdResourceBundle.message("GoToScreenAction.empty.message"));
                }
            });
        }
    }
}
