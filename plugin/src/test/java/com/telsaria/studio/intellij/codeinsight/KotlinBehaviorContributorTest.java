package com.telsaria.studio.intellij.codeinsight;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.intellij.action.KtGenerateInjectsAction;
import com.telsaria.studio.intellij.action.inject.InjectGenerator;
import com.telsaria.studio.intellij.action.multilanguage.LanguageSpecificActionsProvider;

import java.nio.file.Path;

import org.jetbrains.kotlin.idea.KotlinLanguage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The behaviour contributor that plugin.xml declares for Kotlin, as the plug-in's language-specific
 * lookup finds it in a project opened by the host: a Kotlin source's inject generator is the Kotlin one.
 */
@Tag("ide")
class KotlinBehaviorContributorTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    @Test
    void givesKotlinSourcesTheKotlinInjectGenerator() throws Exception {
        PluginHost host = new PluginHost(projectDir, root);

        InjectGenerator generator = LanguageSpecificActionsProvider.getInstance(host.getProject())
                .getAction(KotlinLanguage.INSTANCE, InjectGenerator.class);

        assertEquals(KtGenerateInjectsAction.class, generator == null ? null : generator.getClass());
    }
}
