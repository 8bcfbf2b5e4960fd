// Stands in for the IntelliJ host of the plug-in (no registry serves the IDE). It does the host's part
// and no more, on the IntelliJ core of kotlin-compiler: it sets up the core application and a Java
// project for a project folder, reads the plug-in's META-INF/plugin.xml (extension points and
// extensions through the core's descriptor loader, <applicationService>/<projectService> by a plain
// DOM read), creates those services on the application and the project, and main() calls one plug-in
// job over the folder.
package com.telsaria.studio.host;

import com.intellij.core.CoreApplicationEnvironment;
import com.intellij.core.JavaCoreApplicationEnvironment;
import com.intellij.core.JavaCoreProjectEnvironment;
import com.intellij.lang.ASTNode;
import com.intellij.lang.jvm.facade.JvmElementProvider;
import com.intellij.mock.MockComponentManager;
import com.intellij.mock.MockProject;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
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
import com.intellij.psi.PsiTreeChangeListener;
import com.intellij.psi.augment.PsiAugmentProvider;
import com.intellij.psi.impl.DebugUtil;
import com.intellij.psi.impl.PsiElementFinderImpl;
import com.intellij.psi.impl.PsiTreeChangePreprocessor;
import com.intellij.psi.impl.source.codeStyle.IndentHelper;
import com.intellij.psi.impl.source.tree.JavaTreeGenerator;
import com.intellij.psi.impl.source.tree.TreeCopyHandler;
import com.intellij.psi.impl.source.tree.TreeGenerator;
import com.intellij.psi.search.GlobalSearchScope;
import com.telsaria.studio.backend.PsiClassModificationHelper;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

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

        projectEnv = new JavaCoreProjectEnvironment(parent, appEnv);
        VirtualFile root = appEnv.getLocalFileSystem().findFileByIoFile(projectDir.toFile());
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

        NodeList services;
        try (InputStream in = descriptor.openStream()) {
            services = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName("*");
        }
        for (int i = 0; i < services.getLength(); i++) {
            Element service = (Element) services.item(i);
            if (service.getTagName().equals("applicationService")) {
                register((MockComponentManager) ApplicationManager.getApplication(), service, null);
            } else if (service.getTagName().equals("projectService")) {
                register((MockComponentManager) getProject(), service, getProject());
            }
        }
    }

    /** Creates the declared implementation (with the project where it takes one) under its interface. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void register(MockComponentManager area, Element service, Project project) throws Exception {
        Class<?> impl = Class.forName(service.getAttribute("serviceImplementation"));
        String iface = service.getAttribute("serviceInterface");
        Object instance = project != null && hasProjectConstructor(impl)
                ? impl.getConstructor(Project.class).newInstance(project)
                : impl.getConstructor().newInstance();
        area.registerService((Class) (iface.isEmpty() ? impl : Class.forName(iface)), instance);
    }

    private static boolean hasProjectConstructor(Class<?> impl) {
        try {
            impl.getConstructor(Project.class);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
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
