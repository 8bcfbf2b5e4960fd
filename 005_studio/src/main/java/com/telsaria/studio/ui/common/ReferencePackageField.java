/*
 * A picker field for entering a reference to a package, written with dots, or to a folder path,
 * written with slashes, inside a Module's sources. Typing asks ReferenceSuggestionFactory for
 * suggestions for the current module. The ellipsis action opens a workspace browser rooted at the
 * module's source path, or at srcRootPath when that is set, and preselects the folder named by the
 * current text. Choosing a folder converts its path, relative to the module's source path, into
 * dotted or slashed form and writes it back. The file name part of the previous text can
 * optionally be kept at the end. Until setModule is called, suggestions are empty and browsing
 * does nothing.
 */
package com.telsaria.studio.ui.common;

import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.autocomplete.AutoCompleteSupport;
import com.telsaria.studio.ui.common.autocomplete.AutoCompleteSupportImpl;
import com.telsaria.studio.ui.common.autocomplete.ReferenceSuggestionFactory;
import com.telsaria.studio.ui.common.autocomplete.StudioSuggester;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.common.vaadin.StudioSuggestionExtension;
import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.AutocompletePickerField;
import com.telsaria.studio.ui.pm.WorkspaceBrowseWindow;
import com.vaadin.data.Property;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.vaadin.aceeditor.Suggestion;

public class ReferencePackageField extends AutocompletePickerField {

    private final App       app;
    private final Messages  msg;

    /**
     * In package mode dots are the separators; otherwise slashes are.
     */
    private boolean isPackageMode        = true;
    /**
     * When true, the last segment of the text is treated as a file name: it is left out when
     * preselecting the folder and re-appended after a new folder is chosen.
     */
    private boolean isFileNameToEnd      = false;

    private Module module;
    private String srcRootPath;

    private StudioSuggestionExtension suggestionExtension;

    public ReferencePackageField(App app) {
        this.app = app;
        msg = app.getMessages();
        initSuggestion();

        Action showWorkspaceBrowseAction = new ShowWorkspaceBrowseAction();

        addAction(showWorkspaceBrowseAction);
    }

    public void setModule(Module module) {
        this.module = module;
    }

    public void setPackageMode(boolean packageMode) {
        isPackageMode = packageMode;
        // Typing a dot opens suggestions only in package mode. This relies on initSuggestion
        // having already run in the constructor.
        suggestionExtension.setSuggestOnDot(isPackageMode);
    }

    public void setSrcRootPath(String srcRootPath) {
        this.srcRootPath = srcRootPath;
    }

    public void setFileNameToEnd(boolean fileNameToEnd) {
        isFileNameToEnd = fileNameToEnd;
    }

    private void initSuggestion() {
        suggestionExtension = new StudioSuggestionExtension(new StudioSuggester() {
            @Override
            public List<Suggestion> getSuggestions(String text, int cursor) {
                // Without a module there is nothing to suggest from, so an empty list is returned.
                if (module == null) {
                    return Collections.emptyList();
                }

                AutoCompleteSupport sender = new AutoCompleteSupportImpl(cursor, text);

                return ReferenceSuggestionFactory.requestHint(module, sender, isPackageMode);
            }
        });
        suggestionExtension.setCutEnterKeyHandler(true);
        // The cast goes through Object because the declared type of textField does not convert
        // directly; it succeeds only if the inherited field is a CodeEditor at runtime.
        suggestionExtension.extend((CodeEditor) (Object) textField);
    }

    private class ShowWorkspaceBrowseAction extends AbstractPickerField.Action {

        public ShowWorkspaceBrowseAction() {
            super("showWorkspaceBrowseAction");

            setIcon(FontAwesome.ELLIPSIS_H);
        }

        @Override
        protected void actionPerformed(Button.ClickEvent event, AbstractPickerField pickerField) {
            if (module == null) {
                return;
            }

            ReferenceBrowseWindow workspaceBrowseWindow = new ReferenceBrowseWindow();

            String value = textField.getValue();
            if (StringUtils.isNotBlank(value)) {
                // With a trailing file name, only the part before the last separator is
                // preselected. For example, "com.acme.Foo" gives "com.acme", which becomes
                // "com/acme" and is resolved through module.getReferencePath.
                String currRef = isFileNameToEnd ? getPackagePath() : value;

                // Dots are replaced in both modes, and slash paths pass through unchanged.
                workspaceBrowseWindow.setSelectedFile(module.getReferencePath(currRef.replace('.', '/')).toFile());
            }

            app.showWindow(workspaceBrowseWindow);
        }
    }

    private class ReferenceBrowseWindow extends WorkspaceBrowseWindow {
        public ReferenceBrowseWindow() {
            super(ReferencePackageField.this.msg, ReferencePackageField.this.app, ReferencePackageField.this.app.getBean(Config.class));
            if (isPackageMode) {
                setCaption(msg.get("WorkspaceBrowseWindow.selectPackage"));
                selectedPathLab.setValue(msg.get("WorkspaceBrowseWindow.selectedPackage"));
            }

            refreshFolderBtn.setVisible(false);
            setAllowCreateDirInRoot(true);

            setTreeChangeListener((Property.ValueChangeListener & Serializable) event -> {
                File dir = (File) event.getProperty().getValue();
                if (dir == null) {
                    getSelectedField().setValue("<none>");

                    getOkButton().setEnabled(false);
                    getRemoveFolderBtn().setEnabled(false);
                    return;
                }

                getSelectedField().setValue(resolveSelectedFolder(dir));

                boolean folderIsEmpty = StudioFiles.isFolderEmpty(dir);

                // OK is enabled only for directories, and removal only for empty folders.
                getOkButton().setEnabled(dir.isDirectory());
                getRemoveFolderBtn().setEnabled(folderIsEmpty);
            });

            addOkClickListener((Button.ClickListener & Serializable) btnClickEvent -> {

                String selectedFolder = getSelectedFolder();
                if (StringUtils.isBlank(selectedFolder)) {
                    return;
                }

                String newValue = "";
                // In folder mode a leading slash in the current text is kept. For example,
                // "/res/img" with "res/icons" selected gives "/res/icons".
                if (!isPackageMode && StringUtils.startsWith(textField.getValue(), "/")) {
                    newValue = "/";
                }

                newValue += selectedFolder;
                // The file name from the old text is re-appended. For example, old text
                // "com.acme.Foo" with "com.other" selected gives "com.other.Foo".
                if (isFileNameToEnd) {
                    String fileName = getFileName();
                    if (StringUtils.isNotEmpty(fileName)) newValue += (isPackageMode ? "." : "/") + fileName;
                }

                textField.setValue(newValue);

            });
        }

        private String resolveSelectedFolder(File dir) {
            // The path is always made relative to module.getSrcPath, even when the tree was rooted
            // at srcRootPath.
            String selectedFolder = module.getSrcPath().relativize(dir.toPath()).toString();

            if (isPackageMode) {
                // Both slash kinds become dots, so "com/acme" or "com\acme" gives "com.acme". In
                // folder mode backslashes are normalized to slashes.
                return selectedFolder.replaceAll("[/\\\\]", ".");
            }
            return selectedFolder.replace('\\', '/');
        }

        @Override
        protected List<File> getFileRoots() {
            // Without a module or project, or when the chosen root does not exist, the roots from
            // WorkspaceBrowseWindow are used instead.
            if (module == null || module.getProject() == null) {
                return super.getFileRoots();
            }
            Path rootPath = module.getSrcPath();
            if (StringUtils.isNotBlank(srcRootPath)) {
                rootPath = module.getReferencePath(srcRootPath);
            }

            // A single-element ArrayList is returned rather than the immutable singleton list
            // itself.
            return rootPath == null || !Files.exists(rootPath) ? super.getFileRoots() :
                    new ArrayList<>(Collections.singletonList(rootPath.toFile()));
        }
    }

    @Nonnull
    private String getPackagePath() {
        String ref = textField.getValue();

        // substringBeforeLast returns the whole text when there is no separator, so "Foo" gives
        // "Foo".
        String fileName = StringUtils.substringBeforeLast(ref, isPackageMode ? "." : "/");

        return StringUtils.trimToEmpty(fileName);
    }

    /**
     * Returns the trimmed part after the last separator; for example, "com.acme.Foo" in package
     * mode gives "Foo".
     */
    @Nonnull
    private String getFileName() {
        String ref = textField.getValue();
        // If there is no separator, the result is "" ("Foo" gives ""), and nothing is appended.
        String fileName = StringUtils.substringAfterLast(ref, isPackageMode ? "." : "/");

        return StringUtils.trimToEmpty(fileName);
    }
}
