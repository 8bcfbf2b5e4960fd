/*
 * Dialog that edits one entity attribute through an AttributePropertiesPanel and writes it into
 * the class open in the given editor. The constructor stores its inputs, binds an EntityWriter to
 * the editor's class, sets the title and then calls init, which builds the panel. Pressing OK
 * first runs the panel's validation and stops on the first message. Otherwise doOKAction commits
 * the form, inserts the attribute inside a write command, moves the caret to the inserted element
 * and creates a localized message for the attribute name. A failure in commit or generation keeps
 * the dialog open and shows the error.
 */
package com.telsaria.studio.intellij.ui.entity;

import com.telsaria.studio.backend.ed.EntityWriter;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttributeModel;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.util.CacheHolder;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.ui.StudioMigPanel;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.telsaria.studio.intellij.ui.entity.attr.EntityAttributeBean;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.AttributePropertiesPanel;
import com.telsaria.studio.intellij.util.message.MessageUtils;
import com.intellij.CommonBundle;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.layout.CC;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EntityAttributeEditDialog extends CubaDialogWrapper {
    private static final Logger LOG = Logger.getInstance(EntityAttributeEditDialog.class);
    private final PsiManager psiManager;
    /**
     * When true the attribute is inserted at the editor's caret offset; otherwise the writer is
     * given -1.
     */
    private boolean isInsertInCaretPosition;

    private JPanel centerPanel;
    private final Entity entity;
    private final EntityAttribute attribute;
    /**
     * Created in init and null before it, which is why doOKAction checks it.
     */
    AttributePropertiesPanel propertiesPanel;

    /**
     * Bound once, to the class that getPsiClass found at construction time.
     */
    private final EntityWriter entityParser;

    private Editor editor;


    /**
     * Entity, editor and psiManager must be assigned before getPsiClass runs, and init comes last
     * because it reads entity and attribute.
     */
    public EntityAttributeEditDialog(Project project, Entity entity, EntityAttribute attribute, Editor editor, boolean isInsertInCaretPosition) {
        super(project);
        this.entity = entity;
        this.attribute = attribute;
        this.editor = editor;
        this.psiManager = PsiManager.getInstance(project);
        this.isInsertInCaretPosition = isInsertInCaretPosition;
        this.entityParser = EntityWriter.getInstance(getPsiClass());
        setTitle(EntityResourceBundle.message("EntityPropertiesPanel.createAttributeCaption"));
        init();

    }

    @Override
    public void init() {
        centerPanel = new StudioMigPanel();
        EntityModel model = MetadataUtil.ra(entity::getModel);
        propertiesPanel = new AttributePropertiesPanel(
                project,
                model,
                new EntityAttributeBean((EntityAttributeModel) attribute),
                new CacheHolder(),
                true,
                null);

        centerPanel.add(propertiesPanel, new CC().minWidth("para*30px"));
        // Re-packs the dialog whenever the panel changes size, so the window follows the panel's
        // content.
        propertiesPanel.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                pack();
                super.componentResized(e);
            }
        });

        super.init();
    }

    @Override
    protected void doOKAction() {
        if (propertiesPanel == null) {
            return;
        }
        try {
            // Copies the form values into the panel's attribute before it is read back below.
            propertiesPanel.commit();//update attribute

            EntityAttribute attribute = propertiesPanel.getAttribute();
            Entity entity = propertiesPanel.getEntity();
            PsiClass entityClass = getPsiClass();

            // Generation is skipped if any of the three is null, for example when the editor is
            // not an EditorEx and getPsiClass returns null.
            if (attribute != null && entityClass != null && entity != null) {
                // PSI edits must run inside a write command, which also makes the insertion a
                // single undoable step.
                WriteCommandAction.writeCommandAction(project).run(() -> doGenerate(entityClass, entity, attribute));
            }

            // A localization failure is logged and shown, but execution still reaches
            // super.doOKAction, so the dialog closes anyway.
            try {
                if (attribute != null && entityClass != null) {
                    MessageUtils.createEntityAttrLocalizeMessage(attribute.getName(), entityClass);
                }
            } catch (Exception e) {
                LOG.error(e);
                setErrorText("An error occurred during creating localized message for entity: " + entityClass.getQualifiedName());
            }

        } catch (Exception e) {
            setErrorText(ExceptionUtils.getMessage(e));
            return;
        }
        super.doOKAction();
    }

    @Override
    @NotNull
    protected List<ValidationInfo> doValidateAll() {
        return propertiesPanel.doValidateForm();
    }

    @Override
    @Nullable
    public JComponent getPreferredFocusedComponent() {
        return propertiesPanel.getPreferredFocusedComponent();
    }


    @Override
    @NotNull
    protected Action getOKAction() {
        return new AbstractAction(CommonBundle.getOkButtonText()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                List<ValidationInfo> infoList = doValidateAll();
                if (!infoList.isEmpty()) {
                    setErrorText(infoList.get(0).message);
                    return;
                }
                doOKAction();
            }
        };
    }


    /**
     * Returns null unless the editor is an EditorEx whose file is a class-owning PSI file; in that
     * case it returns the first class declared in that file.
     */
    private PsiClass getPsiClass() {
        PsiClass entityClass = null;
        if (editor instanceof EditorEx) {
            VirtualFile virtualFile = ((EditorEx) editor).getVirtualFile();
            PsiFile psiFile = psiManager.findFile(virtualFile);
            if (psiFile instanceof PsiClassOwner) {
                entityClass = ((PsiClassOwner) psiFile).getClasses()[0];
            }
        }

        return entityClass;
    }

    private void doGenerate(PsiClass entityClass, Entity entity, EntityAttribute attribute) {
        // With caret insertion on and the caret at offset 120, the writer gets 120; with it off,
        // the writer gets -1.
        PsiElement appendedElement = entityParser.addAttribute(entity, entityClass, attribute,
                isInsertInCaretPosition ? editor.getCaretModel().getOffset() : -1);

        // Moves the caret to the new element so the user sees it; a null result leaves the caret
        // where it was.
        if (appendedElement != null) {
            editor.getCaretModel().moveToOffset(appendedElement.getTextOffset());
        }

    }


    @Override
    @Nullable
    protected JComponent createCenterPanel() {
        return centerPanel;
    }
}
