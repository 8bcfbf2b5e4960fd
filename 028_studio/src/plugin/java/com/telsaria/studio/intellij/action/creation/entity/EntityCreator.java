/*
 * Generates a new entity Java class from the IDE's "Entity.java" J2EE file template and places it
 * in the model's package directory in the GLOBAL module. It applies the model to the generated
 * class and registers the class in a persistence XML file or the default config. It also adds a
 * serialVersionUID, then creates localized messages for the class and its attributes and posts an
 * EntityAddedEvent. create runs all of this in one named write command unless the caller already
 * holds write access. A failure while building the class is posted as an ExceptionEvent and gives
 * a null result.
 */
package com.telsaria.studio.intellij.action.creation.entity;

import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.EntityParser;
import com.telsaria.studio.backend.events.EntityAddedEvent;
import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.backend.model.base.BaseEntity;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.DirectoryUtil;
import com.telsaria.studio.backend.util.message.MessageSearchData;
import com.telsaria.studio.backend.util.message.MessageUtilsWrapper;
import com.telsaria.studio.intellij.util.message.LocalizedMessagesGenerator;
import com.telsaria.studio.intellij.util.message.MessageUtils;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.ide.fileTemplates.FileTemplateUtil;
import com.intellij.lang.jvm.JvmModifier;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.indexing.FileBasedIndex;
import com.siyeh.ig.fixes.SerialVersionUIDBuilder;

import java.util.Collections;
import java.util.Properties;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EntityCreator {
    private static final String COMMAND_NAME = "Create Entity";

    /**
     * Captured at construction; used only to check whether write access is already held.
     */
    private final Application application = ApplicationManager.getApplication();
    private final Project project;

    public EntityCreator(Project project) {
        this.project = project;
    }

    /**
     * Project-level service lookup, so each project gets its own creator bound to that project.
     */
    public static EntityCreator getInstance(Project project) {
        return ServiceManager.getService(project, EntityCreator.class);
    }

    @Nullable
    public EntityCreateResult create(@Nullable XmlFile persistenceXmlFile, @NotNull EntityModel entityModel) {
        // Runs directly when write access is already held, so nested calls join the caller's write
        // action; otherwise opens a write command named "Create Entity". Returns null when
        // creation fails.
        return application.isWriteAccessAllowed() ?
                doCreate(persistenceXmlFile, entityModel) :
                WriteCommandAction.writeCommandAction(project).withName(COMMAND_NAME)
                        .compute(() -> doCreate(persistenceXmlFile, entityModel));
    }

    @Nullable
    private EntityCreateResult doCreate(@Nullable XmlFile persistenceXmlFile, EntityModel entityModel) {
        PsiJavaFile entity = createEntity(persistenceXmlFile, entityModel);
        // Null means the package directory could not be found or created, or an exception was
        // already posted; no messages or event follow.
        if (entity == null) {
            return null;
        }

        VirtualFile virtualFile = entity.getVirtualFile();
        // Reindexing is skipped when the PSI file has no backing virtual file.
        if (virtualFile != null) {
            FileBasedIndex.getInstance().requestReindex(virtualFile);
        }

        //создаем локализованные сообщения
        createLocalizedMessages(entity, entityModel);

        // Posted only after the file and its messages exist.
        new EntityAddedEvent(entityModel).post(project.getMessageBus());

        // The entity file serves both as the result's entity and as its first affected file; the
        // persistence XML file is appended even when it is null.
        return new EntityCreateResult(entity, entity, persistenceXmlFile);
    }

    /**
     * @param persistenceXmlFile If null, the entity is registered in the default config.
     */
    @Nullable
    @Deprecated
    public EntityCreateResult createInWriteCommandAction(@Nullable XmlFile persistenceXmlFile,
                           @NotNull EntityModel entityModel) {
        // Unlike create, this always opens a new write command, even if write access is already
        // held.
        return WriteCommandAction.writeCommandAction(project).withName(COMMAND_NAME).compute(() -> doCreate(persistenceXmlFile, entityModel));
    }

    @Nullable
    private PsiJavaFile createEntity(@Nullable XmlFile persistenceXmlFile, EntityModel entityModel) {
        // Returns null when no directory is available; creation then stops before any template
        // work.
        PsiDirectory packageDir = DirectoryUtil.findOrCreatePackageDirectory(project,
                CubaModule.GLOBAL, entityModel.getPackageName());

        if (packageDir == null) {
            return null;
        }

        FileTemplateManager templateManager = FileTemplateManager.getInstance(project);
        Properties defaultProperties = templateManager.getDefaultProperties();
        // Template variables come from the model: for class Customer in package
        // com.example.entity, NAME is Customer and PACKAGE_NAME is com.example.entity.
        defaultProperties.setProperty("NAME", entityModel.getClassName());
        defaultProperties.setProperty("PACKAGE_NAME", entityModel.getPackageName());

        //применяем шаблон
        FileTemplate template = templateManager.getJ2eeTemplate("Entity.java");
        try {
            // The element is cast to PsiClass below, so the template must produce a class; a
            // failed cast lands in the catch block.
            PsiElement entityElement = FileTemplateUtil.createFromTemplate(template,
                    entityModel.getClassName(), defaultProperties, packageDir);

            //коммитим свойства в psi класс
            EntityParser entityParser = EntityParser.getInstance(project);
            entityParser.commitEntityToPsi(entityModel, (PsiClass) entityElement);


            //для составных кючей - создаем equals у класса первичного ключа
            Entity compKeyType = entityModel.getCompKeyType();
            // Equals and hashCode are generated for a composite key type only if it is embeddable,
            // is not a BaseEntity and lacks both methods; the key model is then written back to
            // its own PSI class.
            if (compKeyType != null && compKeyType.isEmbeddable() &&
                    !(compKeyType instanceof BaseEntity) && !compKeyType.hasEqualsAndHashCode()) {
                EntityModel keyModel = compKeyType.getModel();
                EntityDesignHelper.addEqualsAndHasCodeMethods(keyModel);
                entityParser.commitEntityToPsi(keyModel, entityParser.getEntityPsiClass(keyModel));
            }


            // With an explicit persistence XML file the entity is registered there; otherwise it
            // goes to the default config, which is told whether the entity is persistent.
            if (persistenceXmlFile != null) {
                MetadataUtil.registerEntity((PsiClass) entityElement, persistenceXmlFile);
            } else {
                MetadataUtil.registerEntityInDefaultConfigXml((PsiClass) entityElement, entityModel.isPersistentEntity());
            }

            //добавляем serialVersionUID
            PsiClass psiClass = (PsiClass) entityElement;
            PsiElementFactory elementFactory = JavaPsiFacade.getElementFactory(psiClass.getProject());
            // The UID is computed from the class as it stands now, after the model has been
            // committed. It is written as a long literal with an L suffix, e.g. "= 123L;".
            long serialVersionUID = SerialVersionUIDBuilder.computeDefaultSUID(psiClass);
            PsiField field = elementFactory.createFieldFromText("private static final long serialVersionUID = " + serialVersionUID + "L;", psiClass);
            psiClass.add(field);

            return (PsiJavaFile) entityElement.getContainingFile();
        } catch (Exception e) {
            new ExceptionEvent("Exception while trying to create entity: '" + entityModel.getClassName() + "'", e)
                    .post(project);
            return null;
        }
    }

    private void createLocalizedMessages(PsiFile entity, EntityModel entityModel) {
        // Only a Java file with at least one class qualifies; the first class is the one used.
        if (!(entity instanceof PsiJavaFile)) return;

        if (((PsiJavaFile) entity).getClasses().length == 0) return;

        PsiClass psiClass = ((PsiJavaFile) entity).getClasses()[0];
        // Non-entities and abstract classes get no messages.
        if (!MetadataUtil.isEntity(psiClass) || psiClass.hasModifier(JvmModifier.ABSTRACT)) return;

        //создаем локализованное сообщение для класса
        MessageUtils messageUtils = new MessageUtils(project);
        // Builds the class-level key with no member name and parses it against the class into the
        // search data used to create the class message.
        String messagesPackage = MessageUtilsWrapper.createFullMessageKey(psiClass, null);
        MessageSearchData searchData = messageUtils.parseDescriptorMessage(messagesPackage, psiClass);
        MessageUtils.createLocalizeMessage(project, searchData);

        //создаем локализованные сообщения для аттрибутов
        Set<String> attributeNames = StreamEx.of(entityModel.getAttributes()).map(EntityAttribute::getName).toImmutableSet();
        LocalizedMessagesGenerator localizedMessagesGenerator = new LocalizedMessagesGenerator(project, psiClass);
        localizedMessagesGenerator.generate(Collections.emptySet(), attributeNames);
    }

    /**
     * Holds the created Java file and every file the creation touched. The affected-files array is
     * kept exactly as passed and may contain null.
     */
    public static class EntityCreateResult {
        public final PsiJavaFile entity;
        public final PsiFile[] affectedFiles;

        public EntityCreateResult(PsiJavaFile entity, PsiFile... affectedFiles) {
            this.entity = entity;
            this.affectedFiles = affectedFiles;
        }
    }
}
