/*
 * Describes a dialog button that shows the platform's standard Cancel text and closes the dialog
 * with the cancel exit code.
 */
package com.telsaria.studio.intellij.ui.dialog;

import com.intellij.CommonBundle;
import com.intellij.openapi.ui.DialogWrapper;

@Deprecated
public class DefaultCancelActionInfo  extends ActionInfo {
    public DefaultCancelActionInfo() {
        super(CommonBundle.getCancelButtonText(), DialogWrapper.CANCEL_EXIT_CODE);
    }
}
