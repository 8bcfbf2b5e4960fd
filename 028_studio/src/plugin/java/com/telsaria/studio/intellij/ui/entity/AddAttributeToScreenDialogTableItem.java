/*
 * Holds one table row: a candidate container and whether the user checked it; the table model and
 * the dialog's buttons flip selected in place, and toString supplies the row label.
 */
package com.telsaria.studio.intellij.ui.entity;

import com.telsaria.studio.backend.ed.attr.AttributesContainerInfo;

import org.apache.commons.lang3.StringUtils;

class AddAttributeToScreenDialogTableItem {
    AttributesContainerInfo containerInfo;
    boolean selected;

    AddAttributeToScreenDialogTableItem(AttributesContainerInfo containerInfo, boolean selected) {
        this.containerInfo = containerInfo;
        this.selected = selected;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(containerInfo.getScreen().getId())
               .append(" : ")
               .append(containerInfo.getContainerType());
        // The container id is preferred; otherwise the zero-based order is shown one-based, so
        // order 0 reads "(1)", and -1 adds nothing.
        if (StringUtils.isNotEmpty(containerInfo.getContainerId())) {
            builder.append("(").append(containerInfo.getContainerId()).append(")");
        } else {
            if (containerInfo.getContainerOrder() != -1) {
                builder.append("(").append(containerInfo.getContainerOrder() + 1).append(")");
            }
        }

        return builder.toString();
    }
}
