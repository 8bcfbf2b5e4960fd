/*
 * Checks a remote source for a newer Studio release, downloads a distribution archive, installs it
 * into the application directory and restarts the process. checkForUpdate never throws: offline
 * mode, a missing announcement or any exception all give a default VersionInfo. installUpdate
 * expects an already extracted-able archive whose content sits under a "studio-<version>" folder.
 * Download, install and restart failures are logged with the full stack trace and rethrown as a
 * TaggedRuntimeException that carries only a short message.
 */
package com.telsaria.studio.backend.update;

import com.google.common.base.Throwables;
import com.telsaria.studio.backend.pm.ProjectUtils;
import com.telsaria.studio.backend.pm.VersionComparator;
import com.telsaria.studio.common.AppDirectories;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.NamedFlag;
import com.telsaria.studio.common.exceptions.TaggedRuntimeException;
import com.telsaria.studio.common.StudioConfig;
import com.telsaria.studio.common.UpdateInfoSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StudioUpdater {
    private Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * Matching uses find, so a "digits.digits" run anywhere is enough: "1.2.3" and "v10.4-beta"
     * pass, while "1" does not.
     */
    public static final Pattern VERSION_PATTERN = Pattern.compile("\\d+\\.\\d+");
    private StudioConfig config;
    private final UpdateInfoSource updateSource;

    public StudioUpdater(StudioConfig config, UpdateInfoSource updateSource) {
        this.config = config;
        this.updateSource = updateSource;
    }

    public VersionInfo checkForUpdate() {
        try {
            // Offline mode returns before any network call is made.
            if (config.isOfflineMode()) {
                return new VersionInfo();
            }

            NamedFlag advertisedVersion = updateSource.fetchLatest();
            if (advertisedVersion != null) {
                boolean newer = false;
                boolean updatable = false;

                String localVersion = AppDirectories.getCurrentVersion();
                String advertisedVersionName = advertisedVersion.getName();
                // If either name fails the pattern check, both flags stay false and only the
                // advertised name is reported.
                if (isVersionNumber(advertisedVersionName) && isVersionNumber(localVersion)) {
                    // if both versions are correct version numbers
                    newer = new VersionComparator().compare(localVersion, advertisedVersionName) < 0;
                    // Updatable needs equal getMajorMinor results, where ObjectUtils.equals treats
                    // two nulls as equal, and a local version that splits into exactly three
                    // parts.
                    updatable = ObjectUtils.equals(ProjectUtils.getMajorMinor(localVersion), ProjectUtils.getMajorMinor(advertisedVersionName))
                            && ProjectUtils.VERSION_SPLITTER.split(localVersion).length == 3;
                }

                // The announcement's enabled flag gates only the updatable result, not newer.
                return new VersionInfo(advertisedVersionName, newer, updatable && advertisedVersion.isEnabled());
            } else {
                log.warn("Unable to read last version of Studio. Url: '" + updateSource.getUrl() + "'");
                return new VersionInfo();
            }
        } catch (Exception e) {
            log.warn("Unable to check for Studio update", e);
            return new VersionInfo();
        }
    }

    private boolean isVersionNumber(@Nullable String version) {
        return StringUtils.isNotBlank(version) && VERSION_PATTERN.matcher(version).find();
    }

    public boolean downloadDistribution(String distUrl, Path dest) {
        try {
            log.info("[external_req] Downloading distribution " + distUrl);

            URLConnection conn = new URL(distUrl).openConnection();
            conn.connect();

            // Files.newOutputStream creates dest or truncates an existing file, and
            // try-with-resources closes both streams even when the copy fails.
            try (InputStream is = conn.getInputStream();
                 OutputStream os = Files.newOutputStream(dest)) {
                IOUtils.copy(is, os);
            }
            // The method either returns true or throws.
            return true;
        } catch (IOException e) {
            String message = "Error while downloading distribution";
            log.error(String.format(message + ": %s", Throwables.getStackTraceAsString(e)));
            throw new TaggedRuntimeException(message);
        }
    }

    public void installUpdate(Path updateArchive, Path unpackDir, Path appInstallDir, String version) {
        log.info("Installing update");
        // Extraction is outside the try block, so whatever it throws propagates without the
        // logging and wrapping below.
        FileUtils2.extract(updateArchive, unpackDir);

        // For example, version "7.1.5" means the files are expected under unpackDir/studio-7.1.5.
        Path updateDir = unpackDir.resolve(String.format("studio-%s", version));
        try {
            // The whole install directory is deleted first, so only lib and templates from the
            // update end up in it afterwards.
            if (Files.exists(appInstallDir)) {
                FileUtils2.deleteRecursively(appInstallDir);
            }
            Files.createDirectories(appInstallDir);

            FileUtils.moveDirectory(updateDir.resolve("lib").toFile(),
                    appInstallDir.resolve("lib").toFile());
            FileUtils.moveDirectory(updateDir.resolve("templates").toFile(),
                    appInstallDir.resolve("templates").toFile());
        } catch (IOException e) {
            String message = "Error while installing update";
            log.error(String.format(message + ": %s", Throwables.getStackTraceAsString(e)));
            throw new TaggedRuntimeException(message);
        }
    }

    public void restartStudio() {
        try {
            log.info("Restarting Studio");

            // On Windows the relative "studio.bat" is started; elsewhere the "studio" script in
            // the current working directory is started by its absolute path.
            String cmd = SystemUtils.IS_OS_WINDOWS ? "studio.bat"
                    : Paths.get(".").toAbsolutePath().normalize().toString() + "/studio";
            new ProcessBuilder(cmd).start();
            // The JVM exits as soon as the new process has started, without waiting for it.
            System.exit(0);
        } catch (IOException e) {
            String message = "Error while restarting Studio";
            log.error(String.format(message + ": %s", Throwables.getStackTraceAsString(e)));
            throw new TaggedRuntimeException(message);
        }
    }
}
