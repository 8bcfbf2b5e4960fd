// Stands in for the IntelliJ host of the plug-in (no registry serves the IDE). It does the host's part
// and no more, on the IntelliJ core of kotlin-compiler: it sets up the core application and a Java
// project for a project folder with the folder's modules (HostModuleManager), the IDE's annotation search
// (a walk over the folder's Java files) and its XML DOM (HostDomManager), reads the plug-in's
// META-INF/plugin.xml (extension points and extensions through the core's descriptor loader,
// <applicationService>/<projectService>, <application-components> and <project-components> by a plain DOM read), registers those
// services on the application and the project, whose container creates them with their constructor's
// parameters, creates the declared project view panes and the Project tool window that holds the project
// view, creates the project components, runs the declared postStartupActivity ones, hands resolved external-system project data to the
// declared data services as the IDE's import does, and main() calls one plug-in job over the folder; invokeLater runs
// its runnables later on the event thread, as the IDE's. Closed, it saves the changed documents, as the IDE does.
package com.telsaria.studio.host;

import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.fileEditor.ex.FileEditorProviderManager;
import com.intellij.codeInsight.ExternalAnnotationsManager;
import com.intellij.codeInsight.InferredAnnotationsManager;
import com.intellij.codeInsight.daemon.impl.quickfix.DefaultQuickFixProvider;
import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.template.Macro;
import com.intellij.codeInsight.template.TemplateContextType;
import com.intellij.codeInsight.template.impl.DefaultLiveTemplatesProvider;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.core.CoreApplicationEnvironment;
import com.intellij.execution.BeforeRunTaskProvider;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.junit.JUnit5Framework;
import com.intellij.core.CoreJavaFileManager;
import com.intellij.core.CoreJavaPsiImplementationHelper;
import com.intellij.core.CoreProjectScopeBuilder;
import com.intellij.core.JavaCoreApplicationEnvironment;
import com.intellij.core.JavaCoreProjectEnvironment;
import com.intellij.ide.IdeView;
import com.intellij.ide.highlighter.XmlFileType;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.ide.util.PsiNavigationSupport;
import com.intellij.ide.projectView.ProjectView;
import com.intellij.ide.projectView.TreeStructureProvider;
import com.intellij.ide.projectView.impl.ClassesTreeStructureProvider;
import com.intellij.ide.projectView.impl.AbstractProjectViewPane;
import com.intellij.ide.projectView.impl.ProjectViewImpl;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.application.TransactionGuard;
import com.intellij.openapi.application.TransactionGuardImpl;
import com.intellij.openapi.application.impl.ApplicationImpl;
import com.intellij.openapi.fileTypes.PlainTextFileType;
import com.intellij.openapi.fileTypes.PlainTextParserDefinition;
import com.intellij.ide.plugins.PluginUtil;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageExtension;
import com.intellij.lang.folding.FoldingDescriptor;
import com.intellij.lang.jvm.facade.JvmElementProvider;
import com.intellij.lang.properties.PropertiesFileType;
import com.intellij.lang.properties.parsing.PropertiesParserDefinition;
import com.intellij.lang.xml.XMLParserDefinition;
import com.intellij.mock.MockApplication;
import com.intellij.mock.MockComponentManager;
import com.intellij.mock.MockFileIndexFacade;
import com.intellij.mock.MockProject;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.AsyncExecutionService;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.OrderRootType;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.SourceFolder;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.ide.structureView.xml.XmlStructureViewBuilderProvider;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.codeInsight.daemon.LineMarkerProvider;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.facet.FacetManager;
import com.intellij.facet.ModifiableFacetModel;
import com.telsaria.studio.backend.events.ProjectDataImportFailedListener;
import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.intellij.openapi.externalSystem.model.DataNode;
import com.intellij.openapi.externalSystem.model.Key;
import com.intellij.openapi.externalSystem.model.ProjectKeys;
import com.intellij.openapi.externalSystem.model.project.ModuleData;
import com.intellij.openapi.externalSystem.model.project.ProjectData;
import com.intellij.openapi.externalSystem.service.project.IdeModifiableModelsProvider;
import com.intellij.openapi.externalSystem.service.project.manage.AbstractProjectDataService;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.progress.impl.CoreProgressManager;
import com.intellij.openapi.projectRoots.JavaSdk;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.roots.FileIndexFacade;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.roots.ex.ProjectRootManagerEx;
import com.intellij.openapi.roots.impl.ProjectFileIndexImpl;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.roots.libraries.LibraryTablesRegistrar;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.encoding.EncodingManager;
import com.intellij.openapi.vfs.encoding.EncodingProjectManager;
import com.intellij.openapi.vfs.local.CoreLocalFileSystem;
import com.intellij.openapi.vfs.local.CoreLocalVirtualFile;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.pom.Navigatable;
import com.intellij.pom.PomModel;
import com.intellij.pom.PomModelAspect;
import com.intellij.pom.PomTransaction;
import com.intellij.pom.impl.PomTransactionBase;
import com.intellij.pom.tree.TreeAspect;
import com.intellij.psi.JavaModuleSystem;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFinder;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiImportList;
import com.intellij.psi.PsiImportStatementBase;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiModifierListOwner;
import com.intellij.psi.PsiNameHelper;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiTreeChangeListener;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.augment.PsiAugmentProvider;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.compiled.ClassFileDecompilers;
import com.intellij.psi.impl.compiled.ClsCustomNavigationPolicy;
import com.intellij.psi.impl.PsiModificationTrackerImpl;
import com.intellij.psi.impl.DebugUtil;
import com.intellij.psi.impl.JavaClassSupersImpl;
import com.intellij.psi.impl.PsiElementFinderImpl;
import com.intellij.psi.impl.PsiNameHelperImpl;
import com.intellij.psi.impl.PsiTreeChangePreprocessor;
import com.intellij.psi.impl.file.UpdateAddedFileProcessor;
import com.intellij.psi.impl.file.impl.JavaFileManager;
import com.intellij.psi.impl.smartPointers.SmartPointerAnchorProvider;
import com.intellij.psi.impl.source.codeStyle.IndentHelper;
import com.intellij.psi.impl.source.resolve.reference.PsiReferenceContributorEP;
import com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistryImpl;
import com.intellij.psi.impl.source.tree.JavaTreeGenerator;
import com.intellij.psi.impl.source.tree.TreeCopyHandler;
import com.intellij.psi.impl.source.tree.TreeGenerator;
import com.intellij.psi.impl.source.xml.XmlElementFactoryImpl;
import com.intellij.psi.search.DelegatingGlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.ProjectScopeBuilder;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.AnnotatedElementsSearch;
import com.intellij.psi.util.JavaClassSupers;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;
import com.intellij.refactoring.safeDelete.SafeDeleteProcessorDelegate;
import com.intellij.testIntegration.TestFramework;
import com.intellij.ui.content.Content;
import com.intellij.util.KeyedLazyInstance;
import com.intellij.util.Processor;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.ScalarIndexExtension;
import com.intellij.util.messages.MessageBus;
import com.intellij.util.messages.Topic;
import com.intellij.util.pico.DefaultPicoContainer;
import com.intellij.util.ui.update.MergingUpdateQueue;
import com.intellij.util.xml.DomManager;
import com.telsaria.studio.backend.PsiClassModificationHelper;
import com.telsaria.studio.ui.server.ServerManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.xml.parsers.DocumentBuilderFactory;

import org.intellij.plugins.xpathView.support.XPathSupport;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.kotlin.idea.KotlinFileType;
import org.jetbrains.kotlin.parsing.KotlinParserDefinition;
import org.jetbrains.kotlin.cli.jvm.compiler.MockExternalAnnotationsManager;
import org.jetbrains.kotlin.cli.jvm.compiler.MockInferredAnnotationsManager;
import org.jetbrains.kotlin.cli.jvm.modules.CoreJrtFileSystem;
import org.gradle.tooling.model.idea.IdeaModule;
import org.jetbrains.plugins.gradle.execution.GradleBeforeRunTaskProvider;
import org.jetbrains.plugins.gradle.service.project.AbstractProjectResolverExtension;
import org.jetbrains.plugins.gradle.service.project.GradleProjectResolverExtension;
import org.jetbrains.plugins.gradle.service.project.ProjectResolverContext;
import org.jetbrains.plugins.gradle.settings.GradleSystemSettings;
import org.jetbrains.plugins.gradle.tooling.ModelBuilderService;
import org.jetbrains.plugins.gradle.util.GradleConstants;
import org.jetbrains.plugins.groovy.GroovyFileType;
import org.jetbrains.plugins.groovy.lang.parser.GroovyParserDefinition;
import org.jetbrains.plugins.groovy.lang.psi.GroovyPsiElementFactory;
import org.picocontainer.PicoContainer;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PluginHost {
    public static final String DESCRIPTOR = "META-INF/plugin.xml";
    private static final Logger LOG = Logger.getInstance(PluginHost.class);

    private final JavaCoreApplicationEnvironment appEnv;
    private final JavaCoreProjectEnvironment projectEnv;
    private final Path projectDir;
    /** The local inspections that plugin.xml declares (its localInspection elements). */
    private final List<Element> inspections = new ArrayList<>();
    /** The line-marker providers that plugin.xml declares (its codeInsight.lineMarkerProvider elements). */
    private final List<Element> lineMarkerProviders = new ArrayList<>();
    /** The completion contributors that plugin.xml declares (its completion.contributor elements). */
    private final List<Element> completionContributors = new ArrayList<>();
    /** plugin.xml's codeInsight.unresolvedReferenceQuickFixProvider elements. */
    private final List<Element> unresolvedReferenceQuickFixProviders = new ArrayList<>();
    /** The project view panes that plugin.xml declares (its projectViewPane elements). */
    private final List<Element> projectViewPanes = new ArrayList<>();
    /** The project view's tree structure providers that plugin.xml declares (its treeStructureProvider elements). */
    private final List<Element> treeStructureProviders = new ArrayList<>();
    /** The folding builders that plugin.xml declares (its lang.foldingBuilder elements). */
    private final List<Element> foldingBuilders = new ArrayList<>();
    /** The external-system import's data services that plugin.xml declares (its externalProjectDataService elements). */
    private final List<Element> externalProjectDataServices = new ArrayList<>();
    /** The Gradle import's project resolve extensions that plugin.xml declares (its projectResolve elements). */
    private final List<Element> projectResolveExtensions = new ArrayList<>();

    /** Set when the host closes its project, which is then no longer open. */
    private volatile boolean closed;
    /** How many of the runnables that invokeLater was given have not run to their end yet. */
    private final AtomicInteger later = new AtomicInteger();

    /** Opens the project folder: its source root is the folder itself. */
    public PluginHost(Path projectDir, Disposable parent) throws Exception {
        this.projectDir = projectDir;
        appEnv = new JavaCoreApplicationEnvironment(parent) {
            // the IDE runs a modal task under its progress window and returns once it ends (the core hands it to the
            // UI thread, which it refuses from its write thread): here on the calling thread, under a progress indicator
            @Override
            protected ProgressManager createProgressIndicatorProvider() {
                return new CoreProgressManager() {
                    @Override
                    public boolean runProcessWithProgressSynchronously(@NotNull Task task, @Nullable JComponent parentComponent) {
                        EmptyProgressIndicator indicator = new EmptyProgressIndicator();
                        runProcess(() -> task.run(indicator), indicator);
                        task.onSuccess();
                        task.onFinished();
                        return true;
                    }
                };
            }

            // the IDE's local files are writable (the core's are not): the plug-in's edits go to their PSI and
            // documents, which the host's document manager saves (HostFileDocuments)
            @Override
            protected CoreLocalFileSystem createLocalFileSystem() {
                return new CoreLocalFileSystem() {
                    @Override
                    public VirtualFile findFileByIoFile(@NotNull File file) {
                        return file.exists() ? new HostLocalFile(this, file) : null;
                    }

                    // the IDE makes a package's folders on the disk, as the plug-in's creation actions ask,
                    @NotNull
                    @Override
                    public VirtualFile createChildDirectory(Object requestor, @NotNull VirtualFile parent, @NotNull String name)
                            throws IOException {
                        File directory = new File(parent.getPath(), name);
                        if (!directory.mkdir()) {
                            throw new IOException("cannot create " + directory);
                        }
                        return new HostLocalFile(this, directory);
                    }

                    // and the files that they create, whose text the IDE then writes
                    @NotNull
                    @Override
                    public VirtualFile createChildFile(Object requestor, @NotNull VirtualFile parent, @NotNull String name)
                            throws IOException {
                        File file = new File(parent.getPath(), name);
                        if (!file.createNewFile()) {
                            throw new IOException("cannot create " + file);
                        }
                        return new HostLocalFile(this, file);
                    }

                    // and deletes from the disk the files and folders that they delete (the core's cannot)
                    @Override
                    protected void deleteFile(Object requestor, @NotNull VirtualFile file) throws IOException {
                        if (!FileUtil.delete(new File(file.getPath()))) {
                            throw new IOException("cannot delete " + file.getPath());
                        }
                    }

                    // and renames on the disk the files and folders that they rename (the core's cannot): the file then
                    // answers with its new name and path
                    @Override
                    protected void renameFile(Object requestor, @NotNull VirtualFile file, @NotNull String newName)
                            throws IOException {
                        HostLocalFile renamed = (HostLocalFile) file;
                        renamed.file = Files.move(renamed.file.toPath(), renamed.file.toPath().resolveSibling(newName)).toFile();
                    }
                };
            }

            // the IDE's application (its ApplicationImpl, to which callers cast it) runs what invokeLater is given
            // later on the event thread, unless its condition tells it expired (the core's MockApplication drops it)
            @Override
            protected MockApplication createApplication(Disposable parentDisposable) {
                return new ApplicationImpl(parentDisposable) {
                    @Override
                    public void invokeLater(@NotNull Runnable runnable) {
                        later(runnable);
                    }

                    @Override
                    public void invokeLater(@NotNull Runnable runnable, @NotNull ModalityState state) {
                        later(runnable);
                    }

                    @Override
                    public void invokeLater(@NotNull Runnable runnable, @NotNull Condition<?> expired) {
                        invokeLater(runnable, ModalityState.defaultModalityState(), expired);
                    }

                    @Override
                    public void invokeLater(@NotNull Runnable runnable, @NotNull ModalityState state,
                                            @NotNull Condition<?> expired) {
                        later(() -> {
                            if (!expired.value(null)) {
                                runnable.run();
                            }
                        });
                    }

                    // the IDE runs the process under its modal progress and returns once it ends (the core's
                    // MockApplication runs nothing): here on the calling thread, under a progress indicator
                    @Override
                    public boolean runProcessWithProgressSynchronously(@NotNull Runnable process, @NotNull String progressTitle,
                                                                       boolean canBeCanceled, boolean shouldShowModalWindow,
                                                                       @Nullable Project project, @Nullable JComponent parentComponent,
                                                                       @Nullable String cancelText) {
                        ProgressManager.getInstance().runProcess(process, new EmptyProgressIndicator());
                        return true;
                    }
                };
            }
        };
        // the IDE commits a changed document to its file's PSI (the core commits nothing): the host does it for the
        // build scripts' documents, whose text the plug-in sets (HostBuildScriptCommit); and it saves the changed
        // documents (the core saves nothing)
        ((MockComponentManager) ApplicationManager.getApplication()).getPicoContainer()
                .unregisterComponent(FileDocumentManager.class.getName());
        appEnv.registerApplicationService(FileDocumentManager.class, new HostFileDocuments());

        URL descriptor = PluginHost.class.getClassLoader().getResource(DESCRIPTOR);
        // the plug-in's root: the folder or jar that holds META-INF/plugin.xml
        Path pluginRoot = "jar".equals(descriptor.getProtocol())
                ? Paths.get(new URL(descriptor.getPath().substring(0, descriptor.getPath().indexOf("!/"))).toURI())
                : Paths.get(descriptor.toURI()).getParent().getParent();
        // the IDE's installation home, under which its config and system folders lie (PathManager): the
        // host's own folder under the temporary folder, unless one is given
        if (System.getProperty("idea.home.path") == null) {
            System.setProperty("idea.home.path", Files.createDirectories(
                    Paths.get(System.getProperty("java.io.tmpdir"), "plugin-host")).toString());
        }
        // the IDE makes its config and system folders when it starts
        Files.createDirectories(Paths.get(PathManager.getConfigPath()));
        Files.createDirectories(Paths.get(PathManager.getSystemPath()));
        // the IDE's lists of disabled and broken plug-ins are not in kotlin-compiler: none is consulted
        System.setProperty("idea.ignore.disabled.plugins", "true");
        // the IDE's point of file-based indexes, whose extensions plugin.xml declares (fileBasedIndex),
        // and its FileBasedIndex service, which the plug-in's searches take in their constructors
        CoreApplicationEnvironment.registerApplicationExtensionPoint(
                (ExtensionPointName) ScalarIndexExtension.EXTENSION_POINT_NAME, ScalarIndexExtension.class);
        appEnv.registerApplicationService(FileBasedIndex.class, FileBasedIndex.getInstance());
        // the IDE's plug-in utility, which index ids (ID.create) ask for the plug-in that creates them: the
        // host loads the plug-in with the application's class loader, so no caller is told apart
        appEnv.registerApplicationService(PluginUtil.class, frames -> null);
        // the IDE's point of rename processors (renamePsiElementProcessor), which the host's rename consults
        CoreApplicationEnvironment.registerApplicationExtensionPoint(RenamePsiElementProcessor.EP_NAME, RenamePsiElementProcessor.class);
        // and of safe-delete delegates (refactoring.safeDeleteProcessor), which the host's safe delete consults
        CoreApplicationEnvironment.registerApplicationExtensionPoint(SafeDeleteProcessorDelegate.EP_NAME, SafeDeleteProcessorDelegate.class);
        // and of run configuration types (configurationType), which finding a configuration type by its id consults
        CoreApplicationEnvironment.registerApplicationExtensionPoint(ConfigurationType.CONFIGURATION_TYPE_EP, ConfigurationType.class);
        // and of program runners (programRunner), which running a configuration hands the run to
        CoreApplicationEnvironment.registerApplicationExtensionPoint(ProgramRunner.PROGRAM_RUNNER_EP, ProgramRunner.class);
        // and of before-run steps (stepsBeforeRunProvider), whose providers a run's before-run tasks are found by
        CoreApplicationEnvironment.registerApplicationExtensionPoint(
                (ExtensionPointName) BeforeRunTaskProvider.EP_NAME, BeforeRunTaskProvider.class);
        // with the IDE's Gradle plug-in's step, which runs a run's Gradle tasks
        ApplicationManager.getApplication().getExtensionArea().<BeforeRunTaskProvider>getExtensionPoint(
                BeforeRunTaskProvider.EP_NAME.getName()).registerExtension(new GradleBeforeRunTaskProvider(), parent);
        // and of the structure views of XML files (xmlStructureViewBuilderProvider), which the IDE's structure view consults
        CoreApplicationEnvironment.registerApplicationExtensionPoint(XmlStructureViewBuilderProvider.EP_NAME, XmlStructureViewBuilderProvider.class);
        // and of the processors of files added to a directory (updateAddedFileProcessor), which adding a file consults
        CoreApplicationEnvironment.registerApplicationExtensionPoint(
                ExtensionPointName.create("com.intellij.updateAddedFileProcessor"), UpdateAddedFileProcessor.class);
        // the IDE's point of DOM file descriptions (dom.fileMetaData), which the host's DOM manager consults
        CoreApplicationEnvironment.registerApplicationExtensionPoint(HostDomManager.FILE_DESCRIPTIONS, HostDomFileMetaData.class);
        // the IDE's point of reference contributors (psi.referenceContributor), whose providers the core's
        // reference registry asks for the references of an element
        CoreApplicationEnvironment.registerApplicationExtensionPoint(
                (ExtensionPointName) PsiReferenceContributor.EP_NAME, PsiReferenceContributorEP.class);
        // and of file editor providers (fileEditorProvider), which FileEditorManager asks for a file's editors
        CoreApplicationEnvironment.registerApplicationExtensionPoint(
                ExtensionPointName.create(FileEditorProviderManager.EP_NAME), FileEditorProvider.class);
        // and of live templates' files, macros and contexts (defaultLiveTemplatesProvider, liveTemplateMacro,
        // liveTemplateContext), which the IDE's template settings load and its template manager consults
        CoreApplicationEnvironment.registerApplicationExtensionPoint(DefaultLiveTemplatesProvider.EP_NAME, DefaultLiveTemplatesProvider.class);
        CoreApplicationEnvironment.registerApplicationExtensionPoint(Macro.EP_NAME, Macro.class);
        CoreApplicationEnvironment.registerApplicationExtensionPoint(TemplateContextType.EP_NAME, TemplateContextType.class);
        CoreApplicationEnvironment.registerExtensionPointAndExtensions(pluginRoot, "plugin.xml",
                ApplicationManager.getApplication().getExtensionArea());
        // the IDE's reference registry asks the running application's contributors (the core keeps them per language,
        // on the static languages, where a closed host's disposed contributors would stay)
        Field contributors = ReferenceProvidersRegistryImpl.class.getDeclaredField("CONTRIBUTOR_EXTENSION");
        contributors.setAccessible(true);
        for (Language language : Language.getRegisteredLanguages()) {
            ((LanguageExtension<?>) contributors.get(null)).clearCache(language);
        }
        // the IDE's index service creates the declared file-based indexes as it starts, so their ids are made
        // while the application stands (not first by a background task that outlives it)
        ScalarIndexExtension.EXTENSION_POINT_NAME.getExtensionList();

        // the Java PSI's tree generator, which PSI edits use, as the IDE's Java plug-in declares it; the
        // points of copy handlers (the Java one is not in the core), augment providers and module
        // systems, which Java PSI edits and resolve consult, stay empty
        CoreApplicationEnvironment.registerApplicationExtensionPoint(TreeCopyHandler.EP_NAME, TreeCopyHandler.class);
        CoreApplicationEnvironment.registerApplicationExtensionPoint(TreeGenerator.EP_NAME, TreeGenerator.class);
        CoreApplicationEnvironment.registerApplicationExtensionPoint(PsiAugmentProvider.EP_NAME, PsiAugmentProvider.class);
        CoreApplicationEnvironment.registerApplicationExtensionPoint(JavaModuleSystem.EP_NAME, JavaModuleSystem.class);
        ApplicationManager.getApplication().getExtensionArea().<TreeGenerator>getExtensionPoint(TreeGenerator.EP_NAME.getName())
                .registerExtension(new JavaTreeGenerator(), parent);
        // the Java element factory as the IDE's Java plug-in declares it (generation.topLevelFactory), which
        // JVMElementFactories gives to generating code
        Field jvmFactories = com.intellij.psi.JVMElementFactories.class.getDeclaredField("INSTANCE");
        jvmFactories.setAccessible(true);
        ((LanguageExtension<com.intellij.psi.JVMElementFactoryProvider>) jvmFactories.get(null)).addExplicitExtension(
                com.intellij.lang.java.JavaLanguage.INSTANCE, JavaPsiFacade::getElementFactory, parent);

        // the point of class-file decompilers, which the project's JDK classes go through, as the core's
        // own descriptor declares it (the core reads them with its own stubs when none is registered)
        CoreApplicationEnvironment.registerExtensionPointAndExtensions(
                Paths.get(ClassFileDecompilers.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
                "extensions/core.xml", ApplicationManager.getApplication().getExtensionArea());

        // the IDE's point of binary file decompilers (filetype.decompiler), which reading a file's document consults, stays empty
        CoreApplicationEnvironment.registerApplicationExtensionPoint(
                ExtensionPointName.create("com.intellij.filetype.decompiler"), KeyedLazyInstance.class);
        // the point of smart pointers' anchor providers (the IDE's come with its language plug-ins) stays empty
        CoreApplicationEnvironment.registerApplicationExtensionPoint(SmartPointerAnchorProvider.EP_NAME, SmartPointerAnchorProvider.class);
        // and of compiled classes' navigation policies, which a library class's navigation element consults
        CoreApplicationEnvironment.registerApplicationExtensionPoint(ClsCustomNavigationPolicy.EP_NAME, ClsCustomNavigationPolicy.class);

        // the Java PSI's service of super-class substitutors, which PsiClass.isInheritor consults and the
        // core environment leaves out: the core's own implementation, as the IDE's Java plug-in declares it
        appEnv.registerApplicationService(JavaClassSupers.class, new JavaClassSupersImpl());

        // the IDE's library tables: a project's holds the libraries of its folder's .idea/libraries
        appEnv.registerApplicationService(LibraryTablesRegistrar.class, new HostLibraryTablesRegistrar());

        // the IDE's named values (PropertiesComponent.getInstance()), which dialogs and panels keep their choices in
        appEnv.registerApplicationService(PropertiesComponent.class, new HostPropertiesComponent());
        // the Gradle plug-in's IDE-wide settings, an application service that the project parser is created with
        appEnv.registerApplicationService(GradleSystemSettings.class, GradleSystemSettings.getInstance());
        // the IDE's guard of write actions, which committing all documents asks (the core registers none)
        appEnv.registerApplicationService(TransactionGuard.class, new TransactionGuardImpl());
        // the IDE's service behind ReadAction.nonBlocking, which editors fill their panels through
        appEnv.registerApplicationService(AsyncExecutionService.class, new HostAsyncExecutionService());
        // the XPath View plug-in's XPath over the XML PSI, which the screens' attribute appending searches with
        appEnv.registerApplicationService(XPathSupport.class, new HostXPathSupport());

        // the IDE's navigation to PSI elements (an element's navigate), which the core lacks: the element's file opens at its offset
        appEnv.registerApplicationService(PsiNavigationSupport.class, new PsiNavigationSupport() {
            @Override
            public Navigatable getDescriptor(PsiElement element) {
                PsiFile file = element.getContainingFile();
                VirtualFile virtualFile = file == null ? null : file.getVirtualFile();
                return virtualFile == null ? null : new OpenFileDescriptor(element.getProject(), virtualFile, element.getTextOffset());
            }

            @Override
            public Navigatable createNavigatable(Project project, VirtualFile file, int offset) {
                return new OpenFileDescriptor(project, file, offset);
            }

            @Override
            public boolean canNavigate(PsiElement element) {
                return getDescriptor(element) != null;
            }

            @Override
            public void navigateToDirectory(PsiDirectory directory, boolean requestFocus) {
                // the host's project view has no tree to select the directory in
            }
        });

        // the IDE's indent helper works with its formatter, which the core lacks: PSI edits record no indent
        appEnv.registerApplicationService(IndentHelper.class, new IndentHelper() {
            @Override
            public int getIndent(PsiFile file, ASTNode element) {
                return 0;
            }

            @Override
            public int getIndent(PsiFile file, ASTNode element, boolean includeNonSpace) {
                return 0;
            }
        });

        // the IDE's JUnit plug-in, which the core lacks: its JUnit 5 framework on the IDE's point of test frameworks (testFramework)
        CoreApplicationEnvironment.registerApplicationExtensionPoint(TestFramework.EXTENSION_NAME, TestFramework.class);
        ApplicationManager.getApplication().getExtensionArea().<TestFramework>getExtensionPoint(TestFramework.EXTENSION_NAME.getName())
                .registerExtension(new JUnit5Framework(), parent);

        // the IDE's XML language (its XML plug-in), which the core lacks: .xml files parse to XML PSI (XmlFile)
        appEnv.registerFileType(XmlFileType.INSTANCE, XmlFileType.INSTANCE.getDefaultExtension());
        // and .html files (the front module's Polymer components) parse as XML too, as the IDE's HTML PSI is an XmlFile
        appEnv.registerFileType(XmlFileType.INSTANCE, "html");
        appEnv.registerParserDefinition(new XMLParserDefinition());

        // the IDE's Properties language (its Properties plug-in), which the core lacks: .properties files parse to PropertiesFile
        appEnv.registerFileType(PropertiesFileType.INSTANCE, PropertiesFileType.INSTANCE.getDefaultExtension());
        appEnv.registerParserDefinition(new PropertiesParserDefinition());

        // the IDE's Groovy language (its Groovy plug-in), which the core lacks: .gradle build scripts parse to Groovy PSI (GroovyFile)
        appEnv.registerFileType(GroovyFileType.INSTANCE, "gradle");
        appEnv.registerParserDefinition(new GroovyParserDefinition());

        // the IDE's Kotlin language (its Kotlin plug-in), which the core's environment leaves out: .kt files parse to
        // Kotlin PSI (KtFile) with the compiler's own parser, as the creations of Kotlin files from templates need
        appEnv.registerFileType(KotlinFileType.INSTANCE, KotlinFileType.EXTENSION);
        appEnv.registerParserDefinition(new KotlinParserDefinition());

        // the host reads other Groovy text as plain text: .groovy files, such as the deployment dialogs' app properties
        appEnv.registerFileType(PlainTextFileType.INSTANCE, "groovy");
        // and SQL scripts as text (the IDE's SQL support is a plug-in too): .sql files, such as the model generation wizard's scripts, have a document
        appEnv.registerFileType(PlainTextFileType.INSTANCE, "sql");
        appEnv.registerParserDefinition(new PlainTextParserDefinition());

        // the project's base directory is the folder, as the IDE gives it (project.getBaseDir(), getBasePath())
        VirtualFile root = appEnv.getLocalFileSystem().findFileByIoFile(projectDir.toFile());
        projectEnv = new JavaCoreProjectEnvironment(parent, appEnv) {
            @Override
            protected MockProject createProject(PicoContainer container, Disposable parentDisposable) {
                return new MockProject(container, parentDisposable) {
                    @Override
                    public VirtualFile getBaseDir() {
                        return root;
                    }

                    @Override
                    public String getBasePath() {
                        return root.getPath();
                    }

                    // named as the IDE names a project: by its .idea/.name, else after its folder
                    @Override
                    public String getName() {
                        Path name = projectDir.resolve(".idea/.name");
                        try {
                            return Files.isRegularFile(name) ? Files.readString(name).trim() : root.getName();
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    }

                    // open from its opening until it is disposed, as the IDE's project (the core's
                    // MockProject is never open)
                    @Override
                    public boolean isOpen() {
                        return !isDisposed();
                    }
                };
            }

            // the project's file index as the IDE's: a file's module is the one whose content root holds it
            // (the core's knows no modules)
            @Override
            protected FileIndexFacade createFileIndexFacade() {
                return new MockFileIndexFacade(myProject) {
                    @Override
                    public Module getModuleForFile(@NotNull VirtualFile file) {
                        return new ProjectFileIndexImpl(myProject).getModuleForFile(file);
                    }
                };
            }

            // the project's scopes as the IDE builds them: its all scope knows its project (the core's does
            // not), which the index look-ups take the project from
            @Override
            protected ProjectScopeBuilder createProjectScopeBuilder() {
                return new CoreProjectScopeBuilder(myProject, myFileIndexFacade) {
                    @Override
                    public GlobalSearchScope buildAllScope() {
                        return new DelegatingGlobalSearchScope(super.buildAllScope()) {
                            @Override
                            public Project getProject() {
                                return myProject;
                            }
                        };
                    }
                };
            }

            // the Java plug-in's place for a new import, which the core leaves undone: here at the end of
            // the import list (the IDE's follows its import layout)
            @Override
            protected CoreJavaPsiImplementationHelper createJavaPsiImplementationHelper() {
                return new CoreJavaPsiImplementationHelper(myProject) {
                    @Override
                    public ASTNode getDefaultImportAnchor(@NotNull PsiImportList list, @NotNull PsiImportStatementBase statement) {
                        return null;
                    }

                    // the Java plug-in's place for a new member (its member order): a field after the class's last
                    // field, else before its first member; another member at the end of the class
                    @Override
                    public PsiElement getDefaultMemberAnchor(@NotNull PsiClass aClass, @NotNull PsiMember member) {
                        PsiField[] fields = aClass.getFields();
                        if (!(member instanceof PsiField)) {
                            return aClass.getRBrace();
                        }
                        if (fields.length > 0) {
                            return fields[fields.length - 1].getNextSibling();
                        }
                        PsiMember first = PsiTreeUtil.getChildOfType(aClass, PsiMember.class);
                        return first != null ? first : aClass.getRBrace();
                    }
                };
            }
        };
        // the project's JDK, as the IDE gives it: the running JDK's java.base module
        VirtualFile javaBase = new CoreJrtFileSystem().findFileByPath(
                System.getProperty("java.home") + "!/modules/java.base");
        if (javaBase != null) {
            projectEnv.addSourcesToClasspath(javaBase);
        }
        // the project extension points that the core's Java PSI consults: class finders and PSI change listeners
        Project project = getProject();
        CoreApplicationEnvironment.registerExtensionPoint(project.getExtensionArea(), PsiElementFinder.EP.getName(), PsiElementFinder.class);
        project.getExtensionArea().<PsiElementFinder>getExtensionPoint(PsiElementFinder.EP.getName())
                .registerExtension(new PsiElementFinderImpl(project), parent);
        CoreApplicationEnvironment.registerExtensionPoint(project.getExtensionArea(),
                JvmElementProvider.EP_NAME.getName(), JvmElementProvider.class);
        CoreApplicationEnvironment.registerExtensionPoint(project.getExtensionArea(),
                PsiTreeChangePreprocessor.EP.getName(), PsiTreeChangePreprocessor.class);
        CoreApplicationEnvironment.registerExtensionPoint(project.getExtensionArea(),
                PsiTreeChangeListener.EP.getName(), PsiTreeChangeListener.class);
        // the IDE's PSI object model, which the core lacks: it runs each PSI change on the tree and, as the IDE's,
        // loads the document of a physical file first, which then takes the change too
        ((MockProject) project).registerService(PomModel.class, new HostPomModel(project));

        // the project itself, which the IDE's container hands to the constructors of the extensions it
        // instantiates (a CubaLanguageService's implementation asks for it)
        ((DefaultPicoContainer) project.getPicoContainer()).registerComponentInstance(Project.class, project);
        // the project's message bus, which the IDE's container hands to constructors that ask for it
        ((DefaultPicoContainer) project.getPicoContainer()).registerComponentInstance(MessageBus.class, project.getMessageBus());
        // the application's message bus, which the IDE's container hands to the application components' constructors
        ((DefaultPicoContainer) ((MockComponentManager) ApplicationManager.getApplication()).getPicoContainer())
                .registerComponentInstance(MessageBus.class, ApplicationManager.getApplication().getMessageBus());
        // the Groovy plug-in's project service of element factories, which constructors ask for as well
        ((DefaultPicoContainer) project.getPicoContainer()).registerComponentInstance(GroovyPsiElementFactory.class,
                GroovyPsiElementFactory.getInstance(project));
        // the project's file editor manager, which constructors ask for as well (ScreenPsiWatchEngine)
        ((DefaultPicoContainer) project.getPicoContainer()).registerComponentInstance(FileEditorManager.class,
                FileEditorManager.getInstance(project));

        // the project model: the folder's modules, as the IDE reads them
        ((MockProject) project).registerService(ModuleManager.class, new HostModuleManager(project, projectDir));
        // the project's Java sources, as the IDE's: its modules' source folders (a file's package is its path
        // below one), or the folder itself where no module names a source folder
        List<VirtualFile> sourceRoots = new ArrayList<>();
        for (Module module : ModuleManager.getInstance(project).getModules()) {
            for (ContentEntry entry : ModuleRootManager.getInstance(module).getContentEntries()) {
                for (SourceFolder folder : entry.getSourceFolders()) {
                    if (folder.getFile() != null) {
                        sourceRoots.add(folder.getFile());
                    }
                }
            }
        }
        if (sourceRoots.isEmpty()) {
            sourceRoots.add(root);
        }
        sourceRoots.forEach(projectEnv::addSourcesToClasspath);
        // the project's libraries (.idea/libraries) are on its class path, as the IDE indexes their class roots (folders, jars' roots)
        List<VirtualFile> classRoots = new ArrayList<>();
        for (Library library : LibraryTablesRegistrar.getInstance().getLibraryTable(project).getLibraries()) {
            Arrays.stream(library.getFiles(OrderRootType.CLASSES)).filter(VirtualFile::isDirectory)
                    .forEach(classRoots::add);
        }
        classRoots.forEach(projectEnv::addSourcesToClasspath);
        // the IDE's project root manager, which the core lacks: the project's JDK is the running JDK, whose java.base
        // is on the project's class path above; its file index is the modules' (as the file index facade's); like the
        // IDE's, it is a ProjectRootManagerEx, whose roots change runs the change (no roots listener is told)
        Sdk jdk = javaBase == null ? null : JavaSdk.getInstance().createJdk(
                System.getProperty("java.specification.version"), System.getProperty("java.home"));
        ProjectFileIndex fileIndex = new ProjectFileIndexImpl(project);
        // the file index is also the project's service of its own, where ProjectFileIndex.getInstance looks
        ((MockProject) project).registerService(ProjectFileIndex.class, fileIndex);
        ((MockProject) project).registerService(ProjectRootManager.class, new ProjectRootManagerEx() {
            @Override
            public ProjectFileIndex getFileIndex() {
                return fileIndex;
            }

            @Override
            public void makeRootsChange(@NotNull Runnable runnable, boolean fileTypes, boolean fireEvents) {
                runnable.run();
            }

            @Override
            public Sdk getProjectSdk() {
                return jdk;
            }
        });
        // the IDE's project manager, an application service: the project open in the host is the one open project
        // (and stands for the default project, of which the host has none apart)
        appEnv.registerApplicationService(ProjectManager.class, new ProjectManager() {
            @Override
            public Project getDefaultProject() {
                return project;
            }

            @Override
            public Project[] getOpenProjects() {
                return closed ? new Project[0] : new Project[]{project};
            }
        });
        // the IDE's external and inferred annotations (annotations.xml, contract inference), which the core
        // lacks and AnnotationUtil.findAnnotation consults: the compiler's own, which hold none
        ((MockProject) project).registerService(ExternalAnnotationsManager.class, new MockExternalAnnotationsManager());
        ((MockProject) project).registerService(InferredAnnotationsManager.class, new MockInferredAnnotationsManager());
        // the Kotlin plug-in's light classes of Kotlin sources (KotlinAsJavaSupport), project services: the compiler's own, over its
        // analysis of the project's Kotlin files
        HostKotlinAnalysis.analyze((MockProject) project, sourceRoots, classRoots);

        // the IDE's formatter, which the core lacks: the host's leaves the code as written
        ((MockProject) project).registerService(CodeStyleManager.class, new HostCodeStyleManager(project));

        // the Java plug-in's name helper, which renames consult for valid identifiers and the core leaves out
        ((MockProject) project).registerService(PsiNameHelper.class, new PsiNameHelperImpl(project));

        // the core's Java file manager under its own class, where the core's JavaDirectoryService looks for it
        // (getPackage of a directory); the core environment registers it as JavaFileManager only
        ((MockProject) project).registerService(CoreJavaFileManager.class,
                (CoreJavaFileManager) project.getService(JavaFileManager.class));

        // the XML PSI's factory of tags and attributes, which the plug-in looks up as a project service
        ((MockProject) project).registerService(XmlElementFactory.class, new XmlElementFactoryImpl(project));

        // the IDE's XML DOM (its DomManager), which the plug-in looks up as a project service: the host's,
        // over the XML PSI
        ((MockProject) project).registerService(DomManager.class, new HostDomManager(project));

        // the IDE's annotation search, which its index serves: here a walk over the folder's Java files
        ((MockProject) project).registerService(AnnotatedElementsSearch.Searcher.class, new HostAnnotationSearcher(project, root));

        // the IDE's encoding managers, whose default charsets can be set: the application's EncodingManager (in place
        // of the core's) and the project's EncodingProjectManager (which the core does not register)
        ((DefaultPicoContainer) ((MockComponentManager) ApplicationManager.getApplication()).getPicoContainer())
                .unregisterComponent(EncodingManager.class.getName());
        appEnv.registerApplicationService(EncodingManager.class, new HostEncodingManager());
        ((MockProject) project).registerService(EncodingProjectManager.class, new HostEncodingManager());

        NodeList elements;
        try (InputStream in = descriptor.openStream()) {
            elements = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName("*");
        }
        // the project components are all registered first, then created, as the IDE opens a project
        List<Class<?>> projectComponents = new ArrayList<>();
        // the activities run once the project is open, after its components (postStartupActivity)
        List<String> startupActivities = new ArrayList<>();
        // the project's listeners (projectListeners), subscribed to their topics once the project is open
        List<Element> projectListeners = new ArrayList<>();
        // the application's listeners (applicationListeners), subscribed to their topics at start
        List<Element> applicationListeners = new ArrayList<>();
        // the application components, created once all are registered
        List<Class<?>> applicationComponents = new ArrayList<>();
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            if (element.getTagName().equals("applicationService")) {
                register((MockComponentManager) ApplicationManager.getApplication(), element);
            } else if (element.getTagName().equals("projectService")) {
                register((MockComponentManager) project, element);
            } else if (element.getTagName().equals("localInspection")) {
                inspections.add(element);
            } else if (element.getTagName().equals("codeInsight.lineMarkerProvider")) {
                lineMarkerProviders.add(element);
            } else if (element.getTagName().equals("completion.contributor")) {
                completionContributors.add(element);
            } else if (element.getTagName().equals("codeInsight.unresolvedReferenceQuickFixProvider")) {
                unresolvedReferenceQuickFixProviders.add(element);
            } else if (element.getTagName().equals("projectViewPane")) {
                projectViewPanes.add(element);
            } else if (element.getTagName().equals("treeStructureProvider")) {
                treeStructureProviders.add(element);
            } else if (element.getTagName().equals("lang.foldingBuilder")) {
                foldingBuilders.add(element);
            } else if (element.getTagName().equals("externalProjectDataService")) {
                externalProjectDataServices.add(element);
            } else if (element.getTagName().equals("projectResolve")) {
                projectResolveExtensions.add(element);
            } else if (element.getTagName().equals("listener")
                    && ((Element) element.getParentNode()).getTagName().equals("projectListeners")) {
                projectListeners.add(element);
            } else if (element.getTagName().equals("listener")
                    && ((Element) element.getParentNode()).getTagName().equals("applicationListeners")) {
                applicationListeners.add(element);
            } else if (element.getTagName().equals("postStartupActivity")) {
                startupActivities.add(element.getAttribute("implementation"));
            } else if (element.getTagName().equals("component")
                    && ((Element) element.getParentNode()).getTagName().equals("project-components")) {
                projectComponents.add(registerComponent((MockComponentManager) project, element));
            } else if (element.getTagName().equals("component")
                    && ((Element) element.getParentNode()).getTagName().equals("application-components")) {
                // none needs its initComponent
                applicationComponents.add(registerComponent((MockComponentManager) ApplicationManager.getApplication(), element));
            }
        }
        // the application components are created at start, as the IDE does (some subscribe themselves to the
        // application's bus in their constructors)
        for (Class<?> component : applicationComponents) {
            ApplicationManager.getApplication().getComponent(component);
        }
        // the IDE's point of project view panes (projectViewPane), a project's: the declared panes, each
        // created with the project
        CoreApplicationEnvironment.registerExtensionPoint(project.getExtensionArea(), AbstractProjectViewPane.EP.getName(),
                AbstractProjectViewPane.class);
        for (Element pane : projectViewPanes) {
            project.getExtensionArea().<AbstractProjectViewPane>getExtensionPoint(AbstractProjectViewPane.EP.getName())
                    .registerExtension((AbstractProjectViewPane) Class.forName(pane.getAttribute("implementation"))
                            .getConstructor(Project.class).newInstance(project), parent);
        }
        // the IDE's point of tree structure providers (treeStructureProvider), a project's: the Java plug-in's,
        // which shows a Java file of a module as its classes, then the declared ones
        CoreApplicationEnvironment.registerExtensionPoint(project.getExtensionArea(), TreeStructureProvider.EP.getName(),
                TreeStructureProvider.class);
        project.getExtensionArea().<TreeStructureProvider>getExtensionPoint(TreeStructureProvider.EP.getName())
                .registerExtension(new ClassesTreeStructureProvider(project), parent);
        for (Element provider : treeStructureProviders) {
            Class<?> type = Class.forName(provider.getAttribute("implementation"));
            try {
                project.getExtensionArea().<TreeStructureProvider>getExtensionPoint(TreeStructureProvider.EP.getName())
                        .registerExtension((TreeStructureProvider) (Arrays.stream(type.getConstructors()).anyMatch(c -> c.getParameterCount() == 1)
                                ? type.getConstructor(Project.class).newInstance(project) : type.getConstructor().newInstance()), parent);
            } catch (InvocationTargetException e) {
                // as the IDE, an extension that cannot be created (the Kotlin one needs the Kotlin plug-in) is logged and left out
                LOG.warn("Tree structure provider " + type.getName() + " not created: " + e.getCause());
            }
        }
        // the IDE's Project tool window (ToolWindowId.PROJECT_VIEW), which it registers for every project:
        // its contents are the project view's panes
        ((ProjectViewImpl) ProjectView.getInstance(project)).setupImpl(ToolWindowManager.getInstance(project)
                .registerToolWindow("Project", false, ToolWindowAnchor.LEFT, false));
        for (Class<?> component : projectComponents) {
            createComponent((MockComponentManager) project, component);
        }
        // the IDE subscribes each declared project listener (created with the project) to the Topic its
        // topic interface holds
        for (Element listener : projectListeners) {
            project.getMessageBus().connect(project).subscribe(topicOf(listener),
                    Class.forName(listener.getAttribute("class")).getConstructor(Project.class).newInstance(project));
        }
        // and each declared application listener, once (a Kotlin object is its instance), to the application's
        for (Element listener : applicationListeners) {
            Class<?> listenerClass = Class.forName(listener.getAttribute("class"));
            Field objectInstance = Arrays.stream(listenerClass.getFields())
                    .filter(f -> f.getName().equals("INSTANCE") && f.getType() == listenerClass).findFirst().orElse(null);
            Object instance = objectInstance != null ? objectInstance.get(null) : listenerClass.getConstructor().newInstance();
            ApplicationManager.getApplication().getMessageBus().connect(parent).subscribe(topicOf(listener), instance);
        }
        for (String activity : startupActivities) {
            ((StartupActivity) Class.forName(activity).getDeclaredConstructor().newInstance()).runActivity(project);
        }
        // the IDE saves the changed documents and tells the application's bus and the project components that the
        // project closed (ProjectManager.TOPIC, projectClosed: HsqlControl stops the project's HSQL server) before the
        // project goes: registered last under parent, this runs first when the host is disposed
        Disposer.register(parent, () -> {
            ((HostFileDocuments) FileDocumentManager.getInstance()).saveAllDocuments();
            closed = true;
            ApplicationManager.getApplication().getMessageBus().syncPublisher(ProjectManager.TOPIC).projectClosed(project);
            for (Class<?> component : projectComponents) {
                if (project.getComponent(component) instanceof ProjectComponent) {
                    ((ProjectComponent) project.getComponent(component)).projectClosed();
                }
            }
        });
    }

    /** The Topic that a declared listener's topic interface holds. */
    @SuppressWarnings("rawtypes")
    private static Topic topicOf(Element listener) throws Exception {
        Class<?> topicClass = Class.forName(listener.getAttribute("topic"));
        return (Topic) Arrays.stream(topicClass.getFields()).filter(f -> f.getType() == Topic.class)
                .findFirst().orElseThrow().get(null);
    }

    /**
     * Registers the declared implementation under its interface; the container creates it when it is
     * first looked up, with its constructor's parameters taken from what the application and the
     * project hold (the project, its module manager, services).
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void register(MockComponentManager area, Element service) throws Exception {
        Class impl = Class.forName(service.getAttribute("serviceImplementation"));
        String iface = service.getAttribute("serviceInterface");
        // as the IDE's, the interface is not initialized here: a companion that looks the service up (instance =
        // getService) runs when the code first uses it, once the service is registered
        area.registerService(iface.isEmpty() ? impl : Class.forName(iface, false, PluginHost.class.getClassLoader()), impl);
    }

    /**
     * Creates the declared project component at once, as the IDE does when it opens a project. Like the
     * IDE, the project also answers it when it is asked for as a service (project.getService).
     */
    private static void createComponent(MockComponentManager project, Class<?> component) {
        Object instance = project.getComponent(component);
        ((DefaultPicoContainer) project.getPicoContainer()).registerComponentInstance(component.getName(), instance);
        if (instance instanceof ProjectComponent) {
            ((ProjectComponent) instance).initComponent();
            ((ProjectComponent) instance).projectOpened();
        }
    }

    /** Registers the declared component under its interface (else its class), which it answers. */
    private static Class<?> registerComponent(MockComponentManager area, Element component) throws Exception {
        Class<?> impl = Class.forName(text(component, "implementation-class"));
        String iface = text(component, "interface-class");
        Class<?> key = iface.isEmpty() ? impl : Class.forName(iface);
        ((DefaultPicoContainer) area.getPicoContainer()).registerComponentImplementation(key, impl);
        return key;
    }

    private static String text(Element parent, String tag) {
        NodeList found = parent.getElementsByTagName(tag);
        return found.getLength() == 0 ? "" : found.item(0).getTextContent().trim();
    }

    /**
     * Finds the classes, methods and fields of the project folder's Java files that carry the
     * annotation (by its qualified name), in the given scope.
     */
    private static class HostAnnotationSearcher implements AnnotatedElementsSearch.Searcher {
        private final Project project;
        private final VirtualFile root;

        HostAnnotationSearcher(Project project, VirtualFile root) {
            this.project = project;
            this.root = root;
        }

        @Override
        public boolean process(PsiClass annotationClass, SearchScope scope,
                               Class<? extends PsiModifierListOwner>[] types,
                               Processor<? super PsiModifierListOwner> consumer) {
            String annotationName = annotationClass.getQualifiedName();
            boolean[] result = {true};
            VfsUtilCore.processFilesRecursively(root, file -> {
                if (file.isDirectory() || !"java".equals(file.getExtension()) || !scope.contains(file)) {
                    return true;
                }
                PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
                if (psiFile instanceof PsiJavaFile) {
                    for (PsiClass psiClass : ((PsiJavaFile) psiFile).getClasses()) {
                        if (!processClass(psiClass, annotationName, consumer)) {
                            result[0] = false;
                            return false;
                        }
                    }
                }
                return true;
            });
            return result[0];
        }

        private static boolean processClass(PsiClass psiClass, String annotationName,
                                            Processor<? super PsiModifierListOwner> consumer) {
            if (!processOwner(psiClass, annotationName, consumer)) {
                return false;
            }
            for (PsiModifierListOwner member : psiClass.getMethods()) {
                if (!processOwner(member, annotationName, consumer)) {
                    return false;
                }
            }
            for (PsiModifierListOwner member : psiClass.getFields()) {
                if (!processOwner(member, annotationName, consumer)) {
                    return false;
                }
            }
            for (PsiClass inner : psiClass.getInnerClasses()) {
                if (!processClass(inner, annotationName, consumer)) {
                    return false;
                }
            }
            return true;
        }

        private static boolean processOwner(PsiModifierListOwner owner, String annotationName,
                                            Processor<? super PsiModifierListOwner> consumer) {
            return owner.getModifierList() == null || owner.getModifierList().findAnnotation(annotationName) == null
                    || consumer.process(owner);
        }
    }

    /** A local file as the IDE's: writable, its parent and children are such files too, and it may be renamed. */
    private static class HostLocalFile extends CoreLocalVirtualFile {
        private final CoreLocalFileSystem fileSystem;
        /** The file on the disk, another once the file is renamed (the core's file keeps the one it was made with). */
        private File file;

        HostLocalFile(CoreLocalFileSystem fileSystem, File file) {
            super(fileSystem, file, file.isDirectory());
            this.fileSystem = fileSystem;
            this.file = file;
        }

        @NotNull
        @Override
        public String getName() {
            return file.getName();
        }

        @NotNull
        @Override
        public String getPath() {
            return FileUtil.toSystemIndependentName(file.getAbsolutePath());
        }

        @Override
        public boolean isWritable() {
            return true;
        }

        // the content the plug-in sets on a file (setBinaryContent, a copy) goes to the disk, as the IDE writes it
        @NotNull
        @Override
        public OutputStream getOutputStream(Object requestor, long newModificationStamp, long newTimeStamp) throws IOException {
            return new FileOutputStream(getPath());
        }

        @NotNull
        @Override
        public byte[] contentsToByteArray() throws IOException {
            return FileUtil.loadFileBytes(file);
        }

        @NotNull
        @Override
        public InputStream getInputStream() throws IOException {
            return VfsUtilCore.inputStreamSkippingBOM(new BufferedInputStream(new FileInputStream(file)), this);
        }

        @Override
        public long getTimeStamp() {
            return file.lastModified();
        }

        @Override
        public long getLength() {
            return file.length();
        }

        @Override
        public VirtualFile getParent() {
            File parent = file.getParentFile();
            return parent == null ? null : new HostLocalFile(fileSystem, parent);
        }

        // read from the disk each time (the core's file keeps its first listing), as the IDE's VFS after the
        // refresh that the plug-in asks for when it writes files through java.io
        @Override
        public VirtualFile[] getChildren() {
            File[] files = new File(getPath()).listFiles();
            return files == null ? VirtualFile.EMPTY_ARRAY : Arrays.stream(files).sorted()
                    .map(child -> new HostLocalFile(fileSystem, child)).toArray(VirtualFile[]::new);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof HostLocalFile && file.equals(((HostLocalFile) o).file);
        }

        @Override
        public int hashCode() {
            return file.hashCode();
        }
    }

    private static class HostPomModel extends UserDataHolderBase implements PomModel {
        private final TreeAspect treeAspect = new TreeAspect();
        private final Project project;

        HostPomModel(Project project) {
            this.project = project;
        }

        @Override
        public <T extends PomModelAspect> T getModelAspect(Class<T> aClass) {
            return aClass == TreeAspect.class ? aClass.cast(treeAspect) : null;
        }

        @Override
        public void runTransaction(PomTransaction transaction) {
            PsiElement scope = ((PomTransactionBase) transaction).getChangeScope();
            PsiFile file = scope.getContainingFile();
            Document document = file == null || !scope.isPhysical() ? null : PsiDocumentManager.getInstance(project).getDocument(file);
            try {
                DebugUtil.performPsiModification("host PSI change", ((PomTransactionBase) transaction)::run);
            } finally {
                // the IDE's PSI change events count each change in the project's PSI modification tracker
                ((PsiModificationTrackerImpl) PsiManager.getInstance(project).getModificationTracker()).incCounter();
                // the core's document of the file hears of no PSI change: it takes the file's new text
                if (document != null && !document.getText().equals(file.getText())) {
                    document.setText(file.getText());
                }
            }
        }
    }

    /** Runs the runnable later on the event thread, counted until it ends (a dialog it shows, once that closes). */
    private void later(Runnable runnable) {
        later.incrementAndGet();
        SwingUtilities.invokeLater(() -> {
            try {
                runnable.run();
            } finally {
                later.decrementAndGet();
            }
        });
    }

    /** Waits until what invokeLater was given has run, as the IDE runs it while its project stays open. */
    public void awaitLater() throws InterruptedException {
        while (later.get() > 0) {
            Thread.sleep(100);
        }
    }

    /**
     * Waits until the work that the plug-in queued has run, as the IDE runs it while its project stays open: its merging
     * queues' updates, its pooled tasks, what it left to the event thread (awaitLater) and its own threads' work, till
     * two looks in a row find none.
     */
    public void awaitQueued() throws InterruptedException, InvocationTargetException {
        ThreadPoolExecutor pooled = (ThreadPoolExecutor) AppExecutorUtil.getAppExecutorService();
        for (int idle = 0; idle < 2; Thread.sleep(100)) {
            awaitLater();
            drainEventQueue();
            idle = MergingUpdateQueue.isAnyUpdatePending() || pooled.getActiveCount() > 0 || !pooled.getQueue().isEmpty()
                    || pluginCodeRuns() ? 0 : idle + 1;
        }
    }

    /** Whether a thread other than the caller is in the plug-in's code and not waiting. */
    private static boolean pluginCodeRuns() {
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(thread -> thread.getKey() != Thread.currentThread()
                && (thread.getKey().getState() == Thread.State.RUNNABLE || thread.getKey().getState() == Thread.State.BLOCKED)
                && Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().startsWith("com.telsaria.studio.")
                && !frame.getClassName().startsWith(PluginHost.class.getPackageName() + ".")));
    }

    public Project getProject() {
        return projectEnv.getProject();
    }

    public JavaCoreApplicationEnvironment getApplicationEnvironment() {
        return appEnv;
    }

    public PsiClass findClass(String qualifiedName) {
        return JavaPsiFacade.getInstance(getProject()).findClass(qualifiedName, GlobalSearchScope.allScope(getProject()));
    }

    /**
     * The class in an in-memory copy of its file: edits of the plug-in go to the copy and leave the
     * project's file as it was (nothing is saved).
     */
    public PsiClass findClassToEdit(String qualifiedName) {
        PsiJavaFile copy = (PsiJavaFile) findClass(qualifiedName).getContainingFile().copy();
        return Arrays.stream(copy.getClasses())
                .filter(c -> qualifiedName.equals(c.getQualifiedName())).findFirst().orElseThrow();
    }

    /** The file of the project folder at the path (relative to the folder), as the IDE's VFS gives it. */
    public VirtualFile findFile(String path) {
        VirtualFile file = appEnv.getLocalFileSystem().findFileByIoFile(projectDir.resolve(path).toFile());
        if (file == null) {
            throw new IllegalArgumentException("no file " + path + " in " + projectDir);
        }
        return file;
    }

    /**
     * Runs the action that plugin.xml declares under the id, as the IDE runs it from a menu: its update
     * first, then, when that leaves it enabled, its actionPerformed, on an event whose data context
     * carries the project and, when a path is given, that file of the folder (its VFS and PSI file, and
     * the PSI element at the offset, else the file; with an offset, as the IDE gives the editor of the file open at
     * the caret, the file's text editor opened at the offset). Answers whether it was performed. An id GROUP/TEXT
     * runs the child of the declared group that its menu shows under TEXT; a group's own run prints its
     * children's texts. A path node:TEXT/TEXT/... selects that node (by the texts from the root down) in
     * the project view's shown pane instead of a file, and the action runs in the pane's context menu.
     */
    public boolean runAction(String actionId, @Nullable String path, int offset) {
        int slash = actionId.indexOf('/');
        AnAction action = ActionManager.getInstance().getAction(slash < 0 ? actionId : actionId.substring(0, slash));
        if (action == null) {
            throw new IllegalArgumentException("no action " + actionId + " in " + DESCRIPTOR);
        }
        Project project = getProject();
        AbstractProjectViewPane pane = path != null && path.startsWith("node:")
                ? ProjectView.getInstance(project).getCurrentProjectViewPane() : null;
        Object node = pane == null ? null : ReadAction.compute(() -> selectNode(pane, path.substring("node:".length())));
        VirtualFile file = path == null || pane != null ? null : findFile(path);
        PsiFile psiFile = file == null ? null : PsiManager.getInstance(project).findFile(file);
        PsiElement element = psiFile == null || offset < 0 ? psiFile : psiFile.findElementAt(offset);
        // a selected folder (or a folder's node) is the project view's selected directory, where creation actions put
        // what they create
        PsiDirectory directory = file != null && file.isDirectory() ? PsiManager.getInstance(project).findDirectory(file)
                : node instanceof AbstractTreeNode && ((AbstractTreeNode<?>) node).getValue() instanceof PsiDirectory
                ? (PsiDirectory) ((AbstractTreeNode<?>) node).getValue() : null;
        IdeView view = directory == null && pane == null ? null : new IdeView() {
            @Override
            public void selectElement(@NotNull PsiElement selected) {
                // the project view opens a selected file in its editor (the host's view has no tree to select it in)
                if (!(selected instanceof PsiDirectory) && selected.getContainingFile() != null) {
                    FileEditorManager.getInstance(project).openFile(selected.getContainingFile().getVirtualFile(), false);
                }
            }

            @NotNull
            @Override
            public PsiDirectory[] getDirectories() {
                return new PsiDirectory[]{directory};
            }

            @Override
            public PsiDirectory getOrChooseDirectory() {
                return directory;
            }
        };
        Editor editor = psiFile == null || offset < 0 ? null
                : FileEditorManager.getInstance(project).openTextEditor(new OpenFileDescriptor(project, file, offset), true);
        DataContext context = dataId -> {
            if (CommonDataKeys.PROJECT.is(dataId)) {
                return project;
            } else if (CommonDataKeys.VIRTUAL_FILE.is(dataId)) {
                return file;
            } else if (CommonDataKeys.VIRTUAL_FILE_ARRAY.is(dataId)) {
                return file == null ? null : new VirtualFile[]{file};
            } else if (CommonDataKeys.PSI_FILE.is(dataId)) {
                return psiFile;
            } else if (CommonDataKeys.PSI_ELEMENT.is(dataId)) {
                return element;
            } else if (LangDataKeys.IDE_VIEW.is(dataId)) {
                return view;
            } else if (CommonDataKeys.EDITOR.is(dataId)) {
                return editor;
            }
            return pane == null ? null : pane.getData(dataId);
        };
        String place = pane == null ? ActionPlaces.UNKNOWN : ActionPlaces.PROJECT_VIEW_POPUP;
        // a group's menu: the children that their update leaves visible, under the text it gives them
        for (AnAction child : action instanceof ActionGroup
                ? ((ActionGroup) action).getChildren(AnActionEvent.createFromAnAction(action, null, place, context))
                : AnAction.EMPTY_ARRAY) {
            AnActionEvent childEvent = AnActionEvent.createFromAnAction(child, null, place, context);
            child.update(childEvent);
            String text = childEvent.getPresentation().getText();
            if (slash < 0 && childEvent.getPresentation().isVisible()) {
                System.out.println("child: " + text + (childEvent.getPresentation().isEnabled() ? "" : " (disabled)"));
            } else if (slash >= 0 && actionId.substring(slash + 1).equals(text)) {
                return ActionManager.performIfEnabled(child, AnActionEvent.createFromAnAction(child, null, place, context));
            }
        }
        if (slash >= 0) {
            throw new IllegalArgumentException("no action " + actionId);
        }
        AnActionEvent event = AnActionEvent.createFromAnAction(action, null, place, context);
        return ActionManager.performIfEnabled(action, event);
    }

    /** Lets the event thread run what the code left to it (invokeLater). */
    private static void drainEventQueue() throws InterruptedException, InvocationTargetException {
        do {
            SwingUtilities.invokeAndWait(() -> {
            });
        } while (Toolkit.getDefaultToolkit().getSystemEventQueue().peekEvent() != null);
    }

    /**
     * Selects the node of the pane's tree that the texts, joined by "/", name from the root's children down (a
     * node's text may hold a "/" too), as the user selects it.
     */
    private static Object selectNode(AbstractProjectViewPane pane, String texts) {
        TreeModel model = pane.getTree().getModel();
        TreePath path = new TreePath(model.getRoot());
        for (String rest = texts; !rest.isEmpty(); ) {
            Object parent = path.getLastPathComponent();
            List<String> seen = new ArrayList<>();
            Object found = null;
            for (int i = 0; i < model.getChildCount(parent) && found == null; i++) {
                Object child = model.getChild(parent, i);
                String shown = nodeText(child);
                seen.add(shown);
                found = rest.equals(shown) || rest.startsWith(shown + "/") ? child : null;
            }
            if (found == null) {
                throw new IllegalArgumentException("no node " + rest + " in the project view, beside " + seen);
            }
            rest = rest.substring(Math.min(rest.length(), seen.get(seen.size() - 1).length() + 1));
            path = path.pathByAddingChild(found);
        }
        pane.getTree().setSelectionPath(path);
        return path.getLastPathComponent();
    }

    /**
     * Runs the local inspections that plugin.xml declares for the language of the folder's file over it,
     * as the IDE's code analysis does; each problem as "path:line: shortName: text".
     */
    public List<String> runInspections(String path) throws Exception {
        PsiFile psiFile = PsiManager.getInstance(getProject()).findFile(findFile(path));
        Document document = psiFile.getViewProvider().getDocument();
        List<String> problems = new ArrayList<>();
        for (Map.Entry<Element, List<ProblemDescriptor>> reported : reportedProblems(path, psiFile).entrySet()) {
            for (ProblemDescriptor problem : reported.getValue()) {
                int line = document.getLineNumber(problem.getPsiElement().getTextRange().getStartOffset()) + 1;
                problems.add(path + ":" + line + ": " + reported.getKey().getAttribute("shortName") + ": "
                        + problem.getDescriptionTemplate());
            }
        }
        return problems;
    }

    /** The problems that each local inspection plugin.xml declares for the file's language reports in it. */
    private Map<Element, List<ProblemDescriptor>> reportedProblems(String path, PsiFile psiFile) throws Exception {
        InspectionManager manager = InspectionManager.getInstance(getProject());
        Map<Element, List<ProblemDescriptor>> reported = new LinkedHashMap<>();
        for (Element declared : forLanguage(inspections, psiFile)) {
            LocalInspectionTool inspection = (LocalInspectionTool) newExtension(declared);
            try {
                reported.put(declared, ReadAction.compute(() -> inspection.processFile(psiFile, manager)));
            } catch (RuntimeException e) {
                // as the IDE does, an inspection that fails is reported and the others still run
                LOG.warn("inspection " + declared.getAttribute("shortName") + " failed on " + path, e);
            }
        }
        return reported;
    }

    /**
     * Applies the quick fix of that name on the first problem that the declared inspections report in the
     * folder's file (as the IDE does when the fix is chosen on the problem: in a write command); the file's
     * text afterwards, or null when no problem offers the fix.
     */
    public String applyInspectionFix(String path, String fixName) throws Exception {
        PsiFile psiFile = PsiManager.getInstance(getProject()).findFile(findFile(path));
        for (List<ProblemDescriptor> found : reportedProblems(path, psiFile).values()) {
            for (ProblemDescriptor problem : found) {
                for (com.intellij.codeInspection.QuickFix fix : problem.getFixes() == null ? new com.intellij.codeInspection.QuickFix[0] : problem.getFixes()) {
                    if (fixName.equals(fix.getName())) {
                        com.intellij.openapi.command.WriteCommandAction.runWriteCommandAction(getProject(), () -> fix.applyFix(getProject(), problem));
                        return ReadAction.compute(psiFile::getText);
                    }
                }
            }
        }
        return null;
    }

    /**
     * The quick fixes that the IDE's daemon offers on the unresolved Java reference at the offset of the
     * folder's file: the fixes that plugin.xml's unresolved-reference providers register for it and that
     * are available there, each by its text.
     */
    public List<String> quickFixes(String path, int offset) throws Exception {
        PsiFile psiFile = PsiManager.getInstance(getProject()).findFile(findFile(path));
        PsiJavaCodeReferenceElement reference = ReadAction.compute(() ->
                PsiTreeUtil.getParentOfType(psiFile.findElementAt(offset), PsiJavaCodeReferenceElement.class, false));
        List<String> fixes = new ArrayList<>();
        if (reference == null || ReadAction.compute(reference::resolve) != null) {
            return fixes;
        }
        for (Element declared : unresolvedReferenceQuickFixProviders) {
            DefaultQuickFixProvider provider = (DefaultQuickFixProvider) newImplementation(declared);
            List<IntentionAction> registered = new ArrayList<>();
            ApplicationManager.getApplication().runReadAction(() -> provider.registerFixes(reference, registered::add));
            for (IntentionAction fix : registered) {
                if (ReadAction.compute(() -> fix.isAvailable(getProject(), null, psiFile))) {
                    fixes.add(fix.getText());
                }
            }
        }
        return fixes;
    }

    /**
     * The items that the completion contributors plugin.xml declares (for the file's language, or for any)
     * offer in basic completion at the offset of the folder's file, each by its lookup string; as the IDE
     * does, they complete in a copy of the file that holds a dummy identifier at the caret.
     */
    public List<String> completions(String path, int offset) throws Exception {
        PsiFile psiFile = PsiManager.getInstance(getProject()).findFile(findFile(path));
        CompletionParameters parameters = ReadAction.compute(() -> {
            String text = psiFile.getText();
            PsiFile copy = PsiFileFactory.getInstance(getProject()).createFileFromText(psiFile.getName(), psiFile.getLanguage(),
                    text.substring(0, offset) + "IntellijIdeaRulezzz " + text.substring(offset), false, false);
            return new CompletionParameters(copy.findElementAt(offset), psiFile, CompletionType.BASIC, offset, null);
        });
        List<String> items = new ArrayList<>();
        for (Element declared : forLanguage(completionContributors, psiFile)) {
            CompletionContributor contributor = (CompletionContributor) newExtension(declared);
            ApplicationManager.getApplication().runReadAction(() -> {
                CompletionResultSet result = new CompletionResultSet("");
                contributor.fillCompletionVariants(parameters, result);
                for (LookupElement element : result.getElements()) {
                    items.add(element.getLookupString());
                }
            });
        }
        return items;
    }

    /** The extensions of plugin.xml's elements that are declared for the file's language, or for any. */
    private static List<Element> forLanguage(List<Element> declared, PsiFile file) {
        List<Element> result = new ArrayList<>();
        for (Element element : declared) {
            String language = element.getAttribute("language");
            if (language.equals("any") || language.equalsIgnoreCase(file.getLanguage().getID())) {
                result.add(element);
            }
        }
        return result;
    }

    /** A new instance of the extension's implementation class, as the IDE makes it. */
    private static Object newExtension(Element declared) throws ReflectiveOperationException {
        return newInstance(declared, "implementationClass");
    }

    /** A new instance of the class an extension declares under "implementation". */
    private static Object newImplementation(Element declared) throws ReflectiveOperationException {
        return newInstance(declared, "implementation");
    }

    private static Object newInstance(Element declared, String attribute) throws ReflectiveOperationException {
        return Class.forName(declared.getAttribute(attribute)).getDeclaredConstructor().newInstance();
    }

    /**
     * The line markers that the providers plugin.xml declares for the language of the folder's file put
     * on it, as the IDE's line-marker pass gathers them: each provider's marker for every element of the
     * file, then its slow markers for all of them; each marker as "path:line: tooltip".
     */
    public List<String> lineMarkers(String path) throws Exception {
        PsiFile psiFile = PsiManager.getInstance(getProject()).findFile(findFile(path));
        Document document = psiFile.getViewProvider().getDocument();
        List<PsiElement> elements = ReadAction.compute(() -> Arrays.asList(PsiTreeUtil.collectElements(psiFile, e -> true)));
        List<String> markers = new ArrayList<>();
        for (Element declared : forLanguage(lineMarkerProviders, psiFile)) {
            LineMarkerProvider provider = (LineMarkerProvider) newExtension(declared);
            ApplicationManager.getApplication().runReadAction(() -> {
                List<LineMarkerInfo<?>> found = new ArrayList<>();
                for (PsiElement element : elements) {
                    LineMarkerInfo<?> info = provider.getLineMarkerInfo(element);
                    if (info != null) {
                        found.add(info);
                    }
                }
                provider.collectSlowLineMarkers(elements, found);
                for (LineMarkerInfo<?> info : found) {
                    markers.add(path + ":" + (document.getLineNumber(info.getRange().getStartOffset()) + 1) + ": "
                            + info.getLineMarkerTooltip());
                }
            });
        }
        return markers;
    }

    // the editor's folding pass over the file (lang.foldingBuilder, full pass): each region as "path:line: text -> placeholder"
    public List<String> foldRegions(String path) throws Exception {
        PsiFile psiFile = PsiManager.getInstance(getProject()).findFile(findFile(path));
        Document document = psiFile.getViewProvider().getDocument();
        List<String> regions = new ArrayList<>();
        for (Element declared : forLanguage(foldingBuilders, psiFile)) {
            // kotlin-compiler's FoldingBuilderEx declares none of its members, so they are called by name
            Object builder = newExtension(declared);
            Method build = builder.getClass().getMethod("buildFoldRegions", PsiElement.class, Document.class, boolean.class);
            Method placeholderText = builder.getClass().getMethod("getPlaceholderText", ASTNode.class);
            ReadAction.compute(() -> {
                for (FoldingDescriptor descriptor : (FoldingDescriptor[]) build.invoke(builder, psiFile, document, false)) {
                    String placeholder = descriptor.getPlaceholderText() != null
                            ? descriptor.getPlaceholderText() : (String) placeholderText.invoke(builder, descriptor.getElement());
                    regions.add(path + ":" + (document.getLineNumber(descriptor.getRange().getStartOffset()) + 1) + ": "
                            + descriptor.getRange().substring(document.getText()) + " -> " + placeholder);
                }
                return regions;
            });
        }
        return regions;
    }

    /**
     * The content of the tool window that the plug-in's code registered under the id (or of the IDE's
     * Project tool window, whose contents are the project view's panes), once the event thread has run
     * what was left to it: each content's name and its components, one line each, indented by depth, with
     * their texts (a tree's rows as its nodes show them).
     */
    public List<String> showToolWindow(String id) throws Exception {
        // what the code left to the event thread (invokeLater) has run before the window is looked at
        drainEventQueue();
        ToolWindow toolWindow = ToolWindowManager.getInstance(getProject()).getToolWindow(id);
        if (toolWindow == null) {
            throw new IllegalArgumentException("no tool window " + id);
        }
        List<String> lines = new ArrayList<>();
        for (Content content : toolWindow.getContentManager().getContents()) {
            lines.add(String.valueOf(content.getDisplayName()));
            describe(content.getComponent(), 1, lines);
        }
        return lines;
    }

    /**
     * What the IDE's external-system import does with the project data that a Gradle refresh resolved
     * (its ProjectDataManager.importData; no Gradle runs here): the tree's nodes are grouped by key, and
     * each declared data service (externalProjectDataService) whose key has nodes imports them, the keys
     * in the order of their processing weights; then each of them is told that the import succeeded. The
     * models provider answers the project's modules and their content roots.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void importProjectData(DataNode<ProjectData> projectNode) throws Exception {
        Map<Key<?>, List<DataNode<?>>> nodes = new LinkedHashMap<>();
        List<DataNode<?>> pending = new ArrayList<>(List.of(projectNode));
        while (!pending.isEmpty()) {
            DataNode<?> node = pending.remove(0);
            nodes.computeIfAbsent(node.getKey(), key -> new ArrayList<>()).add(node);
            pending.addAll(node.getChildren());
        }
        Project project = getProject();
        IdeModifiableModelsProvider modelsProvider = new IdeModifiableModelsProvider() {
            @Override
            public Module[] getModules() {
                return ModuleManager.getInstance(project).getModules();
            }

            @Override
            public VirtualFile[] getContentRoots(Module module) {
                return ModuleRootManager.getInstance(module).getContentRoots();
            }

            @Override
            public Module findIdeModule(ModuleData module) {
                return Arrays.stream(getModules()).filter(m -> m.getName().equals(module.getModuleName())).findFirst().orElse(null);
            }

            @Override
            public ModifiableFacetModel getModifiableFacetModel(Module module) {
                return FacetManager.getInstance(module).createModifiableModel();
            }
        };
        List<AbstractProjectDataService> services = new ArrayList<>();
        for (Element declared : externalProjectDataServices) {
            services.add((AbstractProjectDataService) newImplementation(declared));
        }
        List<Object[]> imported = new ArrayList<>();
        List<Key<?>> keys = new ArrayList<>(nodes.keySet());
        keys.sort(Comparator.comparingInt(Key::getProcessingWeight));
        for (Key<?> key : keys) {
            for (AbstractProjectDataService service : services) {
                if (service.getTargetDataKey().equals(key)) {
                    service.importData((List) nodes.get(key), projectNode.getData(), project, modelsProvider);
                    imported.add(new Object[]{service, nodes.get(key)});
                }
            }
        }
        for (Object[] done : imported) {
            ((AbstractProjectDataService) done[0]).onSuccessImport((List) done[1], projectNode.getData(), project, modelsProvider);
        }
    }

    /**
     * The Gradle import that the IDE runs after opening the folder (Gradle itself does not run here): the folder's
     * scripts as HostGradleBuild reads them give the root project, the model builders that the plug-in gives Gradle's
     * tooling (META-INF/services) build from it the models that the declared project resolve extensions
     * (projectResolve) ask for, the extensions, chained, add them to the project's data, and importProjectData hands
     * that to the declared data services. Returns whether the import ended as imported (else it failed, or did not
     * end within a minute).
     */
    public boolean importProject() throws Exception {
        org.gradle.api.Project gradleProject = HostGradleBuild.evaluate(projectDir);
        List<GradleProjectResolverExtension> chain = new ArrayList<>();
        for (Element declared : projectResolveExtensions) {
            chain.add((GradleProjectResolverExtension) newImplementation(declared));
        }
        List<ModelBuilderService> builders = new ArrayList<>();
        ServiceLoader.load(ModelBuilderService.class).forEach(builders::add);
        Map<Class<?>, Object> models = new HashMap<>();
        for (GradleProjectResolverExtension extension : chain) {
            for (Class<?> modelClass : extension.getExtraProjectModelClasses()) {
                for (ModelBuilderService builder : builders) {
                    if (builder.canBuild(modelClass.getName())) {
                        models.put(modelClass, builder.buildAll(modelClass.getName(), gradleProject));
                    }
                }
            }
        }
        ProjectResolverContext context = new ProjectResolverContext() {
            @Override
            public <T> T getExtraProject(@NotNull Class<T> modelClazz) {
                return modelClazz.cast(models.get(modelClazz));
            }

            @Override
            public <T> T getExtraProject(@Nullable IdeaModule module, @NotNull Class<T> modelClazz) {
                return null;
            }
        };
        // the chain ends in the Gradle plug-in's own resolver, which adds nothing the plug-in's services read
        GradleProjectResolverExtension next = new AbstractProjectResolverExtension() {
        };
        for (int i = chain.size() - 1; i >= 0; i--) {
            chain.get(i).setProjectResolverContext(context);
            chain.get(i).setNext(next);
            next = chain.get(i);
        }
        DataNode<ProjectData> projectNode = new DataNode<>(ProjectKeys.PROJECT,
                new ProjectData(GradleConstants.SYSTEM_ID, gradleProject.getName(), projectDir.toString()), null);
        next.populateProjectExtraModels(null, projectNode);

        CompletableFuture<Boolean> ended = new CompletableFuture<>();
        ProjectDataImportedListener.subscribe(getProject(), () -> ended.complete(true));
        ProjectDataImportFailedListener.subscribe(getProject(), () -> ended.complete(false));
        importProjectData(projectNode);
        // the import ends later on the event thread, once the project is smart
        try {
            return ended.get(1, TimeUnit.MINUTES);
        } catch (TimeoutException e) {
            return false;
        }
    }

    /** A node of the code's tree shows the text its presentation gives it. */
    private static String nodeText(Object node) {
        return node instanceof AbstractTreeNode
                ? ((AbstractTreeNode<?>) node).getPresentation().getPresentableText() : String.valueOf(node);
    }

    private static void describe(Component component, int depth, List<String> lines) {
        String text = component instanceof JLabel ? ((JLabel) component).getText()
                : component instanceof AbstractButton ? ((AbstractButton) component).getText()
                : component instanceof JTextComponent ? ((JTextComponent) component).getText() : null;
        lines.add("  ".repeat(depth) + component.getClass().getSimpleName() + (text == null ? "" : " \"" + text + "\""));
        if (component instanceof JTree) {
            JTree tree = (JTree) component;
            for (int row = 0; row < tree.getRowCount(); row++) {
                TreePath path = tree.getPathForRow(row);
                Object node = path.getLastPathComponent();
                lines.add("  ".repeat(depth + path.getPathCount()) + nodeText(node));
            }
        } else if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                describe(child, depth + 1, lines);
            }
        }
    }

    /**
     * Usage: PluginHost PROJECT_FOLDER JOB. A folder with a build.gradle is first imported as the IDE imports a
     * Gradle project once it is open (see importProject), and whether it was imported is printed. JOB is one of
     * <ul>
     * <li>{@code action ID [FILE [OFFSET]]}: runs the action declared under ID on the Swing event thread (with FILE
     * of the folder, and the element at OFFSET, selected, and at OFFSET the file's editor) and prints, once what it
     * left for the event thread has run, whether it ran and the files it opened; a dialog it opens shows where there
     * is a display;</li>
     * <li>{@code inspect FILE}: runs the declared inspections over FILE and prints their problems;</li>
     * <li>{@code toolwindow ID}: prints the content of the tool window the code registered under ID (with
     * {@code Project}, the panes the code added to the project view, and the shown pane's tree);</li>
     * <li>{@code designer [PORT]}: serves the embedded designer (the project component ServerManager, which the
     * import starts on a free port from its base port) on PORT where given, until stopped;</li>
     * <li>{@code CLASS INTERFACE}: see below.</li>
     * </ul>
     * With CLASS INTERFACE it opens the folder and adds INTERFACE to the
     * implements list of CLASS with the plug-in's project service PsiClassModificationHelper, then
     * prints the class's file as changed in memory (the file is not saved).
     */
    public static void main(String[] args) throws Exception {
        Disposable root = Disposer.newDisposable();
        int status = 0;
        try {
            PluginHost host = new PluginHost(Paths.get(args[0]).toAbsolutePath(), root);
            // as the IDE imports a Gradle project once it is open
            if (Files.isRegularFile(host.projectDir.resolve("build.gradle"))) {
                System.out.println("imported: " + host.importProject());
            }
            switch (args[1]) {
                case "action":
                    // as a user acts on the open project: what the import left to the event thread (the plug-in's pane) has run
                    drainEventQueue();
                    // on the Swing event thread, as the IDE runs an action from its menus
                    boolean[] performed = new boolean[1];
                    SwingUtilities.invokeAndWait(() -> performed[0] = host.runAction(args[2],
                            args.length > 3 ? args[3] : null, args.length > 4 ? Integer.parseInt(args[4]) : -1));
                    // what the action left for later (a wizard it shows on the event thread, a queued update, a pooled
                    // task) runs before the project closes
                    host.awaitQueued();
                    System.out.println("performed: " + performed[0]);
                    // a run that the action launched goes through its before-run steps before the project closes
                    for (Thread launch : Thread.getAllStackTraces().keySet()) {
                        if (launch.getName().startsWith("Before launch: ")) {
                            launch.join();
                        }
                    }
                    for (VirtualFile opened : FileEditorManager.getInstance(host.getProject()).getOpenFiles()) {
                        System.out.println("opened: " + opened.getPath());
                    }
                    break;
                case "inspect":
                    host.runInspections(args[2]).forEach(System.out::println);
                    break;
                case "toolwindow":
                    host.showToolWindow(args[2]).forEach(System.out::println);
                    break;
                case "designer":
                    // the import started the server on a free port, as the IDE does (ServerManager.projectImported);
                    // with a PORT it serves there instead
                    drainEventQueue();
                    ServerManager manager = host.getProject().getComponent(ServerManager.class);
                    if (args.length > 2) {
                        manager.stopServer();
                        manager.startServer(Integer.valueOf(args[2]));
                    }
                    System.out.println("designer: http://localhost:"
                            + host.getProject().getUserData(ServerManager.JETTY_PORT_STARTED_KEY) + "/studio");
                    Thread.currentThread().join();
                    break;
                default:
                    PsiClass psiClass = host.findClassToEdit(args[1]);
                    PsiClassModificationHelper helper = PsiClassModificationHelper.getInstance(host.getProject());
                    ApplicationManager.getApplication().runWriteAction(() ->
                            System.out.println("added: " + helper.addInterface(psiClass, args[2])));
                    System.out.println(psiClass.getContainingFile().getText());
            }
        } catch (Throwable e) {
            // as the IDE reports what an action threw; the command ends with a failure status
            e.printStackTrace();
            status = 1;
        } finally {
            Disposer.dispose(root);
        }
        // the core application's pooled threads and the event thread outlive the project: the command ends here
        System.exit(status);
    }
}
