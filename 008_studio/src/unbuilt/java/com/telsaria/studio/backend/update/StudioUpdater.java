/*
 * Checks a release source for a newer Studio version, downloads a distribution archive, installs
 * it and restarts the application. checkForUpdate compares the running version with the latest
 * release and returns an UpdateInfo. downloadDistribution writes the archive to a path, and
 * installUpdate unpacks it and replaces the target directory with its lib, templates and web
 * folders. restart launches the start script and ends this JVM, so it comes last in that sequence.
 */
package com.telsaria.studio.backend.update;

import com.google.common.base.Throwables;
import com.telsaria.studio.backend.baseprojects.BaseProjectUtils;
import com.telsaria.studio.backend.baseprojects.VersionComparator;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.ReleaseInfo;
import com.telsaria.studio.common.StudioConfig;
import com.telsaria.studio.common.UrlUtils;
import com.telsaria.studio.common.VersionSource;
import com.telsaria.studio.common.exceptions.StudioException;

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
     * find() matches anywhere in the text, so "v7.2-beta" counts as a version string, just as
     * "7.2" does.
     */
    public static final Pattern VERSION_PATTERN = Pattern.compile("\\d+\\.\\d+");
    private StudioConfig studioConfig;
    private final VersionSource versionSource;

    public StudioUpdater(StudioConfig studioConfig,
                         VersionSource versionSource) {
        this.studioConfig = studioConfig;
        this.versionSource = versionSource;
    }

    /**
     * Never throws. Offline mode, a missing release or any exception all give an UpdateInfo with a
     * null version and every flag false.
     */
    public UpdateInfo checkForUpdate() {

        try {
            if (studioConfig.isOffline()) {
                return new UpdateInfo(this, null, false, false, false);
            }

            ReleaseInfo info = versionSource.getLatestRelease();
            if (info == null) {
                log.warn("Unable to read last version of Studio. Url: '" + versionSource.getUrl() + "'");
                return new UpdateInfo(this, null, false, false, false);
            }

            boolean updateAvailable = false;
            boolean baseProjectUpdateAvailable = false;

            String studioVersion = UrlUtils.getStudioVersion();
            String latest = info.getVersion();
            // If either version has no digits-dot-digits part, both flags stay false, but the
            // latest version and its stable flag are still returned.
            if (isVersionString(latest) && isVersionString(studioVersion)) {
                VersionComparator cmp = new VersionComparator();
                updateAvailable = cmp.compare(studioVersion, latest) < 0;

                // True when both versions have equal base versions and the running version splits
                // into exactly three parts by DOT_PATTERN.
                baseProjectUpdateAvailable = ObjectUtils.equals(
                        BaseProjectUtils.getBaseVersion(studioVersion), BaseProjectUtils.getBaseVersion(latest)
                ) && BaseProjectUtils.DOT_PATTERN.split(studioVersion).length == 3;
            }
            return new UpdateInfo(this, latest, updateAvailable, baseProjectUpdateAvailable, info.isStable());
        } catch (Exception e) {
            log.warn("Unable to check for Studio update", e);
        }

        return new UpdateInfo(this, null, false, false, false);
    }

    private boolean isVersionString(@Nullable String text) {
        return StringUtils.isNotBlank(text) && VERSION_PATTERN.matcher(text).find();
    }

    public boolean downloadDistribution(String url, Path targetPath) {
        try {
            // Returns true on success and never returns false. Any IOException, including a
            // malformed URL, is logged and rethrown as StudioException.
            log.info("[external_req] Downloading distribution " + url);
            URL u = new URL(url);
            URLConnection uc = u.openConnection();
            uc.connect();
            // Both streams are closed even if the copy fails. Files.newOutputStream creates or
            // truncates targetPath.
            try (InputStream is = uc.getInputStream();
                 OutputStream os = Files.newOutputStream(targetPath)) {
                IOUtils.copy(is, os);
            }
            return true;
        } catch (IOException e) {
            String msg = "Error while downloading distribution";
            log.error(String.format(msg + ": %s", Throwables.getStackTraceAsString(e)));
            throw new StudioException(msg);
        }
    }

    public void installUpdate(Path distributionFile, Path unzipTarget, Path targetDir, String updateVersion) {
        log.info("Installing update");

        // Unzipping runs before the try, outside the IOException handler below.
        FileUtils2.unzip(distributionFile, unzipTarget);

        // The archive must contain a top-level folder named after the version, for example "7.2.0"
        // gives unzipTarget/studio-7.2.0.
        Path unzippedDarPath = unzipTarget.resolve(String.format("studio-%s", updateVersion));

        try {
            // The existing target is removed completely first. If a later move fails, only the
            // folders moved so far remain.
            if (Files.exists(targetDir)) {
                FileUtils2.deleteRecursively(targetDir);
            }
            Files.createDirectories(targetDir);

            // The commons-io moveDirectory throws if the destination already exists, which is why
            // targetDir is recreated empty above.
            FileUtils.moveDirectory(unzippedDarPath.resolve("lib").toFile(), targetDir.resolve("lib").toFile());
            FileUtils.moveDirectory(unzippedDarPath.resolve("templates").toFile(), targetDir.resolve("templates").toFile());
            FileUtils.moveDirectory(unzippedDarPath.resolve("web").toFile(), targetDir.resolve("web").toFile());
        } catch (IOException e) {
            String msg = "Error while installing update";
            log.error(String.format(msg + ": %s", Throwables.getStackTraceAsString(e)));
            throw new StudioException(msg);
        }
    }

    public void restart() {
        try {
            log.info("Restarting Studio");
            // On Windows the bare "studio.bat" name is used. Elsewhere the script is resolved in
            // the working directory, for example /opt/app gives "/opt/app/studio".
            String exePath = SystemUtils.IS_OS_WINDOWS ? "studio.bat" : (Paths.get(".").toAbsolutePath().normalize().toString() + "/" + "studio");

            ProcessBuilder builder = new ProcessBuilder(exePath);

            builder.start();

            // The launched process is not waited for. This JVM exits right after a successful
            // start, and a failed start is rethrown as StudioException.
            System.exit(0);
        } catch (IOException e) {
            String msg = "Error while restarting Studio";
            log.error(String.format(msg + ": %s", Throwables.getStackTraceAsString(e)));
            throw new StudioException(msg);
        }
    }
}
