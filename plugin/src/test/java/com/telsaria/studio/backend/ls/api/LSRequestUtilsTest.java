/*
 * Opens a project folder holding only settings.gradle, so the plug-in's application services
 * exist. It then asks for licence info through LSRequestUtils.doWithLsRepo, which tries the
 * licence servers of LsApiSettings. The test expects a Left with one failed Execution for each
 * configured server, and each failure must be a ConnectException. concludeRequestFail must turn
 * that list into RequestFail.Unknown. The preferred-server hash in the application config must
 * stay as it was before the request.
 */
package com.telsaria.studio.backend.ls.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.backend.config.PluginApplicationConfigState;
import com.telsaria.studio.backend.ls.api.repo.LicenseInfoResponse;
import com.telsaria.studio.backend.ls.api.repo.LsApiSettings;
import com.telsaria.studio.backend.ls.api.repo.LsRepo;
import com.telsaria.studio.backend.su.AppStudioUtils;
import com.telsaria.studio.backend.util.functional.Either;
import com.telsaria.studio.backend.util.functional.Execution;
import com.telsaria.studio.host.PluginHost;

import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The licence-server client on a project folder: every licence server of the plug-in's list is asked
 * and refuses (the server's stand-in is never reached), so the licence info fails for each of them, none
 * is marked as preferred, and the licence check still answers no.
 */
@Tag("ide")
class LSRequestUtilsTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    @Test
    void everyLicenceServerRefusesTheLicenceInfo() throws Exception {
        // A settings.gradle file is the only file the folder needs here.
        Files.write(projectDir.resolve("settings.gradle"), "rootProject.name = 'demo'\n".getBytes(StandardCharsets.UTF_8));
        // The host is not kept, because it registers itself under root and only has to exist for
        // the application services.
        new PluginHost(projectDir, root);
        // Read before the request, so it can be compared once every server has failed.
        int preferred = PluginApplicationConfigState.getInstance().preferredLsApiHash;

        // The Left side carries the list of failed attempts, and the Right side carries the
        // response.
        Either<List<Execution<LsRepo, Exception>>, LicenseInfoResponse> result =
                LSRequestUtils.doWithLsRepo(repo -> repo.getLicenseInfo("123456789012-ABCDEFGHIJKL", "lid"));

        assertInstanceOf(Either.Left.class, result);
        @SuppressWarnings("unchecked")
        List<Execution<LsRepo, Exception>> failures = ((Either.Left<List<Execution<LsRepo, Exception>>>) result).getA();
        // Every configured server must have been tried, one failure each.
        assertEquals(LsApiSettings.INSTANCE.getLsApis().size(), failures.size());
        // Without this check, an empty server list would pass both the size check and the loop
        // below.
        assertFalse(failures.isEmpty());
        for (Execution<LsRepo, Exception> failure : failures) {
            // The message shows the actual result when it is not a ConnectException.
            assertTrue(failure.getResult() instanceof ConnectException, String.valueOf(failure.getResult()));
        }
        assertEquals(RequestFail.Unknown, LSRequestUtilsKt.concludeRequestFail(failures));
        // With no successful server, the stored preferred hash must not change.
        assertEquals(preferred, PluginApplicationConfigState.getInstance().preferredLsApiHash);
        assertFalse(AppStudioUtils.b());
    }
}
