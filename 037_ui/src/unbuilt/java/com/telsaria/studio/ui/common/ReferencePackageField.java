/*
 * Text picker for a package or path reference inside a workspace, combining autocompletion from
 * ReferenceSuggestionProvider with a browse action. The action, the browse window and the provider
 * read its package-private fields directly, so values set through the setters take effect at the
 * next suggestion or browse. suggestOnDot chooses the separator: a dot for packages, a slash for
 * paths.
 */
package com.telsaria.studio.ui.common;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.MenuSource;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.common.vaadin.StudioSuggestionExtension;
import com.telsaria.studio.ui.common.vaadin.picker.AutocompletePickerField;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;

public class ReferencePackageField extends AutocompletePickerField {

    final App app;
    final Messages msgs;

    /**
     * Dot mode is the default; setSuggestOnDot also passes the value on to the suggestion
     * extension so that both stay in agreement.
     */
    boolean suggestOnDot = true;
    /**
     * When true, the last segment of the text is a member name, which browsing keeps.
     */
    boolean includeMember = false;

    MenuSource workspace;
    String subPath;

    private StudioSuggestionExtension suggestions;

    public ReferencePackageField(App app) {
        this.app = app;
        this.msgs = app.getMessages();

        // This must run before any call to setSuggestOnDot, which uses suggestions.
        setupSuggestions();

        addAction(new BrowseWorkspaceAction(this));
    }


    public void setWorkspace(MenuSource workspace) {
        this.workspace = workspace;
    }

    public void setSuggestOnDot(boolean suggestOnDot) {
        this.suggestOnDot = suggestOnDot;
        this.suggestions.setSuggestOnDot(suggestOnDot);
    }

    public void setSubPath(String subPath) {
        this.subPath = subPath;
    }

    public void setIncludeMember(boolean includeMember) {
        this.includeMember = includeMember;
    }

    private void setupSuggestions() {
        this.suggestions = new StudioSuggestionExtension(
                new ReferenceSuggestionProvider(this));
        this.suggestions.setCutEnterKeyHandler(true);
        // The cast goes through Object and requires textField to be a CodeEditor at runtime, or a
        // ClassCastException is thrown.
        this.suggestions.extend((CodeEditor) (Object) textField);
    }

    @Nonnull
    final String getPackageName() {
        // Returns the trimmed text before the last separator: 'a.b.C' gives 'a.b', and text with
        // no separator comes back whole.
        return StringUtils.trimToEmpty(StringUtils.substringBeforeLast(textField.getValue(), suggestOnDot ? "." : "/"));
    }

    @Nonnull
    final String getMemberName() {
        // Returns the trimmed text after the last separator: 'a.b.C' gives 'C', and text with no
        // separator gives an empty string.
        return StringUtils.trimToEmpty(StringUtils.substringAfterLast(textField.getValue(), suggestOnDot ? "." : "/"));
    }

}
