/*
 * Supplies the entity editor's lifecycle-callback popup, one item per JPA-style lifecycle
 * annotation name. Items are resolved against the entity's class through
 * EntityEditorNotificationProvider.findLifecycleCallbackMethod. An item either jumps to the
 * existing annotated method or asks the generator to create one. The generator is looked up once
 * in the constructor, and a null generator limits the popup to callbacks that already exist.
 */
package com.telsaria.studio.intellij.ui.entity.toppanel;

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

public class LifecycleEventActionInfo extends CubaEditorNotificationPanel.PopupActionInfo<String> {

    /**
     * Fixed candidate list whose order is the popup order; each name is passed as-is to the method
     * lookup and to the generator.
     */
    private static final String[] POST_PRE_ANNOTATIONS = new String[] {
            "PostConstruct", "PostLoad", "PostPersist", "PostRemove", "PostUpdate",
            "PrePersist", "PreRemove", "PreUpdate"
    };

    public static final String CAPTION = EntityResourceBundle.message("EntityEditorNotificationProvider.lifecycleCallbacks");
    public static final Icon ICON = AllIcons.Nodes.Method;
    private LifecycleCallbackGenerator generator;
    private EntityPsi entityPsi;

    public LifecycleEventActionInfo(EntityPsi entityPsi) {
        this.entityPsi = entityPsi;
        // May be null, which getItems and onSelectItem both check before use.
        generator = LifecycleCallbackGenerator.Companion.getInstance(entityPsi.getPsiClass());
    }

    @NotNull
    @Override
    public Icon getIcon() {
        return ICON;
    }

    @Nullable
    @Override
    public Icon getItemIcon(@NotNull Object item) {
        // The panel passes items as Object, so anything that is not an annotation name gets no
        // icon.
        if (!(item instanceof String)) {
            return null;
        }
        // An entry-point icon marks an annotation with no method yet, and the method icon marks
        // one already implemented.
        return EntityEditorNotificationProvider.findLifecycleCallbackMethod(entityPsi.getPsiClass(),((String) item)) == null ?
                AllIcons.Nodes.EntryPoints : getIcon();
    }

    @NotNull
    @Override
    public String getCaption() {
        return CAPTION;
    }

    @Override
    protected List<String> getItems() {
        // With a generator, all eight names are listed; without one, only names with an existing
        // method remain, e.g. only a PostLoad method present gives ["PostLoad"].
        return StreamEx.of(POST_PRE_ANNOTATIONS)
                .filter( annotationName -> generator != null || EntityEditorNotificationProvider.findLifecycleCallbackMethod(entityPsi.getPsiClass(), annotationName) != null)
                .toList();
    }

    @Override
    protected void onSelectItem(@NotNull String selectedItem) {
        PsiMethod annotatedLifecycleMethod = EntityEditorNotificationProvider.findLifecycleCallbackMethod(entityPsi.getPsiClass(), selectedItem);
        // Missing method: generate it when possible, otherwise selecting does nothing.
        if (annotatedLifecycleMethod == null) {
            if ((generator != null)) {
                generator.generate(entityPsi.getPsiClass(), selectedItem);
            }
        }
        else {
            PsiNavigateUtil.navigate(annotatedLifecycleMethod);
        }
    }

    @Override
    public String getNotFoundCaption() {
        return EntityResourceBundle.message("EntityEditorNotificationProvider.noLifecycleCallbacks");
    }
}
