// Stand-in for IntelliJ's com.intellij.openapi.externalSystem.service.execution.ExternalSystemJdkUtil
// (not in kotlin-compiler): resolves a JDK reference of a run or import setting: the project's JDK,
// JAVA_HOME, the running JVM, or a JDK set up under that name; a JDK is valid when its home holds
// bin/java (bin/java.exe).
package com.intellij.openapi.externalSystem.service.execution;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.JavaSdk;
import com.intellij.openapi.projectRoots.ProjectJdkTable;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Pair;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExternalSystemJdkUtil {
    public static final String USE_INTERNAL_JAVA = "#JAVA_INTERNAL";
    public static final String USE_PROJECT_JDK = "#USE_PROJECT_JDK";
    public static final String USE_JAVA_HOME = "#JAVA_HOME";

    private ExternalSystemJdkUtil() {
    }

    @Nullable
    public static Sdk getJdk(@Nullable Project project, @Nullable String jdkName) throws ExternalSystemJdkException {
        if (jdkName == null) {
            return null;
        }
        if (USE_INTERNAL_JAVA.equals(jdkName)) {
            String home = System.getProperty("java.home");
            // Unlike IntelliJ, which hands back the IDE's registered internal JDK, this stub
            // builds a new JDK from the running JVM's java.home.
            return JavaSdk.getInstance().createJdk(USE_INTERNAL_JAVA, home);
        }
        if (USE_PROJECT_JDK.equals(jdkName)) {
            ProjectRootManager rootManager = project == null ? null : ProjectRootManager.getInstance(project);
            Sdk sdk = rootManager == null ? null : rootManager.getProjectSdk();
            // IntelliJ also tries the modules' Java SDKs before failing; this stub fails as soon
            // as the project has no JDK of its own or no project is given.
            if (sdk == null) {
                throw new ExternalSystemJdkException("Project JDK is not specified");
            }
            return sdk;
        }
        if (USE_JAVA_HOME.equals(jdkName)) {
            String javaHome = System.getenv("JAVA_HOME");
            if (javaHome == null || javaHome.isEmpty()) {
                throw new ExternalSystemJdkException("JAVA_HOME is not set");
            }
            if (!isValidJdk(javaHome)) {
                throw new ExternalSystemJdkException("JAVA_HOME does not point to a JDK: " + javaHome);
            }
            return JavaSdk.getInstance().createJdk(USE_JAVA_HOME, javaHome);
        }
        return ProjectJdkTable.getInstance().findJdk(jdkName);
    }

    @NotNull
    public static Pair<String, Sdk> getAvailableJdk(@Nullable Project project) {
        ProjectRootManager rootManager = project == null ? null : ProjectRootManager.getInstance(project);
        Sdk projectSdk = rootManager == null ? null : rootManager.getProjectSdk();
        if (projectSdk != null && isValidJdk(projectSdk.getHomePath())) {
            return Pair.create(USE_PROJECT_JDK, projectSdk);
        }
        // IntelliJ tries the newest valid JDK set up in the IDE before JAVA_HOME; this stub goes
        // from the project's JDK straight to JAVA_HOME.
        String javaHome = System.getenv("JAVA_HOME");
        if (javaHome != null && isValidJdk(javaHome)) {
            return Pair.create(USE_JAVA_HOME, JavaSdk.getInstance().createJdk(USE_JAVA_HOME, javaHome));
        }
        return Pair.create(USE_INTERNAL_JAVA, JavaSdk.getInstance().createJdk(USE_INTERNAL_JAVA, System.getProperty("java.home")));
    }

    public static boolean isValidJdk(@Nullable String homePath) {
        if (homePath == null || homePath.isEmpty()) {
            return false;
        }
        File bin = new File(homePath, "bin");
        return new File(bin, "java").isFile() || new File(bin, "java.exe").isFile();
    }
}
