/*
 * Directory-mode browse window that lets the user pick a source folder and writes the choice back
 * into the owning ReferencePackageField. When the selection changes, a label shows the folder as a
 * dotted package name or a slash path, and Select is enabled only for directories. Select rebuilds
 * the field text, keeps a leading slash, and appends the current member when the owner asks for
 * it. Roots are limited to the workspace source path, or to subPath, when that folder exists.
 */
package com.telsaria.studio.ui.common;

import com.telsaria.studio.common.FileTypes;
import com.telsaria.studio.common.LocalMessages;
import com.telsaria.studio.ui.newproject.BrowseWindowBase;
import com.vaadin.data.Property;
import com.vaadin.ui.Button;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

class ReferenceBrowseWindow extends BrowseWindowBase {

    final ReferencePackageField owner;

    public ReferenceBrowseWindow(ReferencePackageField owner) {
        super(owner.msgs, owner.app, owner.app.getBean(LocalMessages.class));
        this.owner = owner;
        // In dot mode the captions refer to packages; otherwise the base class's captions stay.
        if (owner.suggestOnDot) {
            setCaption(messages.getMessage("WorkspaceBrowseWindow.selectPackage"));
            selectedCaptionLabel.setValue(messages.getMessage("WorkspaceBrowseWindow.selectedPackage"));
        }
        extraComponent.setVisible(false);
        setDirectoryMode(true);

        addSelectionChangeListener((Property.ValueChangeListener & Serializable) event -> {
            File value = (File) event.getProperty().getValue();
            if (value == null) {
                getSelectedPathLabel().setValue("<none>");
                getSelectButton().setEnabled(false);
                getOpenButton().setEnabled(false);
                return;
            }
            getSelectedPathLabel().setValue(toPackageName(value));
            // Open depends only on the file type being recognised, while Select below needs a
            // directory.
            boolean known = FileTypes.isKnown(value);

            getSelectButton().setEnabled(value.isDirectory());
            getOpenButton().setEnabled(known);
        });
        addSelectListener((Button.ClickListener & Serializable) event -> {
            String name = getSelectedName();
            if (StringUtils.isBlank(name)) return;

            // In path mode a leading slash the user typed is kept; dot mode never adds one.
            final String prefix =
                    !owner.suggestOnDot && StringUtils.startsWith(owner.textField.getValue(), "/") ? "/" : "";
            String path = prefix + name;
            if (owner.includeMember) {
                final String member = owner.getMemberName();
                // Example: in dot mode with field text 'a.b.Old' and selected name N, the field
                // becomes N followed by '.Old'.
                if (StringUtils.isNotEmpty(member)) path += (owner.suggestOnDot ? "." : "/") + member;
            }

            owner.textField.setValue(path);
        });
    }

    private String toPackageName(final File file) {
        // The path is always taken relative to the workspace source path, even when the root comes
        // from subPath, so a folder outside it gives a name with '..' segments.
        final String relative = owner.workspace.getSrcPath().relativize(file.toPath()).toString();
        if (owner.suggestOnDot) {
            // Both slash kinds become dots, so 'com/acme' or 'com\acme' gives 'com.acme'.
            return relative.replaceAll("[/\\\\]", ".");
        } else {
            return relative.replace('\\', '/');
        }
    }

    @Override
    protected List<File> getRootFiles() {
        if (owner.workspace != null && owner.workspace.getProject() != null) {
            //try restrict to provided subPath if provided
            Path srcPath = owner.workspace.getSrcPath();
            // When subPath is set it replaces the source root; if the resolved folder does not
            // exist, the base class's roots are used instead.
            if (StringUtils.isNotBlank(owner.subPath)) {
                srcPath = owner.workspace.resolvePath(owner.subPath);
            }
            // The single root is wrapped in an ArrayList so the returned list can be modified,
            // which singletonList alone does not allow.
            return (srcPath != null && Files.exists(srcPath))
                    ? new ArrayList<>(Collections.singletonList(srcPath.toFile()))
                    : super.getRootFiles();
        } else {
            return super.getRootFiles();
        }
    }
}
