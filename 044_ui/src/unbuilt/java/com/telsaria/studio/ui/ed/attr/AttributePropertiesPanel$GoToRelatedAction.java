package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.util.EditorType;
import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField$Action;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.fileEditor.impl.text.TextEditorProvider;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button$ClickEvent;

/**
 * Picker action that opens the source of the entity currently selected in the type field.
 */
@SuppressWarnings("serial")
    class AttributePropertiesPanel$GoToRelatedAction extends LookupPickerField$Action {

        public static final String ID = "goTo";

        final AttributePropertiesPanel panel;

        public AttributePropertiesPanel$GoToRelatedAction(AttributePropertiesPanel panel) {
            super(ID);

            this.panel = panel;
            setIcon(FontAwesome.ARROW_RIGHT);
            setDescription(EntityResourceBundle.message("AttributePropertiesPanel.goTo"));
        }

        @Override
        protected void actionPerformed(Button$ClickEvent event, Object target) {
            @SuppressWarnings("UnnecessaryLocalVariable")
            final Object relatedEntity = panel.props.getItemProperty("type").getValue();
            // invokeLater runs on the IntelliJ event dispatch thread, where editor navigation has
            // to happen.
            ApplicationManager.getApplication().invokeLater(() -> {
                PsiClass targetClass = null;
                if (relatedEntity instanceof EntityPsi) {
                    targetClass = ((EntityPsi) relatedEntity).getPsiClass();
                }
                // Basic datatypes, and entities without a PSI class, have nothing to open.
                if (targetClass == null) return;
                VirtualFile toSelect = targetClass.getContainingFile().getVirtualFile();
                FileEditorManager fileEditorManager = FileEditorManager.getInstance(panel.project);
                OpenFileDescriptor openFileDescriptor =
                        new OpenFileDescriptor(panel.project, toSelect);
                openFileDescriptor.navigate(true);

                // Writable files open in the entity properties editor; read-only ones fall back to
                // the plain text editor.
                if (toSelect.isWritable()) {
                    fileEditorManager.setSelectedEditor(toSelect, EditorType.ENTITY_PROPERTIES.getId());
                } else {
                    fileEditorManager.setSelectedEditor(toSelect,
                            TextEditorProvider.getInstance().getEditorTypeId());
                }
            });
        }
    }
