/*
 * Maps a screen descriptor XML file onto IntelliJ's DOM model. Each getter binds one attribute or
 * child tag of the root element, and the static fromFile methods obtain that root from an XmlFile
 * through DomManager. When no compatible DOM description covers the file, fromFile returns null
 * and explains why, either as a warning shown to the user or as a debug log entry.
 */
package com.telsaria.studio.backend.screen.dommodel;

import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.screen.dommodel.resolver.ScreenReferenceResolver;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.psi.PsiClass;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.xml.Attribute;
import com.intellij.util.xml.Convert;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.DomFileDescription;
import com.intellij.util.xml.DomFileElement;
import com.intellij.util.xml.DomManager;
import com.intellij.util.xml.GenericAttributeValue;
import com.intellij.util.xml.SubTag;

import org.jetbrains.annotations.Nullable;

public interface ScreenItem extends DomElement {
    @Attribute("messagesPack")
    GenericAttributeValue<String> getMessagePack();

    @Attribute("caption")
    GenericAttributeValue<String> getCaption();

    @Attribute("focusComponent")
    GenericAttributeValue<String> getFocusComponent();

    @Attribute("datasource")
    GenericAttributeValue<String> getDatasource();

    @Attribute("lookupComponent")
    GenericAttributeValue<String> getLookupComponent();

    @Attribute("icon")
    GenericAttributeValue<String> getIcon();

    @Attribute("xmlns")
    GenericAttributeValue<String> getXmlns();

    /**
     * The extends value names another screen and is turned into that screen's ScreenItem by
     * ScreenReferenceResolver.
     */
    @Attribute("extends")
    @Convert(ScreenReferenceResolver.class)
    GenericAttributeValue<ScreenItem> getAncestorScreen();

    /**
     * The class attribute resolves to the controller's PsiClass; no explicit converter is declared
     * for it.
     */
    @Attribute("class")
    GenericAttributeValue<PsiClass> getController();

    @SubTag("dsContext")
    DsContextItem getDsContext();

    @SubTag("data")
    DataItem getData();

    @SubTag("actions")
    ActionsItem getActionItem();

    @SubTag("timers")
    TimersItem getTimersItem();

    @SubTag("dialogMode")
    DialogModeItem getDialogModeItem();

    @SubTag("layout")
    LayoutItem getLayoutItem();

    /**
     * Returns the root element when the DOM layer maps the file to ScreenItem, and null for a null
     * file or when no such mapping exists.
     */
    @Nullable
    static ScreenItem fromFile(@Nullable XmlFile file, boolean showNotification) {
        if (file == null) {
            return null;
        }

        DomManager domManager = DomManager.getDomManager(file.getProject());

        final DomFileElement<ScreenItem> fileElement = domManager.getFileElement(file, ScreenItem.class);
        if (fileElement != null) {
            return fileElement.getRootElement();
        }

        String baseWarningText = "DomFileElement<ScreenItem> is null for XmlFile: '" + file.getVirtualFile().getName() + "'. ";

        DomFileDescription<?> domDescription = domManager.getDomFileDescription(file);
        String warningText;
        // Two reasons are told apart: a description exists but declares an incompatible root
        // class, or there is none. A description with a compatible root class that still gave no
        // file element also gets the second text.
        if (domDescription != null && !ScreenItem.class.isAssignableFrom(domDescription.getRootElementClass())) {
            warningText = baseWarningText +
                    "Reason - there is a {@link DomFileDescription} that is responsible for the file, " +
                    "but its {@link DomFileDescription#getRootElementClass()} - " + domDescription.getRootElementClass() + "\n" +
                    " result is incompatible with domClass - " + ScreenItem.class + " parameter";
        } else {
            warningText = baseWarningText + "Reason - not found compatible DomFileDescription";
        }

        // With showNotification the warning reaches the user as a WARNING notification; otherwise
        // it is only logged at debug level.
        if (showNotification) {
            CubaNotificationsManager.showNotification(warningText, NotificationType.WARNING, file.getProject());
        } else {
            Logger.getInstance(ScreenItem.class).debug(warningText);
        }

        return null;
    }

    /**
     * Quiet variant that never shows a notification.
     */
    @Nullable
    static ScreenItem fromFile(@Nullable XmlFile file) {
        return fromFile(file, false);
    }
}
