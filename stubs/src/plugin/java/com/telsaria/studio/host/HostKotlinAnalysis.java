// Stands in for the IDE's Kotlin plug-in's analysis of the project's Kotlin sources, which gives their classes a Java
// view (light classes): the compiler's own, as its environment sets it up, over the folder's .kt files, which Java
// sources and the libraries' classes on the project's class path resolve.
package com.telsaria.studio.host;

import com.intellij.core.CoreApplicationEnvironment;
import com.intellij.mock.MockApplication;
import com.intellij.mock.MockProject;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileVisitor;
import com.intellij.psi.PsiConstantEvaluationHelper.AuxEvaluator;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.ConstantExpressionEvaluator;
import com.intellij.psi.impl.LanguageConstantExpressionEvaluator;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.jetbrains.kotlin.asJava.KotlinAsJavaSupport;
import org.jetbrains.kotlin.asJava.LightClassGenerationSupport;
import org.jetbrains.kotlin.cli.common.CliModuleVisibilityManagerImpl;
import org.jetbrains.kotlin.cli.jvm.compiler.CliKotlinAsJavaSupport;
import org.jetbrains.kotlin.cli.jvm.compiler.CliLightClassGenerationSupport;
import org.jetbrains.kotlin.cli.jvm.compiler.CliTraceHolder;
import org.jetbrains.kotlin.cli.jvm.compiler.CliVirtualFileFinderFactory;
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment;
import org.jetbrains.kotlin.cli.jvm.compiler.NoScopeRecordCliBindingTrace;
import org.jetbrains.kotlin.cli.jvm.compiler.TopDownAnalyzerFacadeForJVM;
import org.jetbrains.kotlin.cli.jvm.index.JavaRoot;
import org.jetbrains.kotlin.cli.jvm.modules.CliJavaModuleFinder;
import org.jetbrains.kotlin.cli.jvm.modules.CliJavaModuleResolver;
import org.jetbrains.kotlin.cli.jvm.modules.JavaModuleGraph;
import org.jetbrains.kotlin.cli.jvm.index.JvmDependenciesIndexImpl;
import org.jetbrains.kotlin.config.CommonConfigurationKeys;
import org.jetbrains.kotlin.config.CompilerConfiguration;
import org.jetbrains.kotlin.config.JVMConfigurationKeys;
import org.jetbrains.kotlin.idea.KotlinLanguage;
import org.jetbrains.kotlin.load.kotlin.KotlinBinaryClassCache;
import org.jetbrains.kotlin.load.kotlin.MetadataFinderFactory;
import org.jetbrains.kotlin.load.kotlin.ModuleVisibilityManager;
import org.jetbrains.kotlin.load.kotlin.PackagePartProvider;
import org.jetbrains.kotlin.load.kotlin.VirtualFileFinderFactory;
import org.jetbrains.kotlin.psi.KtFile;
import org.jetbrains.kotlin.resolve.CodeAnalyzerInitializer;
import org.jetbrains.kotlin.resolve.jvm.modules.JavaModuleResolver;

final class HostKotlinAnalysis {
    private HostKotlinAnalysis() {
    }

    /**
     * Registers the compiler's Kotlin services on the project, as its environment does, with the source roots and the
     * libraries' class roots as its class path, and analyses the Kotlin files under the source roots.
     */
    static void analyze(MockProject project, List<VirtualFile> sourceRoots, List<VirtualFile> classRoots) throws Exception {
        // the compiler's application extension points and its cache of binary classes, as its environment registers them
        CoreApplicationEnvironment.registerExtensionPointAndExtensions(
                Paths.get(KotlinCoreEnvironment.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
                "extensions/compiler.xml", ApplicationManager.getApplication().getExtensionArea());
        ((MockApplication) ApplicationManager.getApplication()).registerService(KotlinBinaryClassCache.class, new KotlinBinaryClassCache());
        KotlinCoreEnvironment.Companion.registerPluginExtensionPoints(project);
        KotlinCoreEnvironment.Companion.registerProjectServices(project);
        CliTraceHolder traceHolder = new CliTraceHolder();
        project.registerService(LightClassGenerationSupport.class, new CliLightClassGenerationSupport(traceHolder, project));
        project.registerService(KotlinAsJavaSupport.class, new CliKotlinAsJavaSupport(project, traceHolder));
        project.registerService(CodeAnalyzerInitializer.class, traceHolder);
        project.registerService(ModuleVisibilityManager.class, new CliModuleVisibilityManagerImpl(false));
        // the project's class path is not modular: no Java module is known, so none restricts access
        project.registerService(JavaModuleResolver.class,
                new CliJavaModuleResolver(new JavaModuleGraph(new CliJavaModuleFinder(null)), List.of(), List.of()));
        // the Kotlin plug-in's evaluator of the light classes' constants (constantExpressionEvaluator), plain: a literal's value
        LanguageConstantExpressionEvaluator.INSTANCE.addExplicitExtension(KotlinLanguage.INSTANCE, new ConstantExpressionEvaluator() {
            @Override
            public Object computeConstantExpression(PsiElement expression, boolean throwExceptionOnOverflow) {
                return expression instanceof PsiLiteralExpression ? ((PsiLiteralExpression) expression).getValue() : null;
            }

            @Override
            public Object computeExpression(PsiElement expression, boolean throwExceptionOnOverflow, AuxEvaluator auxEvaluator) {
                return computeConstantExpression(expression, throwExceptionOnOverflow);
            }
        }, project);
        List<JavaRoot> roots = new ArrayList<>();
        sourceRoots.forEach(root -> roots.add(new JavaRoot(root, JavaRoot.RootType.SOURCE, null)));
        classRoots.forEach(root -> roots.add(new JavaRoot(root, JavaRoot.RootType.BINARY, null)));
        CliVirtualFileFinderFactory finders = new CliVirtualFileFinderFactory(new JvmDependenciesIndexImpl(roots));
        project.registerService(VirtualFileFinderFactory.class, finders);
        project.registerService(MetadataFinderFactory.class, finders);

        List<KtFile> files = new ArrayList<>();
        for (VirtualFile root : sourceRoots) {
            VfsUtilCore.visitChildrenRecursively(root, new VirtualFileVisitor<Void>() {
                @Override
                public boolean visitFile(VirtualFile file) {
                    PsiFile psi = "kt".equals(file.getExtension()) ? PsiManager.getInstance(project).findFile(file) : null;
                    if (psi instanceof KtFile) {
                        files.add((KtFile) psi);
                    }
                    return true;
                }
            });
        }
        CompilerConfiguration configuration = new CompilerConfiguration();
        configuration.put(CommonConfigurationKeys.MODULE_NAME, project.getName());
        // one module of the folder's sources and libraries, whose scope (the project's) holds their packages' folders
        configuration.put(JVMConfigurationKeys.USE_SINGLE_MODULE, true);
        TopDownAnalyzerFacadeForJVM.analyzeFilesWithJavaIntegration(project, files, new NoScopeRecordCliBindingTrace(),
                configuration, scope -> PackagePartProvider.Empty.INSTANCE);
    }
}
