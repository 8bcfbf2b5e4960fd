/*
 * Asks for a template name and creates an HTML layout file for it in the current web theme's
 * layouts folder, then reports the name through a listener. The theme comes from the web module's
 * cuba.web.theme property, or the default theme when that is blank. OK closes the dialog only when
 * createTemplate succeeds. A blank name, a folder that cannot be created, an existing file of that
 * name or an I/O failure each show a notification and leave the dialog open. When the edited
 * component is an HtmlBox, the file gets one location div per named child.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.pm.ThemeManager;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.impl.HtmlBox;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBPanel;
import com.intellij.ui.components.JBTextField;
import com.vaadin.ui.Component;

import java.awt.BorderLayout;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class SdHtmlTemplateEditor$NewTemplateDialog extends CubaDialogWrapper {

    private JTextField nameField;
    private Component component;
    private Consumer<String> commitListener;
    private AppPropertiesFacade appPropertiesFacade;
    private StudioProject studioProject;

    SdHtmlTemplateEditor$NewTemplateDialog(Project project, Component component, Consumer<String> commitListener) {
        super(project);
        this.component = component;
        this.commitListener = commitListener;
        this.appPropertiesFacade = AppPropertiesFacade.getInstance(project);
        this.studioProject = StudioProject.getInstance(project);
        // init builds the center panel and so creates nameField; it must run before anything reads
        // that field.
        init();
        setTitle(SdResourceBundle.message("HtmlTemplateField.templateName"));
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        nameField = new JBTextField();

        JPanel panel = new JBPanel(new BorderLayout());
        panel.add(new JBLabel(SdResourceBundle.message("HtmlTemplateField.templateNameDescr")), BorderLayout.NORTH);
        panel.add(nameField, BorderLayout.CENTER);

        return panel;
    }

    @Override
    protected void doOKAction() {
        if (createTemplate(nameField.getText()))
            super.doOKAction();
    }

    @Nullable
    @Override
    public JComponent getPreferredFocusedComponent() {
        return nameField;
    }

    private boolean createTemplate(String templateName) {
        if (StringUtils.isBlank(templateName)) {
            CubaNotificationsManager.showNotification(SdResourceBundle.message("HtmlTemplateField.templateNameIsRequired"));
            return false;
        }

        String theme = appPropertiesFacade.getProperty(CubaModule.WEB, "cuba.web.theme");
        if (StringUtils.isBlank(theme)) {
            theme = ThemeManager.getDefaultTheme();
        }

        // For name "main" and theme "halo" the file is modules/web/themes/halo/layouts/main.html
        // under the project path; a name already ending in .html is not extended again.
        String fileName = templateName.endsWith(".html") ? templateName : templateName + ".html";
        Path path = Paths.get(studioProject.getPath(), "modules", "web", "themes", theme, "layouts");

        // Changes to the IntelliJ virtual file system must run inside a write action. The lambda's
        // boolean decides whether the listener is told and the dialog may close.
        if ((Boolean) ApplicationManager.getApplication().runWriteAction((Computable<Boolean>) () -> {
            try {
                VirtualFile directory = VfsUtil.createDirectoryIfMissing(path.toString());
                if (directory != null) {
                    // The directory is refreshed with its children reloaded, so the duplicate
                    // check below sees files created outside the IDE.
                    VfsUtil.markDirtyAndRefresh(false, false, true, directory);
                } else {
                    CubaNotificationsManager.showNotification("Failed to create directory " + path.toString());
                    return false;
                }

                // Names are compared exactly, so only an identical file name counts as taken.
                if (StreamEx.of(directory.getChildren()).anyMatch(child -> Objects.equals(fileName, child.getName()))) {
                    CubaNotificationsManager.showNotification(SdResourceBundle.message("HtmlTemplateField.fileAlreadyExists", fileName), project);
                    return false;
                }

                doCreateTemplate(directory.createChildData(this, fileName));
                return true;
            } catch (IOException e) {
                CubaNotificationsManager.showNotification("Failed to create file " + path.toString());
                return false;
            }
        })) {
            // The listener receives the name as typed, not fileName, so "main" is passed without
            // the .html ending.
            commitListener.accept(templateName);
            return true;
        }

        return false;
    }

    /**
     * Walks the descendants of an HtmlBox and writes one line for each Identifiable with a
     * non-blank id; a child with id header gives <div location="header"></div>. Any other
     * component leaves the saved file empty, and the visitor returns true in every case.
     */
    private void doCreateTemplate(@NotNull VirtualFile templateFile) throws IOException {
        StringBuilder result = new StringBuilder();
        if (component instanceof HtmlBox) {
            ModelHelper.acceptChildrenRecursively((HtmlBox) component, component -> {
                if (!(component instanceof Identifiable))
                    return true;
                if (StringUtils.isBlank(((Identifiable) component).getComponentId()))
                    return true;
                result.append("<div location=\"").append(((Identifiable) component).getComponentId()).append("\"></div>\n");
                return true;
            });
        }
        VfsUtil.saveText(templateFile, result.toString());
    }
}
