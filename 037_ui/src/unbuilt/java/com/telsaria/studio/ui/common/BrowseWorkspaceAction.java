/*
 * Picker action that opens a directory browser for a ReferencePackageField, preselecting the
 * folder named by the field's current text.
 */
package com.telsaria.studio.ui.common;

import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;

import org.apache.commons.lang.StringUtils;

class BrowseWorkspaceAction extends AbstractPickerField.Action {

    final ReferencePackageField owner;

    public BrowseWorkspaceAction(ReferencePackageField owner) {
        super("showWorkspaceBrowseAction");
        this.owner = owner;
        setIcon(FontAwesome.ELLIPSIS_H);
    }

    @Override
    protected void actionPerformed(Button.ClickEvent event, AbstractPickerField source) {
        // Without a workspace there is nothing to browse, so the click does nothing.
        if (owner.workspace == null) return; //do nothing
        final ReferenceBrowseWindow browseWindow = new ReferenceBrowseWindow(owner);
        final String value = owner.textField.getValue();
        if (StringUtils.isNotBlank(value)) {
            // In member mode the last segment is a member, so only the package part is resolved:
            // in dot mode, 'com.acme.Foo' resolves to the folder 'com/acme'.
            final String text = owner.includeMember ? owner.getPackageName() : value;
            browseWindow.selectFile(owner.workspace.resolvePath(text.replace('.', '/')).toFile());
        }
        owner.app.showWindow(browseWindow);
    }

}
