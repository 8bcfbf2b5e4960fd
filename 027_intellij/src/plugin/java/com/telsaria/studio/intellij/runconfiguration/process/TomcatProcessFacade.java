/*
 * Runs Tomcat's catalina script with "jpda run" from Tomcat's bin directory on its own thread. It
 * reports start and end to a TomcatProcessListener on the application event thread and passes each
 * stdout line to a LogListener. Log reading needs both the stdout reader, set after the process
 * starts, and a listener, set through setLogListener. Because these can arrive in either order,
 * runLogs is called from both places and begins only when both are present. stop kills the whole
 * process tree. The facade parents the alarm that runs the reading loop.
 */
package com.telsaria.studio.intellij.runconfiguration.process;

import com.telsaria.studio.backend.model.StudioProject;
import com.intellij.execution.process.OSProcessUtil;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.externalSystem.service.execution.ExternalSystemJdkUtil;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.util.Alarm;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.SystemUtils;

public class TomcatProcessFacade implements Disposable {

    static final Logger logger = Logger.getInstance(TomcatProcessFacade.class);

    private String jdk;
    private String jvmArgs;
    /**
     * A pooled-thread alarm owned by this facade that runs the log-reading task.
     */
    Alarm alarm;
    private StudioProject studioProject;
    private TomcatProcessListener processListener;
    LogListener logListener;

    private Process process;
    private boolean started = false;
    private Map<String, String> environmentVariables;
    /**
     * Prevents a second reader from starting while one is active, and is cleared when stdout ends.
     */
    private transient boolean logsStarted = false;

    BufferedReader stdLog;
    BufferedReader errLog;

    TomcatProcessFacade(StudioProject studioProject,
                        TomcatProcessListener processListener,
                        String jdk,
                        String jvmArgs,
                        Map<String, String> environmentVariables) {
        this.studioProject = studioProject;
        this.processListener = processListener;
        this.jdk = jdk;
        this.jvmArgs = jvmArgs;
        this.environmentVariables = environmentVariables;
        alarm = new Alarm(Alarm.ThreadToUse.POOLED_THREAD, this);
    }

    public void start() {
        // started is never reset, so each facade launches Tomcat at most once and later calls
        // return here.
        if (started) {
            return;
        }
        started = true;
        String tomcatPath = studioProject.getTomcatPath();
        List<String> command;
        if (SystemUtils.IS_OS_WINDOWS) {
            // A batch script needs the command interpreter, so it is run through cmd /C.
            command = Arrays.asList("cmd", "/C", "catalina.bat", "jpda", "run");
        } else {
            command = Arrays.asList("./catalina.sh", "jpda", "run");
        }
        ProcessBuilder builder = new ProcessBuilder(command);
        // The scripts are named relative to the working directory, so that directory must be
        // Tomcat's bin folder.
        builder.directory(new File(tomcatPath, "bin"));
        // The jdk string is first resolved as an SDK known to the IDE. If it resolves, JAVA_HOME
        // is that SDK's home path; otherwise the string itself is used as JAVA_HOME.
        Sdk jdk = ExternalSystemJdkUtil.getJdk(studioProject.getProject(), this.jdk);
        Map<String, String> env = builder.environment();
        if (jdk != null) {
            env.put("JAVA_HOME", jdk.getHomePath());
        } else {
            env.put("JAVA_HOME", this.jdk);
        }
        // Run configuration variables override inherited ones, including a JAVA_HOME they set,
        // while STUDIO_OPTS is put last and so always holds jvmArgs.
        env.putAll(environmentVariables);
        env.put("STUDIO_OPTS", jvmArgs);

        // Starting the process and waiting for it both block, so they run on a separate thread.
        new Thread(() -> {
            try {
                process = builder.start();
            } catch (IOException e) {
                logger.warn("Could not start Tomcat", e);
                // A launch failure goes to the log only if a listener is already set. notifyEnd
                // still runs, so the handler reports termination.
                if (logListener != null) {
                    logListener.onAppend("Could not start Tomcat" + (e.getMessage() != null ? ": " + e.getMessage() : ""));
                }

                notifyEnd();
                return;
            }

            notifyStart();

            stdLog = new BufferedReader(new InputStreamReader(
                    process.getInputStream(), StandardCharsets.UTF_8));
            errLog = new BufferedReader(new InputStreamReader(
                    process.getErrorStream(), StandardCharsets.UTF_8));

            // Covers the case where the listener was set before the process existed. Otherwise
            // setLogListener starts reading later.
            runLogs();

            try {
                // Blocks until Tomcat exits, including after stop kills the tree. If this thread
                // is interrupted, the process is destroyed forcibly and the end is still reported.
                process.waitFor();
            } catch (InterruptedException ie) {
                process.destroyForcibly();
            }

            notifyEnd();
        }).start();
    }

    /**
     * Synchronized because both the launcher thread and the setLogListener caller invoke it.
     */
    private synchronized void runLogs() {
        if (logsStarted) {
            return;
        }
        if (stdLog == null) {
            return;
        }
        if (logListener == null) {
            return;
        }
        logsStarted = true;

        Runnable logTask = new Runnable() {

            // Makes onInitialized fire at most once per reading task, even if several lines match.
            boolean jpdaInitialized;

            @Override
            public void run() {
                while (true) {
                    try {
                        String line = stdLog.readLine();
                        // Null marks the end of Tomcat's stdout, which ends the loop.
                        if (line == null) {
                            break;
                        }

                        logListener.onAppend(line);
                        if (line.startsWith("Transport: socket")) {
                            if (!jpdaInitialized) {
                                logListener.onInitialized();
                                jpdaInitialized = true;
                            }
                        }
                    } catch (IOException e) {
                        logger.debug(e);
                        break;
                    }
                }

                // Cleared so that a later runLogs call can start a new reader.
                logsStarted = false;
            }
        };
        // The task occupies a pooled thread until stdout ends or a read fails.
        alarm.addRequest(logTask, 10);
    }

    void setLogListener(LogListener logListener) {
        this.logListener = logListener;

        runLogs();
    }

    private void notifyStart() {
        // invokeLater delivers both callbacks on the application's event thread instead of the
        // launcher thread.
        ApplicationManager.getApplication().invokeLater(() -> processListener.onTomcatProcessStart());
    }

    private void notifyEnd() {
        ApplicationManager.getApplication().invokeLater(() -> processListener.onTomcatProcessEnd());
    }

    void stop() {
        // The whole tree is killed because the catalina script starts Tomcat as a child process.
        // Nothing is running yet, or the launch failed, while process is null.
        if (process != null) {
            OSProcessUtil.killProcessTree(process);
        }
    }

    @Override
    public void dispose() {
    }

    interface TomcatProcessListener {

        void onTomcatProcessStart();

        void onTomcatProcessEnd();
    }

    public interface LogListener {

        void onAppend(String line);

        void onInitialized();
    }
}
