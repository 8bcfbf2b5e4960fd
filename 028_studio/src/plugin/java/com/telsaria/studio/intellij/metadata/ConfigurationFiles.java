/*
 * Stores and reads a path string on a PsiFile through IntelliJ user data under one private key;
 * getPathNN returns an empty string when no path was set.
 */
package com.telsaria.studio.intellij.metadata;

import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiFile;

public class ConfigurationFiles {
    private static final Key<String> PATH_DATA_KEY = Key.create("telsaria.cuba.configurationFile.path");
    public static void setPath(PsiFile file, String path) {
        file.putUserData(PATH_DATA_KEY, path);
    }
    public static String getPathNN(PsiFile file) {
        final String userData = file.getUserData(PATH_DATA_KEY);

        return userData != null ? userData : "";
    }
}
