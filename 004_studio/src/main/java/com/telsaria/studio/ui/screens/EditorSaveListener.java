/*
 * Caption-field action for the editor screen form: it loads the caption's localized message into
 * the owning layout's shared LocMessageEditor and opens that editor in a window.
 */
package com.telsaria.studio.ui.screens;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.vaadin.ui.Button;

import org.apache.commons.lang.StringUtils;

class EditorSaveListener implements LocalizableTextField.Action {
    final ScreenPresenter host;
    final Entity entity;
    final App app;
    final EditorScreenLayout owner;

    EditorSaveListener(EditorScreenLayout owner, ScreenPresenter host, Entity entity, App app) {
        this.owner = owner;
        this.host = host;
        this.entity = entity;
        this.app = app;
    }

    /**
     * Module and message path are read from the presenter on every click, so later changes there
     * are picked up; a null path is passed to editMessage as an empty string.
     */
    @Override
    public void actionPerformed(Button.ClickEvent event, String locMessage) {
        Module srcModule = host.getSrcModule();
        String messagePath = host.getMessagePath();
        owner.screenBuilder.editMessage(srcModule, StringUtils.defaultString(messagePath), locMessage,
                entity.getClassName() + " editor");
        app.showWindow(owner.screenBuilder);
    }
}
