/*
 * Checks for, fetches and installs Studio updates. checkLatestVersion reads the newest version
 * name from a configured URL and compares it with the running one; downloadDistribution saves an
 * archive, installUpdate unpacks such an archive and replaces the lib, templates and web folders,
 * and restartStudio launches the start script and exits this JVM. Download, install and restart
 * failures are logged and rethrown as StudioException with a fixed message.
 */
package com.telsaria.studio.backend.w;

import com.telsaria.studio.backend.p.ProjectGroupUtils;
import com.telsaria.studio.backend.p.VersionComparator;
import com.telsaria.studio.common.FileUtils;
import com.telsaria.studio.common.Settings;
import com.telsaria.studio.common.StudioInfo;
import com.telsaria.studio.common.b.StudioException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Scanner;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StudioUpdater {

    private Logger logger = LoggerFactory.getLogger(getClass());

    public static final Pattern separatorPattern = Pattern.compile("[\\.-]");

    private Settings settings;

    public StudioUpdater(Settings settings) {
        this.settings = settings;
    }

    public LatestVersion checkLatestVersion() {
        // With checks disabled the result has a null version, so isUpdateAvailable reports false.
        if (settings.isUpdateCheckDisabled()) {
            return new LatestVersion(null, false, false);
        } else {
            String lastVersion = null;
            boolean newer = false;
            boolean sameBaseVersion = false;

            String url = settings.getLatestVersionUrl();
            // Only the first whitespace-delimited token of the response is used; a read error or
            // an empty body leaves lastVersion null, and both flags then stay false.
            try (Scanner scanner = new Scanner(new URL(url).openStream())) {
                if (scanner.hasNext()) {
                    lastVersion = StringUtils.trimToNull(scanner.next());
                } else {
                    logger.warn("Unable to read last version of Studio. File " + url + " is empty");
                }
            } catch (IOException e) {
                logger.warn("Unable to read last version of Studio: " + e);
            }
            // A running version of "?" skips the comparison, leaving both flags false.
            if (lastVersion != null && !StudioInfo.getVersion().equals("?")) {
                newer = new VersionComparator().compare(StudioInfo.getVersion(), lastVersion) < 0;
                // Same-base needs equal base versions and a running version that splits into
                // exactly three parts on the ProjectGroupUtils separator pattern.
                sameBaseVersion = ObjectUtils.equals(
                    ProjectGroupUtils.getBaseVersion(StudioInfo.getVersion()),
                    ProjectGroupUtils.getBaseVersion(lastVersion)) && (ProjectGroupUtils.separatorPattern.split(StudioInfo.getVersion()).length == 3);
            }
            return new LatestVersion(lastVersion, newer, sameBaseVersion);
        }
    }

    /**
     * Returns true or throws; the whole response is copied into destination, and the thrown
     * exception carries only a fixed message while the cause text is logged.
     */
    public boolean downloadDistribution(String url, Path destination) {
        try {
            logger.info("Downloading distribution " + url);
            URLConnection urlConnection = new URL(url).openConnection();
            urlConnection.connect();

            try (InputStream is = urlConnection.getInputStream();
                 OutputStream os = Files.newOutputStream(destination)) {
                IOUtils.copy(is, os);
            }
            return true;
        } catch (IOException e) {
            String errorMessage = "Error while downloading distribution";
            logger.error(String.format(errorMessage + ": %s", e.toString()));
            throw new StudioException(errorMessage);
        }
    }

    /**
     * The archive must contain a folder named after the version, e.g. version "6.1.2" is read from
     * destination/studio-6.1.2.
     */
    public void installUpdate(Path source, Path destination, Path studioPath, String version) {
        logger.info("Installing update");

        FileUtils.unzip(source, destination);

        Path studioDir = destination.resolve(String.format("studio-%s", version));

        try {
            // The old installation is deleted and recreated empty first, so each move targets a
            // path that does not exist yet; a failure after the deletion leaves studioPath with
            // only the folders moved so far.
            if (Files.exists(studioPath)) {
                FileUtils.deleteDirectory(studioPath);
            }

            Files.createDirectories(studioPath);
            Files.move(studioDir.resolve("lib"), studioPath.resolve("lib"), StandardCopyOption.REPLACE_EXISTING);
            Files.move(studioDir.resolve("templates"), studioPath.resolve("templates"), StandardCopyOption.REPLACE_EXISTING);
            Files.move(studioDir.resolve("web"), studioPath.resolve("web"), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            String errorMessage = "Error while installing update";
            logger.error(String.format(errorMessage + ": %s", e.toString()));
            throw new StudioException(errorMessage);
        }
    }

    public void restartStudio() {
        try {
            logger.info("Restarting Studio");

            String launchScriptName = "studio";

            // Windows runs studio.bat by name; elsewhere the script path is built from the
            // absolute working directory, e.g. /opt/studio/studio.
            if (SystemUtils.IS_OS_WINDOWS) {
                launchScriptName += ".bat";
            } else {
                launchScriptName = Paths.get(".").toAbsolutePath().normalize().toString() + "/" + launchScriptName;
            }

            ProcessBuilder processBuilder = new ProcessBuilder(launchScriptName);
            // The new process is started, not waited for, and this JVM exits with status 0 right
            // after; a start failure throws before the exit.
            processBuilder.start();
            System.exit(0);

        } catch (IOException e) {
            String errorMessage = "Error while restarting Studio";
            logger.error(String.format(errorMessage + ": %s", e.toString()));
            throw new StudioException(errorMessage);
        }
    }
}
