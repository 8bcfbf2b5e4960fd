/*
 * Creates a new entity class from a file template, fills it from an EntityModel and registers it,
 * all within one write command. create opens an undoable write command only when no write access
 * is held yet, then doCreate drives createEntity, which picks the package directory and template,
 * writes the model through a language-specific EntityWriter and registers the class in persistence
 * or metadata config. On success doCreate asks for a reindex of the new file, generates localized
 * messages and posts EntityAddedEvent on the project message bus. Failures surface as a null
 * result, and template or writing exceptions are also posted as an ExceptionEvent.
 */
package com.telsaria.studio.intellij.action.creation.entity;

import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.EntityWriter;
import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.events.EntityAddedEvent;
import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.backend.model.MainDataStore;
import com.telsaria.studio.backend.model.SourceLanguage;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseEntity;
import com.telsaria.studio.backend.multilanguage.LanguageServiceManager;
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
import com.intellij.lang.Language;
import com.intellij.lang.java.JavaLanguage;
import com.intellij.lang.jvm.JvmModifier;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.indexing.FileBasedIndex;

import java.util.Collections;
import java.util.Properties;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Obtained per project through getInstance; holds no mutable state beyond the project it was built
 * for.
 */
public class EntityCreator {

    /**
     * Both language constants feed only getLanguage, which picks one by the project's Kotlin
     * support flag.
     */
    private static final Language KOTLIN = Language.findLanguageByID("kotlin");
    private static final JavaLanguage JAVA = JavaLanguage.INSTANCE;

    /**
     * Name under which the write command appears for undo when create has to open its own command.
     */
    private static final String COMMAND_NAME = "Create Entity";

    private final Application application = ApplicationManager.getApplication();

    private final Project project;
    private final StudioProject studioProject;

    public EntityCreator(Project project) {
        this.project = project;
        this.studioProject = StudioProject.getInstance(project);
    }

    public static EntityCreator getInstance(Project project) {
        return ServiceManager.getService(project, EntityCreator.class);
    }

    /**
     * Returns null when no package directory could be found or created, or when template creation
     * or writing failed.
     */
    @Nullable
    public EntityCreateResult create(@Nullable XmlFile persistenceXml, @NotNull EntityModel entityModel, SourceLanguage
            sourceLanguage) {
        // Inside an existing write action the work runs directly; otherwise one command with
        // global undo wraps it, so the file creation, model writing and config registration undo
        // as one step.
        return application.isWriteAccessAllowed()
                ? doCreate(persistenceXml, entityModel, sourceLanguage)
                : WriteCommandAction.writeCommandAction(project)
                                    .withName(COMMAND_NAME)
                                    .withGlobalUndo()
                                    .compute(() -> doCreate(persistenceXml, entityModel, sourceLanguage));
    }

    @Nullable
    private EntityCreateResult doCreate(@Nullable XmlFile persistenceXml, EntityModel entityModel, SourceLanguage
            sourceLanguage) {
        PsiClassOwner entityPsi = createEntity(persistenceXml, entityModel, sourceLanguage);
        // Nothing after this point runs on failure, so no reindex, messages or EntityAddedEvent
        // happen.
        if (entityPsi == null) {
            return null;
        }
        VirtualFile virtualFile = entityPsi.getVirtualFile();
        if (virtualFile != null) {
            // The reindex request lets index-based lookups see the freshly created class.
            FileBasedIndex.getInstance().requestReindex(virtualFile);
        }

        createLocalizedMessages(entityPsi, entityModel);

        // Listeners are notified only after the file, registration and messages are in place.
        new EntityAddedEvent(entityModel).post(project.getMessageBus());

        return new EntityCreateResult(entityPsi, entityPsi, persistenceXml);
    }

    @Nullable
    private PsiClassOwner createEntity(@Nullable XmlFile persistenceXml, EntityModel entityModel, SourceLanguage
            sourceLanguage) {
        // The package always goes into the GLOBAL module; a null directory ends creation with no
        // ExceptionEvent posted.
        PsiDirectory directory = DirectoryUtil.findOrCreatePackageDirectory(project,
                CubaModule.GLOBAL, entityModel.getPackageName());
        if (directory == null)
            return null;
        FileTemplateManager fileTemplateManager = FileTemplateManager.getInstance(project);
        // Starts from the project's default template properties and adds the class name and
        // package the template expects.
        Properties properties = fileTemplateManager.getDefaultProperties();

        properties.setProperty(FileTemplate.ATTRIBUTE_NAME, entityModel.getClassName());
        properties.setProperty("PACKAGE_NAME", entityModel.getPackageName());

        // Template name comes from getTemplate, so Kotlin yields "KtEntity.kt" and anything else
        // "Entity.java".
        FileTemplate fileTemplate = fileTemplateManager.getJ2eeTemplate(getTemplate(sourceLanguage));
        try {
            PsiElement createdElement = FileTemplateUtil.createFromTemplate(fileTemplate,
                    entityModel.getClassName(), properties, directory);
            EntitySearch entitySearch = EntitySearch.getInstance(project);
            // The writer is resolved for the language of the created file, so one code path serves
            // Java and Kotlin templates.
            EntityWriter entityWriter = LanguageServiceManager.getInstance(project).getService(
                    createdElement.getContainingFile(), EntityWriter.class);
            assert entityWriter != null;
            PsiClass entityPsi = createdElementToEntityPsi(createdElement);
            // The model, not the template, defines the class body from here on.
            entityWriter.commitEntityToPsi(entityModel, entityPsi);
            Entity compositeKeyEntity = entityModel.getCompKeyType();
            // A composite key type gets equals and hashCode added only when it is embeddable, not
            // a BaseEntity and lacks them; its updated model is then written back to its own
            // class, found through EntitySearch.
            if(compositeKeyEntity != null && compositeKeyEntity.isEmbeddable() && !(compositeKeyEntity instanceof BaseEntity) && !compositeKeyEntity.hasEqualsAndHashCode()) {
                EntityModel compKeyModel = compositeKeyEntity.getModel();
                EntityDesignHelper.addEqualsAndHasCodeMethods(compKeyModel);
                entityWriter.commitEntityToPsi(compKeyModel, entitySearch.findEntityPsiClass(compKeyModel));
            }
            entityWriter.addSerialVersionUID(entityPsi);
            // Registration target: an explicit persistence XML wins; with no data store or the
            // main one, the default config is used with the persistence flag; any other data store
            // gets its own registration.
            if (persistenceXml != null) {
                MetadataUtil.registerEntity(entityPsi, persistenceXml);
            } else if (entityModel.getDataStore() == null || entityModel.getDataStore() instanceof MainDataStore) {
                MetadataUtil.registerEntityInDefaultConfigXml(entityPsi,
                        entityModel.isPersistentEntity());
            } else {
                MetadataUtil.registerEntity(entityPsi, entityModel.getDataStore());
            }
            PsiFile containingFile = createdElement.getContainingFile();
            return (PsiClassOwner) containingFile;
        } catch (Exception e) {
            new ExceptionEvent("Exception while trying to create entity: '" + entityModel.getClassName() + "'", e).post(project);
        }
        return null;
    }

    /**
     * Template creation may hand back the file or the class itself; for a file the first declared
     * class is taken.
     */
    private PsiClass createdElementToEntityPsi(PsiElement createdElement) {
        if (createdElement instanceof PsiClassOwner) {
            return ((PsiClassOwner) createdElement).getClasses()[0];
        }
        return (PsiClass) createdElement;
    }

    @NotNull
    private String getTemplate(SourceLanguage sourceLanguage) {
        if (sourceLanguage == SourceLanguage.KOTLIN)
            return "KtEntity.kt";
        return "Entity.java";
    }

    private Language getLanguage() {
        return studioProject.isKotlinSupport()
                ? KOTLIN
                : JAVA;
    }

    /**
     * Skips files without classes, classes that are not entities, and abstract entities, so only
     * concrete entities get messages.
     */
    private void createLocalizedMessages(PsiFile entityPsi, EntityModel entityModel) {
        if (!(entityPsi instanceof PsiClassOwner && ((PsiClassOwner) entityPsi).getClasses().length != 0))
            return;
        PsiClass entityPsiClass = ((PsiClassOwner) entityPsi).getClasses()[0];
        if (!MetadataUtil.isEntity(entityPsiClass) || entityPsiClass.hasModifier(JvmModifier.ABSTRACT))
            return;
        MessageUtils messageUtils = new MessageUtils(project);

        // The key prefix for the class itself is resolved into search data, and a localized
        // message is created from it.
        String entityClassNamePrefix = MessageUtilsWrapper.createFullMessageKey(entityPsiClass, null);
        MessageSearchData messageSearchData = messageUtils.parseDescriptorMessage(entityClassNamePrefix, entityPsiClass);
        MessageUtils.createLocalizeMessage(project, messageSearchData);

        // All model attribute names go in as the second set with an empty first set, so generation
        // covers every attribute declared in the model.
        Set<String> missingAttributes = StreamEx.of(entityModel.getAttributes())
                                                .map(EntityAttribute::getName)
                                                .toImmutableSet();
        new LocalizedMessagesGenerator(project, entityPsiClass).generate(Collections.emptySet(), missingAttributes);
    }
}
