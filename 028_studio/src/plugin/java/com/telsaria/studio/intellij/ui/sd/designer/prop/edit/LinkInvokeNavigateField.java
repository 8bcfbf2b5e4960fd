/*
 * A text field whose action treats its text as a method name: an empty name shows a warning and
 * returns no navigation context, while a non-empty name runs the given runnable and then asks the
 * navigator to find or create that method.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.intellij.ui.sd.designer.NavigateTextField;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.openapi.project.Project;

public class LinkInvokeNavigateField extends NavigateTextField {
    public LinkInvokeNavigateField(Project project, CodeNavigator navigator, Runnable runnable) {
        super(navigator);
        setAction((methodName) -> {
            if (Strings.isNullOrEmpty(methodName)) {
                CubaNotificationsManager.showNotification(SdResourceBundle.message("PropertyValueEditorWithSplit.invokeNeeded"),
                        project);
                return null;
            }
            // The runnable runs before the context is built, and only for a non-empty name.
            runnable.run();
            CodeNavigator.Context context = new CodeNavigator.Context();
            // The method takes the entity type as "item" and a String as "columnId", and
            // setCreate(true) lets the navigator create it if it is absent.
            context.setMethod(true).setName(methodName)
                    .addSignature("com.telsaria.cuba.core.entity.Entity", String.class.getName())
                    .setCreate(true)
                    .setParamNames("item", "columnId");
            return context;
        });
    }
}
