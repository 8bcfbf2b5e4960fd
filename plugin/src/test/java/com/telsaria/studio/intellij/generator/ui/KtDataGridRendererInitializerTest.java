package com.telsaria.studio.intellij.generator.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.intellij.lang.java.JavaLanguage;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.host.PluginHost;

import java.nio.file.Path;

import org.jetbrains.kotlin.idea.KotlinLanguage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The data grid renderer initializers that plugin.xml declares per language, as the install point
 * preprocessor looks them up for a screen controller: a Kotlin controller gets the Kotlin one.
 */
@Tag("ide")
class KtDataGridRendererInitializerTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    @Test
    void kotlinControllersGetTheKotlinInitializer() throws Exception {
        PluginHost host = new PluginHost(projectDir, root);

        DataGridRendererInitializer kotlin = DataGridRendererInitializer.Companion.getInstance(host.getProject(), KotlinLanguage.INSTANCE);
        DataGridRendererInitializer java = DataGridRendererInitializer.Companion.getInstance(host.getProject(), JavaLanguage.INSTANCE);

        assertEquals(KtDataGridRendererInitializer.class, kotlin == null ? null : kotlin.getClass());
        assertEquals(JavaDataGridRendererInitializer.class, java == null ? null : java.getClass());
    }
}
