/*
 * Close callback of the new-module confirmation. On confirm it stops a running database, sets the
 * parent's project property to true by bean reflection, applies a history action and reports the
 * new module.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectNavigatorContent;

import com.telsaria.studio.common.CommonUtils;
import com.telsaria.studio.common.events.EntityListenerHistoryAction;
import com.telsaria.studio.common.events.HistoryEvent;
import com.telsaria.studio.ui.common.CloseListener;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;

import org.apache.commons.lang.StringUtils;

class ModuleCreateConfirmListener implements CloseListener {

    final ModuleCreateListener parent;

    ModuleCreateConfirmListener(ModuleCreateListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClose(boolean confirmed) {
        // A declined dialog leaves the project and the button untouched.
        if (!confirmed) {
            return;
        }

        if (CommonUtils.isRunning(parent.owner.userSession.getStatus())) {
            parent.owner.projectUpdater.stopDatabase();

            try {
                // Waits three seconds after the stop request before the project is changed; an
                // interrupt only shortens the wait.
                Thread.sleep(3000);
            } catch (InterruptedException e) {/*ignore*/}
        }

        // The action is built before the setter runs and applied only after it. A reflection
        // failure therefore throws before anything is applied or reported.
        EntityListenerHistoryAction action = new EntityListenerHistoryAction(parent.owner.project, this);
        try {
            // switch the module on through the project's bean property setter
            BeanInfo beanInfo = Introspector.getBeanInfo(parent.owner.project.getClass());
            PropertyDescriptor pp = null;
            // For propertyName desktopClient, the matching descriptor's write method is
            // setDesktopClient.
            for (PropertyDescriptor p : beanInfo.getPropertyDescriptors()) {
                if (parent.propertyName.equals(p.getName())) {
                    pp = p;
                    break;
                }
            }

            // This exception is thrown inside the try, so it reaches the caller wrapped again as
            // Reflection exception.
            if (pp == null)
                throw new RuntimeException("Property " + parent.propertyName + " not found in Project class");

            pp.getWriteMethod().invoke(parent.owner.project, true);
        } catch (Exception e) {
            throw new RuntimeException("Reflection exception", e);
        }
        action.apply(parent.owner.eventBus);

        // capitalize raises only the first letter, so web toolkit becomes Web toolkit.
        String message = parent.owner.messages.getMessage("ProjectNavigatorContent.newModuleCreated", new Object[]{StringUtils.capitalize(parent.moduleName)});
        parent.owner.app.showTrayMessage(message);
        parent.owner.eventBus.post(new HistoryEvent(message));

        // Disabling the originating button stops the same module from being requested from it
        // again.
        parent.button.setEnabled(false);
    }
}
