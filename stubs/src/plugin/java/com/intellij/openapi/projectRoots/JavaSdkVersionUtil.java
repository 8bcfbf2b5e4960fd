// Stand-in for IntelliJ's com.intellij.openapi.projectRoots.JavaSdkVersionUtil (not in
// kotlin-compiler): finds a set-up JDK of a given Java version.
package com.intellij.openapi.projectRoots;

import org.jetbrains.annotations.Nullable;

public class JavaSdkVersionUtil {
    private JavaSdkVersionUtil() {
    }

    @Nullable
    public static Sdk findJdkByVersion(@Nullable JavaSdkVersion version) {
        if (version == null) {
            return null;
        }
        JavaSdk javaSdk = JavaSdk.getInstance();
        for (Sdk sdk : ProjectJdkTable.getInstance().getSdksOfType(javaSdk)) {
            if (javaSdk.getVersion(sdk) == version) {
                return sdk;
            }
        }
        return null;
    }
}
