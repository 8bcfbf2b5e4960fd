package com.telsaria.studio.intellij.ui.entity;

import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.intellij.action.entity.LifecycleCallbackGenerator;
import com.telsaria.studio.intellij.ui.CubaEditorNotificationPanel;
import com.intellij.icons.AllIcons;
import com.intellij.psi.PsiMethod;
import com.intellij.util.PsiNavigateUtil;

import java.util.List;

import javax.swing.Icon;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Popup of the entity's JPA lifecycle callbacks. Selecting an existing one navigates to it;
 * selecting a missing one generates it when a generator is available.
 */
public class EntityEditorNotificationProvider$LifecycleEventActionInfo extends CubaEditorNotificationPanel.PopupActionInfo<String> {

        public static final String CAPTION = EntityResourceBundle.message("EntityEditorNotificationProvider.lifecycleCallbacks");
        public static final Icon ICON = AllIcons.Nodes.Method;

        private LifecycleCallbackGenerator generator;
        private EntityPsi entityPsi;

        EntityEditorNotificationProvider$LifecycleEventActionInfo(EntityPsi entityPsi) {
            this.entityPsi = entityPsi;
            // The generator may be null. Then only callbacks that already exist are listed, and
            // nothing is generated.
            generator = LifecycleCallbackGenerator.getInstance(entityPsi.getPsiClass());
        }

        @NotNull
        @Override
        public Icon getIcon() {
            return ICON;
        }

        @Nullable
        @Override
        public Icon getItemIcon(@NotNull Object item) {
            if (!(item instanceof String)) return null;

            // Missing callbacks get the entry-points icon, existing ones the method icon.
            return EntityEditorNotificationProvider.findLifecycleCallbackMethod(entityPsi.getPsiClass(), (String)item) == null ? AllIcons.Nodes.EntryPoints : getIcon();
        }

        @NotNull
        @Override
        public String getCaption() {
            return CAPTION;
        }

        @Override
        protected List<String> getItems() {
            // Without a generator, only annotations that already have a method remain.
            return StreamEx.of(EntityEditorNotificationProvider.POST_PRE_ANNOTATIONS)
                            .filter(annotation -> (generator != null) || (EntityEditorNotificationProvider.findLifecycleCallbackMethod(entityPsi.getPsiClass(), annotation) != null))
                            .toList();
        }

        @Override
        protected void onSelectItem(@NotNull String selectedItem) {
            PsiMethod method = EntityEditorNotificationProvider.findLifecycleCallbackMethod(entityPsi.getPsiClass(), selectedItem);
            if (method == null) {
                if (generator != null) {
                    generator.generate(entityPsi.getPsiClass(), selectedItem);
                }
            } else {
                PsiNavigateUtil.navigate(method);
            }
        }

        @Override
        public String getNotFoundCaption() {
            return EntityResourceBundle.message("EntityEditorNotificationProvider.noLifecycleCallbacks");
        }
    }
