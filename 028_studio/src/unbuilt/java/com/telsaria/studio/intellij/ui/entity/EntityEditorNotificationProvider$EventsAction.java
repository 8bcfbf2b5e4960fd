package com.telsaria.studio.intellij.ui.entity;

import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.ActionPlace;
import com.telsaria.studio.intellij.action.creation.entitylistener.CreateEntityListenerAction;
import com.telsaria.studio.intellij.indexing.bean.BeanSearch;
import com.telsaria.studio.intellij.ui.CubaEditorNotificationPanel;
import com.telsaria.studio.intellij.ui.PresentationWrapper;
import com.intellij.lang.jvm.JvmParameter;
import com.intellij.lang.jvm.types.JvmType;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiType;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.search.GlobalSearchScopesCore;
import com.intellij.testFramework.TestDataProvider;
import com.intellij.util.PsiNavigateUtil;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Popup of project methods that handle EntityChangedEvent for this entity. Each item keeps a smart
 * pointer, so it can still be resolved after PSI changes made once the list was built.
 */
public class EntityEditorNotificationProvider$EventsAction extends CubaEditorNotificationPanel.PopupActionInfo<PresentationWrapper<SmartPsiElementPointer>> {

        public static final String CAPTION = EntityResourceBundle.message("EntityEditorNotificationProvider.events");
        public static final Icon ICON = CubaIcons.EVENT_ICON;

        private EntityPsi entityPsi;
        private Project project;
        private boolean allowCreate;

        public EntityEditorNotificationProvider$EventsAction(EntityPsi entityPsi, Project project, boolean allowCreate) {
            this.entityPsi = entityPsi;
            this.project = project;
            this.allowCreate = allowCreate;
        }

        @Override
        protected List<PresentationWrapper<SmartPsiElementPointer>> getItems() {
            BeanSearch beanSearch = BeanSearch.getInstance(project);
            SmartPointerManager pointerManager = SmartPointerManager.getInstance(project);
            List<PresentationWrapper<SmartPsiElementPointer>> events = new ArrayList<>();
            // Walks bean classes in production scope only and skips non-writable ones. The
            // callback always returns true, so the walk never stops early.
            beanSearch.walkBeanDefinitionClasses(GlobalSearchScopesCore.projectProductionScope(project),
                    bean -> {
                        PsiClass pc = (PsiClass) bean;
                        if (!pc.isWritable()) return true;
                        for (PsiMethod method : pc.getMethods()) {
                            if (isEntityChangedMethod(method)) {
                                SmartPsiElementPointer smartTypePointer = pointerManager.createSmartPsiElementPointer(method);
                                PsiClass containingClass = method.getContainingClass();
                                if (containingClass == null)
                                    continue;
                                String name = containingClass.getName();
                                // The label is "ClassName#methodName", e.g.
                                // "OrderListener#onOrderChanged".
                                PresentationWrapper<SmartPsiElementPointer> wrapper = new PresentationWrapper<SmartPsiElementPointer>(smartTypePointer, name + "#" + method.getName());
                                events.add(wrapper);
                            }
                        }
                        return true;
                    });
            return events;
        }

        /**
         * Matches a method with exactly one parameter of type EntityChangedEvent or a subclass,
         * whose first type argument resolves to this entity class. A raw type, an unresolved type
         * or a wildcard argument never matches.
         */
        private boolean isEntityChangedMethod(PsiMethod method) {
            JvmParameter[] parameters = method.getParameters();
            if (parameters.length != 1) return false;
            JvmType type = parameters[0].getType();
            if (!(type instanceof PsiClassType)) return false;
            PsiClass psiClass = ((PsiClassType) type).resolve();
            if (psiClass == null)
                return false;
            String entityChangedEvent = "com.telsaria.cuba.core.app.events.EntityChangedEvent";
            if (MetadataUtil.isDeepInheritor(psiClass, entityChangedEvent, true)) {
                PsiType[] parameters1 = ((PsiClassType) type).getParameters();
                if (parameters1.length <= 0) return false;
                PsiType psiType = parameters1[0];
                if (psiType instanceof PsiClassType) {
                    return entityPsi.getPsiClass().equals(((PsiClassType) psiType).resolve());
                }
                return false;
            }
            return false;
        }

        @Override
        protected void onSelectItem(@NotNull PresentationWrapper<SmartPsiElementPointer> selectedItem) {
            PsiNavigateUtil.navigate(selectedItem.getSource().getElement());
        }

        @NotNull
        @Override
        public Icon getIcon() {
            return ICON;
        }

        @NotNull
        @Override
        public String getCaption() {
            return CAPTION;
        }

        @Nullable
        @Override
        public String getCreateItemCaption() {
            // The create entry is offered only for Java files; returning null hides it.
            return allowCreate ? "Create EntityChangedEvent listener" : null;
        }

        @Override
        public String getNotFoundCaption() {
            return EntityResourceBundle.message("EntityEditorNotificationProvider.noEvents");
        }

        @Override
        protected void onCreateItem() {
            // The listener wizard runs with a data context built from the project alone.
            CreateEntityListenerAction action = new CreateEntityListenerAction();
            TestDataProvider provider = new TestDataProvider(project);
            action.actionPerformed(AnActionEvent.createFromDataContext(ActionPlace.CUBA_TREE.getPlace(), null, provider));
        }
    }
