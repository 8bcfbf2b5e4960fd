// Stand-in for IntelliJ's com.intellij.openapi.projectRoots.JavaSdk (not in kotlin-compiler): the Java
// SDK kind. A JDK is made from a home folder, its version read from the folder's "release" file;
// the suggested homes are JAVA_HOME and the running JVM's.
package com.intellij.openapi.projectRoots;

import com.intellij.util.lang.JavaVersion;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JavaSdk extends SdkType implements JavaSdkType {
    private static final JavaSdk INSTANCE = new JavaSdk();

    protected JavaSdk() {
        super("JavaSDK");
    }

    @NotNull
    public static JavaSdk getInstance() {
        return INSTANCE;
    }

    @Nullable
    public JavaSdkVersion getVersion(@Nullable Sdk sdk) {
        String versionString = sdk == null ? null : sdk.getVersionString();
        JavaVersion version = parse(versionString);
        return version == null ? null : JavaSdkVersion.fromJavaVersion(version);
    }

    @NotNull
    public Comparator<Sdk> versionComparator() {
        return Comparator.comparing(sdk -> {
            JavaVersion version = parse(sdk.getVersionString());
            return version == null ? JavaVersion.compose(0) : version;
        });
    }

    @Nullable
    private static JavaVersion parse(@Nullable String versionString) {
        if (versionString == null) {
            return null;
        }
        try {
            return JavaVersion.parse(versionString);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Only JAVA_HOME and the running JVM's home are suggested, in that order with a repeat
     * dropped, whereas IntelliJ also searches the usual JDK install folders.
     */
    @NotNull
    public Set<String> suggestHomePaths() {
        Set<String> homes = new LinkedHashSet<>();
        String javaHome = System.getenv("JAVA_HOME");
        if (javaHome != null && !javaHome.isEmpty()) {
            homes.add(javaHome);
        }
        homes.add(System.getProperty("java.home"));
        return homes;
    }

    @Nullable
    public String suggestSdkName(@Nullable String currentSdkName, @NotNull String sdkHome) {
        String version = readVersion(sdkHome);
        return version == null ? currentSdkName : version;
    }

    @NotNull
    public Sdk createJdk(@NotNull String jdkName, @NotNull String jreHome) {
        String version = readVersion(jreHome);
        SdkType type = this;
        return new Sdk() {
            @Override
            public String getVersionString() {
                return version == null ? null : "java version \"" + version + "\"";
            }

            @NotNull
            @Override
            public String getName() {
                return jdkName;
            }

            @NotNull
            @Override
            public SdkTypeId getSdkType() {
                return type;
            }

            @Override
            public String getHomePath() {
                return jreHome;
            }

            @Override
            public String toString() {
                return jdkName;
            }
        };
    }

    @Nullable
    private static String readVersion(String home) {
        Path release = Paths.get(home, "release");
        if (!Files.isRegularFile(release)) {
            return null;
        }
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(release)) {
            properties.load(in);
        } catch (IOException e) {
            return null;
        }
        String version = properties.getProperty("JAVA_VERSION");
        return version == null ? null : version.replace("\"", "");
    }
}
