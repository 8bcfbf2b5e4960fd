/*
 * Opens the Java source of the datasource class named in the editor's "datasourceClass" field in
 * the IDE. It parses the class name, resolves its file the same way GenerateDsClassAction does,
 * and passes the path to the editor's file opener. It does not check that the file exists.
 */
package com.telsaria.studio.ui.sd.actions;

import com.telsaria.studio.common.ClassFileName;
import com.telsaria.studio.common.model.ScriptLanguage;
import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;

import java.nio.file.Path;

import org.apache.commons.lang.StringUtils;

class OpenInIdeAction extends AbstractPickerField.Action {

    /**
     * GenerateDsClassAction uses this id to find this action's button and enable it after writing
     * the class file.
     */
    static final String IDE_ACTION_ID = "dsClassIde";

    final DatasourceFieldFactory fieldFactory;

    OpenInIdeAction(DatasourceFieldFactory fieldFactory) {
        super(IDE_ACTION_ID);
        this.fieldFactory = fieldFactory;

        setIcon(FontAwesome.GEARS);
        setDescription("Open in IDE");
    }

    @Override
    protected void actionPerformed(Button.ClickEvent clickEvent, AbstractPickerField source) {
        String datasourceClassName = (String) fieldFactory.editor.fieldGroup.getField("datasourceClass").getValue();

        // An empty field gives nothing to resolve, so the user is told to enter the full class
        // name instead.
        if (StringUtils.isEmpty(datasourceClassName)) {
            fieldFactory.editor.app.showTrayNotification("Please enter datasource class full qualified name");
            return;
        }

        ClassFileName datasourceClassFileName = ClassFileName.parse(datasourceClassName);

        Path filePath = fieldFactory.editor.pathResolver.resolve(
                datasourceClassFileName.getFileName(ScriptLanguage.JAVA.getExt())
        );

        // The path is handed on without an existence check, so opening a class that has not been
        // generated yet is left to the file opener.
        fieldFactory.editor.fileOpener.open(filePath, 0);
    }
}
