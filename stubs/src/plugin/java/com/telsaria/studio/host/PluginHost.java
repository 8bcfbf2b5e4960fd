// Stands in for the IntelliJ host of the plug-in (no registry serves the IDE). It does the host's part
// and no more, on the IntelliJ core of kotlin-compiler: it sets up the core application and a Java
// project for a project folder with the folder's modules (HostModuleManager) and the IDE's annotation search
// (a walk over the folder's Java files), reads the plug-in's
// META-INF/plugin.xml (extension points and extensions through the core's descriptor loader,
// <applicationService>/<projectService> and <project-components> by a plain DOM read), registers those
// services on the application and the project, whose container creates them with their constructor's
// parameters, creates the project components, and main() calls one plug-in job over the folder.
package com.telsaria.studio.host;

import com.intellij.codeInsight.ExternalAnnotationsManager;
import com.intellij.codeInsight.InferredAnnotationsManager;
import com.intellij.core.CoreApplicationEnvironment;
import com.intellij.core.JavaCoreApplicationEnvironment;
import com.intellij.core.JavaCoreProjectEnvironment;
import com.intellij.lang.ASTNode;
import com.intellij.lang.jvm.facade.JvmElementProvider;
import com.intellij.mock.MockComponentManager;
import com.intellij.mock.MockProject;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.PomModel;
import com.intellij.pom.PomModelAspect;
import com.intellij.pom.PomTransaction;
import com.intellij.pom.impl.PomTransactionBase;
import com.intellij.pom.tree.TreeAspect;
import com.intellij.psi.JavaModuleSystem;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElementFinder;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiModifierListOwner;
import com.intellij.psi.search.SearchScope;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.util.Processor;
import com.intellij.psi.PsiTreeChangeListener;
import com.intellij.psi.augment.PsiAugmentProvider;
import com.intellij.psi.impl.DebugUtil;
import com.intellij.psi.impl.PsiElementFinderImpl;
import com.intellij.psi.impl.JavaClassSupersImpl;
import com.intellij.psi.impl.PsiTreeChangePreprocessor;
import com.intellij.psi.impl.smartPointers.SmartPointerAnchorProvider;
import com.intellij.psi.impl.source.codeStyle.IndentHelper;
import com.intellij.psi.impl.source.tree.JavaTreeGenerator;
import com.intellij.psi.impl.source.tree.TreeCopyHandler;
import com.intellij.psi.impl.source.tree.TreeGenerator;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.AnnotatedElementsSearch;
import com.intellij.psi.util.JavaClassSupers;
import com.intellij.util.pico.DefaultPicoContainer;
import com.telsaria.studio.backend.PsiClassModificationHelper;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jetbrains.kotlin.cli.jvm.compiler.MockExternalAnnotationsManager;
import org.jetbrains.kotlin.cli.jvm.compiler.MockInferredAnnotationsManager;
import org.picocontainer.PicoContainer;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PluginHost {
    public static final String DESCRIPTOR = "META-INF/plugin.xml";

    private final JavaCoreApplicationEnvironment appEnv;
    private final JavaCoreProjectEnvironment projectEnv;

    /** Opens the project folder: its source root is the folder itself. */
    public PluginHost(Path projectDir, Disposable parent) throws Exception {
        appEnv = new JavaCoreApplicationEnvironment(parent);
        URL descriptor = PluginHost.class.getClassLoader().getResource(DESCRIPTOR);
        // the plug-in's root: the folder or jar that holds META-INF/plugin.xml
        Path pluginRoot = "jar".equals(descriptor.getProtocol())
                ? Paths.get(new URL(descriptor.getPath().substring(0, descriptor.getPath().indexOf("!/"))).toURI())
                : Paths.get(descriptor.toURI()).getParent().getParent();
        // the IDE's lists of disabled and broken plug-ins are not in kotlin-compiler: none is consulted
        System.setProperty("idea.ignore.disabled.plugins", "true");
        CoreApplicationEnvironment.registerExtensionPointAndExtensions(pluginRoot, "plugin.xml",
                ApplicationManager.getApplication().getExtensionArea());

        // the Java PSI's tree generator, which PSI edits use, as the IDE's Java plug-in declares it; the
        // points of copy handlers (the Java one is not in the core), augment providers and module
        // systems, which Java PSI edits and resolve consult, stay empty
        CoreApplicationEnvironment.registerApplicationExtensionPoint(TreeCopyHandler.EP_NAME, TreeCopyHandler.class);
        CoreApplicationEnvironment.registerApplicationExtensionPoint(TreeGenerator.EP_NAME, TreeGenerator.class);
        CoreApplicationEnvironment.registerApplicationExtensionPoint(PsiAugmentProvider.EP_NAME, PsiAugmentProvider.class);
        CoreApplicationEnvironment.registerApplicationExtensionPoint(JavaModuleSystem.EP_NAME, JavaModuleSystem.class);
        ApplicationManager.getApplication().getExtensionArea().<TreeGenerator>getExtensionPoint(TreeGenerator.EP_NAME.getName())
                .registerExtension(new JavaTreeGenerator(), parent);

        // the point of smart pointers' anchor providers (the IDE's come with its language plug-ins) stays empty
        CoreApplicationEnvironment.registerApplicationExtensionPoint(SmartPointerAnchorProvider.EP_NAME, SmartPointerAnchorProvider.class);

        // the Java PSI's service of super-class substitutors, which PsiClass.isInheritor consults and the
        // core environment leaves out: the core's own implementation, as the IDE's Java plug-in declares it
        appEnv.registerApplicationService(JavaClassSupers.class, new JavaClassSupersImpl());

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
                };
            }
        };
        projectEnv.addSourcesToClasspath(root);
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
        // the IDE's PSI object model, which the core lacks: it runs each PSI change on the tree, and no more
        ((MockProject) project).registerService(PomModel.class, new HostPomModel());

        // the project model: the folder's modules, as the IDE reads them
        ((MockProject) project).registerService(ModuleManager.class, new HostModuleManager(project, projectDir));
        // the IDE's external and inferred annotations (annotations.xml, contract inference), which the core
        // lacks and AnnotationUtil.findAnnotation consults: the compiler's own, which hold none
        ((MockProject) project).registerService(ExternalAnnotationsManager.class, new MockExternalAnnotationsManager());
        ((MockProject) project).registerService(InferredAnnotationsManager.class, new MockInferredAnnotationsManager());

        // the IDE's annotation search, which its index serves: here a walk over the folder's Java files
        ((MockProject) project).registerService(AnnotatedElementsSearch.Searcher.class, new HostAnnotationSearcher(project, root));

        NodeList elements;
        try (InputStream in = descriptor.openStream()) {
            elements = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName("*");
        }
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            if (element.getTagName().equals("applicationService")) {
                register((MockComponentManager) ApplicationManager.getApplication(), element);
            } else if (element.getTagName().equals("projectService")) {
                register((MockComponentManager) project, element);
            } else if (element.getTagName().equals("component")
                    && ((Element) element.getParentNode()).getTagName().equals("project-components")) {
                createComponent((MockComponentManager) project, element);
            }
        }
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
        area.registerService(iface.isEmpty() ? impl : Class.forName(iface), impl);
    }

    /** Creates the declared project component at once, as the IDE does when it opens a project. */
    private static void createComponent(MockComponentManager project, Element component) throws Exception {
        Class<?> impl = Class.forName(text(component, "implementation-class"));
        String iface = text(component, "interface-class");
        Class<?> key = iface.isEmpty() ? impl : Class.forName(iface);
        ((DefaultPicoContainer) project.getPicoContainer()).registerComponentImplementation(key, impl);
        Object instance = project.getComponent(key);
        if (instance instanceof ProjectComponent) {
            ((ProjectComponent) instance).initComponent();
            ((ProjectComponent) instance).projectOpened();
        }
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

    private static class HostPomModel extends UserDataHolderBase implements PomModel {
        private final TreeAspect treeAspect = new TreeAspect();

        @Override
        public <T extends PomModelAspect> T getModelAspect(Class<T> aClass) {
            return aClass == TreeAspect.class ? aClass.cast(treeAspect) : null;
        }

        @Override
        public void runTransaction(PomTransaction transaction) {
            DebugUtil.performPsiModification("host PSI change", ((PomTransactionBase) transaction)::run);
        }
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
     * The class in a writable in-memory copy of its file: the core's local files are read-only,
     * unlike the IDE's, so edits of the plug-in go to the copy (nothing is saved).
     */
    public PsiClass findClassToEdit(String qualifiedName) {
        PsiJavaFile copy = (PsiJavaFile) findClass(qualifiedName).getContainingFile().copy();
        return Arrays.stream(copy.getClasses())
                .filter(c -> qualifiedName.equals(c.getQualifiedName())).findFirst().orElseThrow();
    }

    /**
     * Usage: PluginHost PROJECT_FOLDER CLASS INTERFACE. Opens the folder and adds INTERFACE to the
     * implements list of CLASS with the plug-in's project service PsiClassModificationHelper, then
     * prints the class's file as changed in memory (the file is not saved).
     */
    public static void main(String[] args) throws Exception {
        Disposable root = Disposer.newDisposable();
        try {
            PluginHost host = new PluginHost(Paths.get(args[0]).toAbsolutePath(), root);
            PsiClass psiClass = host.findClassToEdit(args[1]);
            PsiClassModificationHelper helper = PsiClassModificationHelper.getInstance(host.getProject());
            ApplicationManager.getApplication().runWriteAction(() ->
                    System.out.println("added: " + helper.addInterface(psiClass, args[2])));
            System.out.println(psiClass.getContainingFile().getText());
        } finally {
            Disposer.dispose(root);
        }
    }
}
