/*
 * Checks a release source for a newer Studio version, downloads a distribution archive, installs
 * its lib and templates folders and restarts the application. checkForUpdate never throws: a
 * disabled check, missing release info and any exception all give a result with no version and
 * every flag false. Installing needs an archive already written by download and the version string
 * the check reported, and restart then launches the start script and ends the JVM. Failures in
 * download, install and restart are logged with their stack trace and rethrown as StudioException.
 */
package com.telsaria.studio.backend.update;

import com.google.common.base.Throwables;
import com.telsaria.studio.backend.util.ProjectGroupUtils;
import com.telsaria.studio.backend.util.VersionComparator;
import com.telsaria.studio.common.FileHelper;
import com.telsaria.studio.common.ReleaseInfo;
import com.telsaria.studio.common.ReleaseSource;
import com.telsaria.studio.common.StudioConfig;
import com.telsaria.studio.common.StudioVersion;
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

    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Used with find(), so a string only has to contain digits, a dot and digits somewhere;
     * "7.2-SNAPSHOT" and "v1.10.3" both match.
     */
    public static final Pattern VERSION_PATTERN = Pattern.compile("\\d+\\.\\d+");

    private StudioConfig config;
    private final ReleaseSource releaseSource;

    public StudioUpdater(StudioConfig config, ReleaseSource releaseSource) {
        this.config = config;
        this.releaseSource = releaseSource;
    }

    public UpdateCheckResult checkForUpdate() {
        try {
            if (config.isUpdateCheckDisabled()) {
                return new UpdateCheckResult(this, null, false, false, false);
            }
            ReleaseInfo update = releaseSource.getLatestRelease();
            if (update == null) {
                log.warn("Unable to read last version of Studio. Url: '" + releaseSource.getUrl() + "'");
                return new UpdateCheckResult(this, null, false, false, false);
            }

            boolean newVersionAvailable = false;
            boolean updateSameMajorAvailable = false;
            String currentVersion = StudioVersion.getCurrent();
            String newVersion = update.getVersion();

            // If either version fails the pattern, both flags stay false but the new version
            // string is still reported.
            if (isVersionString(newVersion) && isVersionString(currentVersion)) {
                newVersionAvailable = new VersionComparator().compareVersions(currentVersion, newVersion) < 0;
                // Same-major also requires the current version to split into exactly three parts
                // on the separator pattern.
                updateSameMajorAvailable =
                        ObjectUtils.equals(
                                ProjectGroupUtils.getMajorVersion(currentVersion),
                                ProjectGroupUtils.getMajorVersion(newVersion))
                                && ProjectGroupUtils.VERSION_SEPARATOR_PATTERN.split(currentVersion).length == 3;
            }

            return new UpdateCheckResult(this, newVersion, newVersionAvailable, updateSameMajorAvailable, update.isAutoUpdateAvailable());

        } catch (Exception ex) {
            log.warn("Unable to check for Studio update", ex);
            return new UpdateCheckResult(this, null, false, false, false);
        }
    }

    /**
     * Null or blank input is false before the pattern is tried.
     */
    private boolean isVersionString(@Nullable String version) {
        return StringUtils.isNotBlank(version)
                && VERSION_PATTERN.matcher(version).find();
    }

    /**
     * Returns true on success; an IOException is thrown as StudioException instead, so false is
     * never returned. The archive file is created or truncated by Files.newOutputStream.
     */
    public boolean download(String url, Path archive) {
        try {
            log.info("[external_req] Downloading distribution " + url);
            URLConnection urlConnection = new URL(url).openConnection();
            urlConnection.connect();
            // try-with-resources closes both streams even when the copy fails midway.
            try (InputStream input = urlConnection.getInputStream();
                 OutputStream output = Files.newOutputStream(archive)) {
                IOUtils.copy(input, output);
            }
            return true;
        } catch (IOException e) {
            String msg = "Error while downloading distribution";
            log.error(String.format(msg + ": %s", Throwables.getStackTraceAsString(e)));
            throw new StudioException(msg);
        }
    }

    /**
     * The archive must unpack to a folder named after the version under tmpDestination, e.g.
     * version "7.3" gives tmpDestination/studio-7.3. Only its lib and templates subfolders are
     * moved. The unzip runs outside the try, so its exceptions are not turned into StudioException
     * here.
     */
    public void install(Path archive, Path tmpDestination, Path installedDestination, String newVersion) {
        log.info("Installing update");
        FileHelper.unzip(archive, tmpDestination);
        Path distribution = tmpDestination.resolve(String.format("studio-%s", newVersion));
        try {
            // Deleting first matters because commons-io moveDirectory fails when the destination
            // folder already exists.
            if (Files.exists(installedDestination)) {
                FileHelper.deleteDirectory(installedDestination);
            }

            Files.createDirectories(installedDestination);

            FileUtils.moveDirectory(distribution.resolve("lib").toFile(), installedDestination.resolve("lib").toFile());
            FileUtils.moveDirectory(distribution.resolve("templates").toFile(), installedDestination.resolve("templates").toFile());
        } catch (IOException e) {
            String msg = "Error while installing update";
            log.error(String.format(msg + ": %s", Throwables.getStackTraceAsString(e)));
            throw new StudioException(msg);
        }
    }

    /**
     * On Windows the relative name "studio.bat" is used; elsewhere the absolute path of "studio"
     * in the working directory. After starting the new process the JVM exits with status 0, so on
     * success this method does not return.
     */
    public void restart() {
        try {
            log.info("Restarting Studio");
            String script = SystemUtils.IS_OS_WINDOWS ? "studio.bat" :
                    Paths.get(".").toAbsolutePath().normalize().toString() + "/studio";
            ProcessBuilder processBuilder = new ProcessBuilder(script);
            processBuilder.start();
            System.exit(0);
        } catch (IOException e) {
            String msg = "Error while restarting Studio";
            log.error(String.format(msg + ": %s", Throwables.getStackTraceAsString(e)));
            throw new StudioException(msg);
        }
    }
}
