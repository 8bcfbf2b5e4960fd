/*
 * Shows a modal dialog for editing an entity attribute and, when OK is pressed, writes that
 * attribute as a field into the Java class open in the supplied editor. init builds an
 * AttributePropertiesPanel from the entity's model and the attribute. The OK action commits the
 * panel, and doOKAction then reads back the attribute and entity and runs doGenerate inside a
 * write command. doGenerate asks EntityParser for the field, its annotations, methods and imports,
 * inserts them, and shortens class references. Last, a localized message is created for the
 * attribute when the class is a non-abstract entity.
 */
package com.telsaria.studio.intellij.ui.entity;

import com.telsaria.studio.backend.ed.EntityFieldGenerationInfo;
import com.telsaria.studio.backend.ed.EntityParser;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttributeModel;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.message.MessageSearchData;
import com.telsaria.studio.backend.util.message.MessageUtilsWrapper;
import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.telsaria.studio.intellij.ui.entity.attr.AddAttributeToEditedEntityHandler;
import com.telsaria.studio.intellij.ui.entity.attr.AttributePropertiesPanel;
import com.telsaria.studio.intellij.ui.entity.attr.EntityAttributeBean;
import com.telsaria.studio.intellij.ui.menu.CacheHolder;
import com.telsaria.studio.intellij.util.message.MessageUtils;
import com.intellij.codeInsight.generation.GenerateMembersUtil;
import com.intellij.codeInsight.generation.GenerationInfo;
import com.intellij.codeInsight.generation.PsiGenerationInfo;
import com.intellij.lang.jvm.JvmModifier;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.codeStyle.JavaCodeStyleManager;
import com.intellij.util.IncorrectOperationException;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EntityAttributeEditDialog extends CubaDialogWrapper{
    private final static Logger LOG = Logger.getInstance("#com.telsaria.studio.intellij.ui.entity.EntityAttributeEditDialog");

    private final PsiManager psiManager;
    private final PsiElementFactory elementFactory;
    /**
     * Fixed at construction. It picks between inserting at the editor's caret offset and inserting
     * into the class through PsiGenerationInfo.insert.
     */
    private boolean isInsertInCaretPosition;

    private JPanel centerPanel;

    private final Entity entity;
    private final EntityAttribute attribute;
    /**
     * Created in init. It is null until init runs, which is why doOKAction checks for null first.
     */
    AttributePropertiesPanel propertiesPanel;
    private final EntityParser entityParser;
    private Editor editor;

    /**
     * All fields are assigned before init() is called, because init reads entity, attribute and
     * project to build the panel.
     */
    public EntityAttributeEditDialog(Project project, Entity entity, EntityAttribute attribute, Editor editor, boolean insertInCaret) {
        super(project);
        this.entity = entity;
        this.attribute = attribute;

        this.entityParser = EntityParser.getInstance(project);

        this.editor = editor;
        this.psiManager = PsiManager.getInstance(project);
        this.elementFactory = PsiElementFactory.SERVICE.getInstance(project);

        this.isInsertInCaretPosition = insertInCaret;

        setTitle(EntityResourceBundle.message("EntityPropertiesPanel.createAttributeCaption"));
        setResizable(false);
        init();
    }

    @Override
    public void init() {
        centerPanel = new JPanel(new StudioMigLayout(new LC().insets("0px")));

        // The model comes from MetadataUtil.ra, wrapping entity::getModel as a Computable. The
        // result is cast to EntityModel and the attribute to EntityAttributeModel, so any other
        // concrete type throws ClassCastException during construction.
        EntityModel model = (EntityModel) MetadataUtil.ra((Computable) entity::getModel);
        propertiesPanel = new AttributePropertiesPanel(project, model, new EntityAttributeBean((EntityAttributeModel) attribute), new CacheHolder(),
                true, null);
        centerPanel.add(propertiesPanel, new CC().minWidth("para*30px"));

        // DialogWrapper.init calls createCenterPanel, so centerPanel must be built before this
        // call.
        super.init();
    }

    @Override
    protected void doOKAction() {
        if (propertiesPanel == null)
            return;

        try {
            // The panel's edits are committed first, so the attribute and entity read next reflect
            // what the user entered.
            propertiesPanel.commit();
            EntityAttribute attribute = propertiesPanel.getAttribute();
            Entity entity = propertiesPanel.getEntity();
            PsiClass psiClass = getPsiClass();
            // Generation runs only when all three values are present. For example, an editor that
            // is not an EditorEx gives a null class, so no field is written, yet the dialog still
            // closes.
            if (attribute != null && psiClass != null && entity != null) {
                // PSI changes need a write action. Running them as a single command also makes
                // them undoable in one step.
                WriteCommandAction.writeCommandAction(project).run(
                        () -> doGenerate(psiClass, entity, attribute)

                );
            }

            // Inner catch: when localization fails, the dialog shows error text and then still
            // reaches super.doOKAction and closes. The outer catch instead returns and keeps the
            // dialog open.
            try {
                if (attribute != null) {
                    processLocalizeMessages(attribute, psiClass);
                }
            } catch (Exception ex) {
                LOG.error(ex);
                setErrorText("An error occurred during creating localized message for entity: " + (psiClass == null ? "" : psiClass.getQualifiedName()) );
            }
        } catch (Exception ex) {
            setErrorText(ExceptionUtils.getMessage(ex));
            return;
        }
        super.doOKAction();
    }

    @NotNull
    @Override
    protected List<ValidationInfo> doValidateAll() {
        // Validation is left entirely to the panel, which must already exist when this is called.
        return propertiesPanel.doValidateForm();
    }

    @Nullable
    @Override
    public JComponent getPreferredFocusedComponent() {
        return propertiesPanel.getPreferredFocusedComponent();
    }

    @NotNull
    @Override
    protected Action getOKAction(){
        return new OkAction(){
            @Override
            protected void doAction(ActionEvent e) {
                // The panel is committed before the base OK handling runs, so validation and
                // doOKAction see the current input.
                propertiesPanel.triggerCommit();
                super.doAction(e);
            }
        };
    }

    private void processLocalizeMessages(EntityAttribute attribute, PsiClass psiClass) {
        // Only non-abstract entity classes get a message. The key is built from the class and the
        // attribute name, resolved through parseDescriptorMessage, then created.
        if (MetadataUtil.isEntity(psiClass) && !psiClass.hasModifier(JvmModifier.ABSTRACT)) {
            MessageSearchData searchData = new MessageUtils(project).parseDescriptorMessage(
                    MessageUtilsWrapper.createFullMessageKey(psiClass, attribute.getName()), psiClass
            );
            MessageUtils.createLocalizeMessage(project, searchData);
        }
    }

    private PsiClass getPsiClass() {
        // Only an EditorEx exposes its VirtualFile here; any other editor leads to a null result.
        if (editor instanceof EditorEx) {
            VirtualFile virtualFile = ((EditorEx) editor).getVirtualFile();
            PsiFile file = psiManager.findFile(virtualFile);
            if( file instanceof PsiJavaFile) {
                // Takes the first top-level class declared in the file.
                return ((PsiJavaFile) file).getClasses()[0];
            }
        }
        return null;
    }

    private void doGenerate( PsiClass psiClass, Entity entity, EntityAttribute attribute) {
        List<PsiGenerationInfo> newFields = new ArrayList<>();

        try {
            EntityFieldGenerationInfo generationInfo = entityParser.generateField(psiClass, entity, attribute);

            // A null generation result means EntityParser produced nothing, so nothing is inserted
            // and the caret is not moved.
            if (generationInfo == null) {
                return;
            }

            PsiField field = generationInfo.getField();

            // Annotation texts are looked up by field name in the generated map.
            final List<String> annotations = generationInfo.getGeneratedAnnotations().get(field.getName());
            for (String annotation : annotations) {
                // The field's context is used to resolve the annotation text. With a null anchor,
                // addAfter inserts it as the first child, so annotations [A, B] end up as B A on
                // the field.
                PsiAnnotation psiAnnotation = elementFactory.createAnnotationFromText(annotation, field.getContext());
                PsiModifierList modifierList = field.getModifierList();
                if (modifierList != null)
                    modifierList.addAfter(psiAnnotation, null);
            }

            PsiGenerationInfo<PsiField> newField = new PsiGenerationInfo<>(field);


            if (isInsertInCaretPosition) {
                // The caret offset picks the position in the containing file, and
                // insertMembersAtOffset returns the generation infos it actually inserted.
                int offset = editor.getCaretModel().getOffset();

                List<PsiGenerationInfo<PsiField>> fields = GenerateMembersUtil.insertMembersAtOffset(
                        psiClass.getContainingFile(),
                        offset,
                        Collections.singletonList(newField)
                );
                newFields.addAll(fields);
            } else {
                newField.insert(psiClass, null, false);
                newFields.add(newField);
            }

            // Methods and imports are added only after the field is in place.
            entityParser.insertMethods(psiClass, generationInfo.getMethodsToInsert());
            Set<String> imports = generationInfo.getImportsToInsert();
            for (String importPath : imports) {
                entityParser.addImport(psiClass, importPath);
            }
        } catch (IncorrectOperationException e) {
            // Logged, then rethrown so that doOKAction's outer handler shows the message and keeps
            // the dialog open.
            LOG.error(e);
            throw e;
        }
        // Moves the caret to the first inserted field.
        if (!newFields.isEmpty()) {
            ((GenerationInfo) newFields.get(0)).positionCaret(editor, false);
        }
        // Rewrites fully qualified references across the whole class into short names with
        // imports.
        JavaCodeStyleManager.getInstance(project).shortenClassReferences(psiClass);
    }

    @Override
    public void doCancelAction() {
        super.doCancelAction();
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        // Returns the panel built in init, or null if called before init.
        return centerPanel;
    }

    class AddAttributeHandler implements AddAttributeToEditedEntityHandler {

        private AddAttributeHandler() {
        }

        @Override
        public void addAttribute(EntityAttribute attribute) {

        }
    }
}
