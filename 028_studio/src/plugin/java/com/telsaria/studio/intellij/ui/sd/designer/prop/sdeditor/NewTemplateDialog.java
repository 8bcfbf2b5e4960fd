/*
 * Dialog that asks for a template name and creates an HTML file for it in the current theme's
 * layouts folder under modules/web/themes. Pressing OK runs createTemplate, which validates the
 * name, resolves the theme, creates the folder if needed, rejects an existing file and writes a
 * starter body from doCreateTemplate. Only when the file is created does it call the commit
 * listener with the entered name and close; each failure shows a notification and leaves the
 * dialog open.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.pm.ThemeManager;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.impl.HtmlBox;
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

class NewTemplateDialog extends CubaDialogWrapper {

    /**
     * Layout component whose descendants' ids become location placeholders in the new file;
     * anything other than an HtmlBox yields an empty file.
     */
    private Component component;
    /**
     * Receives the template name as entered, and only after a file was created.
     */
    private Consumer<String> commitListener;
    private AppPropertiesFacade appPropertiesFacade;
    private StudioProject studioProject;
    private JTextField nameField;

    NewTemplateDialog(Project project, Component component, Consumer<String> commitListener) {
        super(project);
        this.component = component;
        this.commitListener = commitListener;
        this.appPropertiesFacade = AppPropertiesFacade.getInstance(project);
        this.studioProject = StudioProject.getInstance(project);

        init();
        setTitle(SdResourceBundle.message("HtmlTemplateField.templateName"));
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        nameField = new JBTextField();

        JPanel editableLink = new JBPanel(new BorderLayout());
        editableLink.add(new JBLabel(SdResourceBundle.message("HtmlTemplateField.templateNameDescr")), BorderLayout.NORTH);
        editableLink.add(nameField, BorderLayout.CENTER);
        return editableLink;
    }

    @Override
    protected void doOKAction() {
        // A false result keeps the dialog open so the user can correct the name.
        if (createTemplate(nameField.getText())) {
            super.doOKAction();
        }
    }

    @Nullable
    @Override
    public JComponent getPreferredFocusedComponent() {
        return nameField;
    }

    /**
     * Example: the name main with the theme property unset uses the default theme, creates
     * modules/web/themes/<theme>/layouts/main.html and passes main to the listener.
     */
    private boolean createTemplate(String templateName) {
        if (StringUtils.isBlank(templateName)) {
            CubaNotificationsManager.showNotification(
                    SdResourceBundle.message("HtmlTemplateField.templateNameIsRequired"));
            return false;
        }

        // The theme comes from the web module's cuba.web.theme property and falls back to the
        // project default when blank, the same rule the editor uses when it looks for templates.
        String themeName = appPropertiesFacade.getProperty(CubaModule.WEB, "cuba.web.theme");
        if (StringUtils.isBlank(themeName)) {
            themeName = ThemeManager.getDefaultTheme(studioProject);
        }

        // The suffix check is case-sensitive, so main becomes main.html, main.html stays as it is,
        // and main.HTML becomes main.HTML.html.
        String fileName = templateName.endsWith(".html") ? templateName : templateName + ".html";
        Path layoutsPath = Paths.get(studioProject.getPath(), "modules", "web", "themes", themeName, "layouts");
        boolean created =
                MetadataUtil.wa((Computable<Boolean>) () -> {
                    try {
                        //noinspection ConstantConditions
                        VirtualFile layoutsDirectory = VfsUtil.createDirectoryIfMissing(layoutsPath.toString());
                        if (layoutsDirectory == null) {
                            CubaNotificationsManager.showNotification("Failed to create directory " + layoutsPath.toString());
                            return false;
                        }
                        // Refreshes the folder's children from disk before the duplicate check, so
                        // a file created outside the IDE is not missed.
                        VfsUtil.markDirtyAndRefresh(false, false, true, layoutsDirectory);

                        // Names are compared exactly, case included, and only against the folder's
                        // direct children.
                        if (StreamEx.of(layoutsDirectory.getChildren())
                                .anyMatch(file -> Objects.equals(fileName, file.getName()))) {
                            CubaNotificationsManager.showNotification(SdResourceBundle.message("HtmlTemplateField.fileAlreadyExists", fileName),
                                    project);
                            return false;
                        }
                        // The file is created after the duplicate check and filled before
                        // returning, so an IOException from either step reports failure and no
                        // name is committed.
                        VirtualFile templateFile = layoutsDirectory.createChildData(this, fileName);
                        doCreateTemplate(templateFile);
                    } catch (IOException e) {
                        CubaNotificationsManager.showNotification("Failed to create file " + layoutsPath.toString());
                        return false;
                    }
                    return true;
                });
        if (created) {
            // The listener gets templateName, not fileName, so a name typed without the extension
            // is committed without it.
            commitListener.accept(templateName);
            return true;
        }

        return false;
    }

    /**
     * Writes one line <div location="id"></div> per Identifiable descendant with a non-blank id,
     * in visit order; for ids header and footer the file holds two such lines, and a blank id adds
     * nothing.
     */
    private void doCreateTemplate(@NotNull VirtualFile templateFile) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (component instanceof HtmlBox) {
            ModelHelper.acceptChildrenRecursively((HtmlBox) component, subComponent -> {
                if (!(subComponent instanceof Identifiable)) {
                    return;
                }
                String componentId = ((Identifiable) subComponent).getComponentId();
                if (StringUtils.isBlank(componentId)) {
                    return;
                }

                sb.append("<div location=\"")
                        .append(((Identifiable) subComponent).getComponentId())
                        .append("\"></div>\n");
            });
        }

        VfsUtil.saveText(templateFile, sb.toString());
    }
}
