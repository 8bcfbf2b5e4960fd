/*
 * Checks a remote config for the latest release and compares it with the running release number.
 * Also downloads and installs a distribution and restarts the application. checkLastVersion turns
 * every failure into an empty UpdateInfo; the download, install and restart methods log the stack
 * trace and throw UpdateException. The methods keep no state between calls except the injected
 * settings and config loader.
 */
package com.telsaria.studio.backend.update;

import com.google.common.base.Throwables;
import com.telsaria.studio.backend.project.VersionComparator;
import com.telsaria.studio.backend.project.VersionUtils;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.LastVersion;
import com.telsaria.studio.common.Settings;
import com.telsaria.studio.common.StudioConfigLoader;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.exception.UpdateException;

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

public class UpdateManager {

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * find() only needs "digits.digits" somewhere in the string, so "6.2.1" and "6.2-rc" pass but
     * "6" does not.
     */
    public static final Pattern VERSION_PATTERN = Pattern.compile("\\d+\\.\\d+");

    private Settings settings;

    private final StudioConfigLoader updateService;

    public UpdateManager(Settings settings, StudioConfigLoader updateService) {
        this.settings = settings;
        this.updateService = updateService;
    }

    /**
     * Returns an empty UpdateInfo when offline, when the remote version cannot be read, or on any
     * exception.
     */
    public UpdateInfo checkLastVersion() {
        try {
            if (settings.isOfflineMode())
                return new UpdateInfo();

            LastVersion lastVersion = updateService.getStudioVersion();
            if (lastVersion == null) {
                log.warn("Unable to read last version of Studio. Url: '" + updateService.getStudioConfigUrl() + "'");
                return new UpdateInfo();
            }

            boolean currentOutdated = false;
            boolean updatesAvailable = false;

            String currentVersion = StudioUtils.getReleaseNumber();
            String lastTagName = lastVersion.getVersion();
            // The comparison is skipped unless both versions contain major.minor, which leaves
            // both flags false.
            if (isVersion(lastTagName) && isVersion(currentVersion)) {
                int result = new VersionComparator().compareSegments(currentVersion, lastTagName);
                currentOutdated = result < 0;
                // An update is available only when current and latest share major.minor and the
                // current version splits into exactly three segments; the remote available flag is
                // also required below.
                updatesAvailable = ObjectUtils.equals(VersionUtils.toMajorMinor(currentVersion), VersionUtils.toMajorMinor(lastTagName))
                        && VersionUtils.separatorPattern.split(currentVersion).length == 3;
            }

            return new UpdateInfo(lastTagName, currentOutdated, updatesAvailable && lastVersion.isAvailable());
        } catch (Exception e) {
            return new UpdateInfo();
        }
    }

    private boolean isVersion(@Nullable String value) {
        return StringUtils.isNotBlank(value) && VERSION_PATTERN.matcher(value).find();
    }

    /**
     * Returns true on success and throws UpdateException on I/O failure, so it never returns
     * false; an existing file at dest is overwritten.
     */
    public boolean downloadDistribution(String url, Path dest) {
        try {
            log.info("[external_req] Downloading distribution " + url);
            URL downloadUrl = new URL(url);
            URLConnection conn = downloadUrl.openConnection();
            conn.connect();
            try (InputStream in = conn.getInputStream();
                 OutputStream out = Files.newOutputStream(dest)) {
                IOUtils.copy(in, out);
            }
            return true;
        } catch (IOException e) {
            String logMessage = "Error while downloading distribution";
            log.error(String.format(logMessage + ": %s", Throwables.getStackTraceAsString(e)));
            throw new UpdateException(logMessage);
        }
    }

    /**
     * Copies the zip into targetDir, then rebuilds studioDir from scratch with only the lib and
     * templates folders of studio-<version>; e.g. version "6.2.1" reads from
     * targetDir/studio-6.2.1.
     */
    public void installUpdate(Path zip, Path targetDir,
                              Path studioDir, String version) {
        log.info("Installing update");
        FileUtils2.copy(zip, targetDir);
        Path updateDir = targetDir.resolve(String.format("studio-%s", version));
        try {
            // Deleting first lets the moves succeed, because moveDirectory fails when the
            // destination already exists.
            if (Files.exists(studioDir)) {
                FileUtils2.delete(studioDir);
            }
            Files.createDirectories(studioDir);
            FileUtils.moveDirectory(updateDir.resolve("lib").toFile(), studioDir.resolve("lib").toFile());
            FileUtils.moveDirectory(updateDir.resolve("templates").toFile(), studioDir.resolve("templates").toFile());
        } catch (IOException e) {
            String logMessage = "Error while installing update";
            log.error(String.format(logMessage + ": %s", Throwables.getStackTraceAsString(e)));
            throw new UpdateException(logMessage);
        }
    }

    public void restartStudio() {
        try {
            log.info("Restarting Studio");
            // Windows runs studio.bat relative to the working directory; other systems run the
            // absolute working directory path plus "/studio".
            String studioScript = SystemUtils.IS_OS_WINDOWS ? "studio.bat" :
                    Paths.get(".").toAbsolutePath().normalize().toString() + "/studio";
            new ProcessBuilder(studioScript).start();
            // Exits right after starting the script without waiting for it; if the start fails,
            // the JVM keeps running and UpdateException is thrown.
            System.exit(0);
        } catch (IOException e) {
            String logMessage = "Error while restarting Studio";
            log.error(String.format(logMessage + ": %s", Throwables.getStackTraceAsString(e)));
            throw new UpdateException(logMessage);
        }
    }
}
