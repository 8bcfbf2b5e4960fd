package com.telsaria.studio.intellij.ui.sd.designer.prop.edit;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.model.LocMessage;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.intellij.ui.locmessage.LocMessageEditor;
import com.telsaria.studio.intellij.ui.locmessage.LocMessageField;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.TextAccessor;

import javax.annotation.Nullable;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;

public class ScreenLocMessageField extends LocMessageField {
    private Screen screen;
    private LocMessageEditor.CommitListener commitListener;

    public ScreenLocMessageField(Project project, Screen screen) {
        this(project, screen, null);
    }

    public ScreenLocMessageField(Project project, Screen screen, @Nullable LocMessageEditor.CommitListener commitListener) {
        super(project);
        this.screen = screen;
        if (commitListener != null) {
            this.commitListener = commitListener;
        } else {
            // Without a supplied listener, committed messages are written back into this field's
            // own text.
            this.commitListener = new CommitToField(this);
        }
    }

    @Nullable
    @Override
    protected LocMessageEditor createEditor() {
        Module module = screen.getModule();
        LocMessageLoader loader = LocMessageLoader.getInstance(project);
        String msgPack = screen.getMessagesPack();
        String value = getText();
        // With no module, or a pack check that fails and shows a warning, no editor is opened.
        if (module == null || !checkMessage(msgPack, value)) {
            return null;
        }

        LocMessage loc = null;
        boolean isMainPack = false;
        // With empty text, loc stays null and the editor starts without a message.
        if (StringUtil.isNotEmpty(value)) {
            String defaultValue = null;
            if (value.startsWith("mainMsg://")) {
                String msg = value.substring("mainMsg://".length());
                defaultValue = msg;
                loc = loader.loadMainMessage(module, msg);
                isMainPack = true;
            } else {
                if (value.startsWith("msg://")) {
                    defaultValue = value.substring("msg://".length());
                } else {
                    defaultValue = value;
                }
                loc = loader.loadMessage(module, msgPack, defaultValue);
            }
            String naturalMessage = StudioUtils.makeNaturalMessage(defaultValue);

            // A message that is missing or has no values is replaced by a default built from the
            // key and its natural form.
            if (loc == null || MapUtils.isEmpty(loc.getValues())) {
                loc = LocMessage.createDefaultMsg(defaultValue, naturalMessage);
            }
        }
        LocMessageEditor.Builder builder = LocMessageEditor.editMessage(module, loc)
                .inMessagePack(msgPack)
                .withListener(commitListener)
                .allowSwitchToMainPack();
        if (isMainPack) {
            builder.mainMsgPackAsDefault();
        }
        return builder.build();
    }

    private boolean checkMessage(String pack, String value) {
        if (Strings.isNullOrEmpty(pack) && !StringUtils.startsWith(value, "mainMsg://")) {
            CubaNotificationsManager.showNotification("Empty message pack name",
                    NotificationType.WARNING,
                    project);
            return false;
        }
        return true;
    }

    public static class CommitToField implements LocMessageEditor.CommitListener {
        private TextAccessor field;

        public CommitToField(TextAccessor field) {
            this.field = field;
        }

        @Override
        public void afterCommit(String msg) {
            field.setText(msg);
        }
    }
}
