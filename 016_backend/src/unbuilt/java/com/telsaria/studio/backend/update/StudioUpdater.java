/*
 * Checks a remote source for a newer Studio release, downloads a distribution file, installs an
 * extracted release into a target directory and restarts the process. The methods do not call one
 * another: checkForUpdate returns an UpdateCheckResult that holds this updater, and installUpdate
 * expects a studio-<version> folder to be present in the temp path already. Download, install and
 * restart failures are logged with their stack trace and raised as StudioException, while a failed
 * check only yields an empty result.
 */
package com.telsaria.studio.backend.update;

import com.google.common.base.Throwables;
import com.telsaria.studio.backend.project.ProjectUtils;
import com.telsaria.studio.backend.util.VersionComparator;
import com.telsaria.studio.common.AppHome;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.LatestRelease;
import com.telsaria.studio.common.UpdateSource;
import com.telsaria.studio.common.UserSettings;
import com.telsaria.studio.common.exception.StudioException;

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

    private Logger LOG = LoggerFactory.getLogger(getClass());

    /**
     * Matched with find, so any digits-dot-digits substring qualifies: "2.5-beta" passes, while
     * "latest" does not.
     */
    public static final Pattern VERSION_PATTERN = Pattern.compile("\\d+\\.\\d+");

    private UserSettings settings;
    private final UpdateSource updateSource;

    public StudioUpdater(UserSettings settings, UpdateSource updateSource) {
        this.settings = settings;
        this.updateSource = updateSource;
    }

    public UpdateCheckResult checkForUpdate() {
        try {
            if (settings.isUpdatesDisabled()) {
                // Every path that cannot judge an update returns the same empty result: no
                // version, nothing newer, not a patch and not mandatory.
                return new UpdateCheckResult(this, null, false, false, false);
            }

            LatestRelease latestRelease = updateSource.fetchLatest();
            if (latestRelease == null) {
                LOG.warn("Unable to read last version of Studio. Url: '" + updateSource.getUrl() + "'");
                return new UpdateCheckResult(this, null, false, false, false);
            }

            boolean newerAvailable = false;
            boolean patch = false;
            String currentVersion = AppHome.getVersion();
            String latestVersion = latestRelease.getVersion();

            if (isVersionString(latestVersion) && isVersionString(currentVersion)) {
                VersionComparator comparator = new VersionComparator();
                // A negative comparison means the running version sorts before the latest. If the
                // comparator orders 1.2 before 1.3, a current 1.2 against a latest 1.3 reports a
                // newer release.
                newerAvailable = comparator.compare(currentVersion, latestVersion) < 0;

                // patch is true only when both versions share a major version and the current one
                // splits into exactly three parts by VERSION_SEPARATOR. It is computed
                // independently of newerAvailable.
                patch = ObjectUtils.equals(ProjectUtils.getMajorVersion(currentVersion),
                        ProjectUtils.getMajorVersion(latestVersion))
                        && ProjectUtils.VERSION_SEPARATOR.split(currentVersion).length == 3;
            }

            return new UpdateCheckResult(this, latestVersion, newerAvailable,
                    patch, latestRelease.isMandatory());
        } catch (Exception e) {
            LOG.warn("Unable to check for Studio update", e);
            return new UpdateCheckResult(this, null, false, false, false);
        }
    }

    private boolean isVersionString(@Nullable String version) {
        // isNotBlank runs first, so null or blank input returns false before the matcher is built.
        return StringUtils.isNotBlank(version) && VERSION_PATTERN.matcher(version).find();
    }

    public boolean downloadDistribution(String url, Path outPath) {
        try {
            LOG.info("[external_req] Downloading distribution " + url);
            // The connection is opened and connected before the streams are taken.
            // Try-with-resources closes both streams, and newOutputStream creates or truncates
            // outPath.
            URLConnection connection = new URL(url).openConnection();
            connection.connect();

            try (InputStream is = connection.getInputStream();
                 OutputStream out = Files.newOutputStream(outPath)) {
                IOUtils.copy(is, out);
                // Success returns true, and every IOException becomes a StudioException that
                // carries only the short message, so this method never returns false.
                return true;
            }
        } catch (IOException e) {
            String errMsg = "Error while downloading distribution";
            LOG.error(String.format(errMsg + ": %s", Throwables.getStackTraceAsString(e)));
            throw new StudioException(errMsg);
        }
    }

    public void installUpdate(Path homePath, Path tempPath, Path targetPath, String version) {
        LOG.info("Installing update");

        // The home directory is backed up into the temp path before anything in the target is
        // deleted.
        FileUtils2.backup(homePath, tempPath);

        // With version "3.1", the extracted release is expected at tempPath/studio-3.1.
        Path extractedDir = tempPath.resolve(String.format("studio-%s", version));

        try {
            if (Files.exists(targetPath)) {
                // The target is emptied and recreated so the moves below land in a fresh
                // directory, because Commons IO moveDirectory fails when its destination already
                // exists.
                FileUtils2.deleteRecursively(targetPath);
            }

            Files.createDirectories(targetPath);

            // Only lib, templates and web are moved. A missing source folder raises an
            // IOException, which stops the remaining moves.
            FileUtils.moveDirectory(extractedDir.resolve("lib").toFile(),
                    targetPath.resolve("lib").toFile());
            FileUtils.moveDirectory(extractedDir.resolve("templates").toFile(),
                    targetPath.resolve("templates").toFile());
            FileUtils.moveDirectory(extractedDir.resolve("web").toFile(),
                    targetPath.resolve("web").toFile());
        } catch (IOException e) {
            String errMsg = "Error while installing update";
            LOG.error(String.format(errMsg + ": %s", Throwables.getStackTraceAsString(e)));
            throw new StudioException(errMsg);
        }
    }

    public void restartStudio() {
        try {
            LOG.info("Restarting Studio");

            // On Windows the bare name studio.bat is passed as it is; elsewhere the script path is
            // built as an absolute path from the normalized working directory.
            String studioPath = SystemUtils.IS_OS_WINDOWS ?
                                "studio.bat" :
                                Paths.get(".").toAbsolutePath().normalize().toString() + "/studio";

            new ProcessBuilder(studioPath).start();
            // The new process is started before the JVM exits, and exit is reached only if start
            // succeeded. A start failure leaves the JVM running and throws StudioException.
            System.exit(0);
        } catch (IOException e) {
            String errMsg = "Error while restarting Studio";
            LOG.error(String.format(errMsg + ": %s", Throwables.getStackTraceAsString(e)));
            throw new StudioException(errMsg);
        }
    }
}
