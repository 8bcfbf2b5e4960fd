/*
 * Checks a remotely described Studio version against the running release, and downloads, installs
 * and relaunches an update. getNewVersionInfo never throws: offline mode, an unreadable remote
 * version or any exception yields an empty NewVersionInfo with a null release and both flags
 * false. deployDistribution reads the zip that downloadDistribution writes when both are given the
 * same path, and restartApplication then relaunches the installation. I/O failures in those three
 * steps are logged with a full stack trace and rethrown as SilentException carrying only a short
 * message.
 */
package com.telsaria.studio.backend.um;

import com.google.common.base.Throwables;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.backend.pm.CubaVersionComparator;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.ExternalConfigManager;
import com.telsaria.studio.common.HttpRequestHelper;
import com.telsaria.studio.common.Studio;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.StudioVersion;
import com.telsaria.studio.backend.exceptions.SilentException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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

public class StudioUpdates {
    private Logger log = LoggerFactory.getLogger(getClass());

    public static final Pattern SOFT_VERSION_REGEX = Pattern.compile("\\d+\\.\\d+"); // like 5.3, 6.7

    private Config config;
    private final ExternalConfigManager externalConfig;

    public StudioUpdates(Config config, ExternalConfigManager externalConfig) {
        this.config = config;
        this.externalConfig = externalConfig;
    }

    public NewVersionInfo getNewVersionInfo() {
        try {
            // The offline check comes first, so no remote lookup happens at all in offline mode.
            if (config.isOfflineMode()) {
                return new NewVersionInfo();
            }

            StudioVersion studioVersion = externalConfig.getStudioVersion();

            if (studioVersion == null) {
                log.warn("Unable to read last version of Studio. Url: '" + externalConfig.getStudioConfigUrl() + "'");
                return new NewVersionInfo();
            }

            boolean isNew = false;
            boolean isBugFixRelease = false;

            String studioReleaseNumber = Studio.getReleaseNumber();
            String lastReleaseNumber = studioVersion.getRelease();

            // find() accepts a major.minor pair anywhere in the string, so "6.7-SNAPSHOT" passes
            // and "6" does not. When either side fails, both flags stay false but the remote
            // release number is still returned.
            if (isCorrectReleaseVersion(lastReleaseNumber) && isCorrectReleaseVersion(studioReleaseNumber)) {
                // By the Comparator contract, a negative result means the running release sorts
                // before the remote one, so only a strictly later remote release counts as new.
                isNew = new CubaVersionComparator().compare(studioReleaseNumber, lastReleaseNumber) < 0;
                // A bug-fix update needs equal getMajorMinor values for both releases and a
                // running release that VERSION_SPLIT_REGEX splits into exactly three parts. A
                // running version that splits into two or four parts never qualifies.
                isBugFixRelease = ObjectUtils.equals(
                        BaseProjectVersions.getMajorMinor(studioReleaseNumber),
                        BaseProjectVersions.getMajorMinor(lastReleaseNumber))
                        && (BaseProjectVersions.VERSION_SPLIT_REGEX.split(studioReleaseNumber).length == 3);
            }

            // The remote auto-update flag is honoured only for bug-fix updates;
            // NewVersionInfo.isAutoUpdate adds the further need for a newer, non-null release.
            return new NewVersionInfo(
                    lastReleaseNumber,
                    isNew,
                    isBugFixRelease && studioVersion.isAutoUpdate()
            );
        } catch (Exception e) {
            // Runtime exceptions from the comparator, the config or the version parsing also land
            // here, so callers get an empty result rather than an error.
            log.warn("Unable to check for new version of Studio", e);
            return new NewVersionInfo();
        }
    }

    private boolean isCorrectReleaseVersion(@Nullable String releaseVersion) {
        return StringUtils.isNotBlank(releaseVersion) && SOFT_VERSION_REGEX.matcher(releaseVersion).find();
    }

    /**
     * Returns true on success and never returns false. An IOException becomes SilentException, and
     * other runtime exceptions propagate unchanged.
     */
    public boolean downloadDistribution(String urlString, Path distZipPath) {
        try {
            log.info("[external_req] Downloading distribution " + urlString);

            URLConnection connection = HttpRequestHelper.openConnection(urlString);
            connection.connect();

            // download the file
            try (InputStream is = connection.getInputStream()) {
                // With no open options, Files.newOutputStream creates the file or truncates an
                // existing one, so a leftover partial download is overwritten.
                try (OutputStream os = Files.newOutputStream(distZipPath)) {
                    IOUtils.copy(is, os);
                }
            }

            return true;
        } catch (IOException e) {
            String message = "Error while downloading distribution";
            log.error(String.format(message + ": %s", Throwables.getStackTraceAsString(e)));
            throw new SilentException(message);
        }
    }

    /**
     * Unzips the whole archive into tmpPath and expects a top-level folder named "studio-" plus
     * releaseNumber. Only its lib and templates directories are moved into updatePath.
     */
    public void deployDistribution(Path distZipPath, Path tmpPath, Path updatePath, String releaseNumber) {
        log.info("Installing update");

        StudioFiles.unzip(distZipPath, tmpPath);

        Path studio = tmpPath.resolve("studio-" + releaseNumber);

        try {
            // Clearing updatePath first matters because FileUtils.moveDirectory fails when the
            // destination directory already exists, so a stale lib or templates folder would abort
            // the install.
            if (Files.exists(updatePath)) {
                StudioFiles.deleteRecursivelySafe(updatePath);
            }
            Files.createDirectories(updatePath);

            FileUtils.moveDirectory(
                    studio.resolve("lib").toFile(),
                    updatePath.resolve("lib").toFile());
            FileUtils.moveDirectory(
                    studio.resolve("templates").toFile(),
                    updatePath.resolve("templates").toFile());
        } catch (IOException e) {
            String message = "Error while installing update";
            log.error(String.format(message + ": %s", Throwables.getStackTraceAsString(e)));
            throw new SilentException(message);
        }
    }

    public void restartApplication() {
        try {
            log.info("Restarting Studio");

            // On Windows "studio.bat" is resolved by the OS. Elsewhere the command is the absolute
            // working directory plus "/studio", so the process must be running from the Studio
            // installation directory.
            ProcessBuilder pb = new ProcessBuilder(
                    SystemUtils.IS_OS_WINDOWS ? "studio.bat" : Paths.get(".")
                            .toAbsolutePath()
                            .normalize()
                            .toString() + "/studio");

            // The new instance is launched before this JVM exits. If start fails, exit is never
            // reached and the caller gets a SilentException instead.
            pb.start();
            System.exit(0);
        } catch (IOException e) {
            String message = "Error while restarting Studio";
            log.error(String.format(message + ": %s", Throwables.getStackTraceAsString(e)));
            throw new SilentException(message);
        }
    }
}
