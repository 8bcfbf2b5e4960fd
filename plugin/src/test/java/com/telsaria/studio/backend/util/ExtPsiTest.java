/*
 * Checks that ExtPsiKt.getClassPathRelativePath gives paths relative to the jar root, both for a
 * source file packed in a library jar and for the directory that holds it. The test builds the jar
 * on disk and starts a bare IntelliJ core environment. Its application and project environments
 * both hang off one Disposable, and the jar is added to the class path. The file is found through
 * the jar file system before PSI is asked for it.
 */
package com.telsaria.studio.backend.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.intellij.core.JavaCoreApplicationEnvironment;
import com.intellij.core.JavaCoreProjectEnvironment;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reads class-path relative paths of PSI files with ExtPsi in the IntelliJ core environment: a
 * source file inside a library jar, and its package directory, get their paths inside the jar.
 */
@Tag("ide")
class ExtPsiTest {
    /**
     * Source of the only class put in the jar. Its package clause matches the entry path
     * com/example/Foo.java, so the file's parent directory is the package folder.
     */
    private static final String FOO = "package com.example;\n\npublic class Foo {\n}\n";

    @TempDir
    Path projectDir;

    /**
     * Parent of both core environments. JUnit makes a new test instance per method, so each test
     * gets a fresh root.
     */
    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        // Disposing the root releases everything registered under it, so no environment carries
        // over into the next test.
        Disposer.dispose(root);
    }

    @Test
    void classPathRelativePathOfFilesInALibraryJar() throws Exception {
        Path jar = projectDir.resolve("lib/foo-sources.jar");
        Files.createDirectories(jar.getParent());
        // The stream is closed by try-with-resources before the environment opens the jar, so the
        // jar's central directory is already written when it is read.
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry("com/example/Foo.java"));
            out.write(FOO.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }

        JavaCoreApplicationEnvironment appEnv = new JavaCoreApplicationEnvironment(root);
        JavaCoreProjectEnvironment projectEnv = new JavaCoreProjectEnvironment(root, appEnv);
        // The jar is added before any PSI lookup, so its entries sit on the project's class path.
        projectEnv.addJarToClassPath(jar.toFile());
        PsiManager psiManager = PsiManager.getInstance(projectEnv.getProject());

        // Jar file system paths join the jar's own path and the entry path with '!/'; for example,
        // <temp>/lib/foo-sources.jar!/com/example/Foo.java.
        VirtualFile inJar = appEnv.getJarFileSystem().findFileByPath(jar + "!/com/example/Foo.java");
        assertNotNull(inJar);
        PsiFile fooFile = psiManager.findFile(inJar);
        assertNotNull(fooFile);
        // The expected value keeps only the part after '!/', which is the path inside the jar.
        assertEquals("com/example/Foo.java", ExtPsiKt.getClassPathRelativePath(fooFile));
        // For the parent PSI directory the expected value is the package folder com/example, with
        // no trailing slash.
        assertEquals("com/example", ExtPsiKt.getClassPathRelativePath(fooFile.getParent()));
    }
}
