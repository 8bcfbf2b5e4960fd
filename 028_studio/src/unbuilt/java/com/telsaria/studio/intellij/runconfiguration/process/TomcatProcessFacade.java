/*
 * Launches Tomcat's catalina script with "jpda run" on a background thread. Start and end are
 * reported to a TomcatProcessListener through invokeLater. Stdout and stderr are read in batches
 * by a repeating alarm task. That task is scheduled by runLogs only once the process streams and a
 * LogListener both exist, so whichever arrives second starts it. start launches at most once per
 * instance, and stop kills the process tree.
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

import org.apache.commons.lang.SystemUtils;

/**
 * класс работы с внешним процессом
 */
public class TomcatProcessFacade implements Disposable {
    final static Logger logger = Logger.getInstance(TomcatProcessFacade.class);

    private String jdk;
    /**
     * The alarm's parent is this facade, so disposing the facade stops the rescheduled read loop.
     */
    Alarm alarm;
    private StudioProject studioProject;
    private TomcatProcessListener processListener;
    LogListener logListener;

    private Process process;
    BufferedReader stdLog;
    BufferedReader errLog;

    /**
     * Once set, later calls to start return at once, so one facade never launches a second Tomcat.
     */
    private boolean started = false;
    /**
     * This flag is checked and set inside the synchronized runLogs, so only one read loop is
     * scheduled even when setLogListener and the launch thread race.
     */
    private transient boolean logsStarted = false;

    TomcatProcessFacade(StudioProject studioProject, TomcatProcessListener processListener, String jdk) {
        this.studioProject = studioProject;
        this.processListener = processListener;
        this.jdk = jdk;
        alarm = new Alarm(Alarm.ThreadToUse.POOLED_THREAD, this);
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;

        String tomcatPath = studioProject.getTomcatPath();

        List<String> arguments;

        // Both branches run catalina with "jpda run" from Tomcat's bin directory. On Windows the
        // batch script is run through "cmd /C".
        if (SystemUtils.IS_OS_WINDOWS) {
            arguments = Arrays.asList("cmd", "/C", "catalina.bat", "jpda", "run");
        } else {
            arguments = Arrays.asList("./catalina.sh", "jpda", "run");
        }

        ProcessBuilder processBuilder = new ProcessBuilder(arguments);
        processBuilder.directory(new File(tomcatPath, "bin"));

        //Проверяем наличие в настройках идеи нужной джавы
        Sdk jdk = ExternalSystemJdkUtil.getJdk(studioProject.getProject(), this.jdk);
        // If the jdk string names an SDK that the IDE knows, that SDK's home path becomes
        // JAVA_HOME. Otherwise the raw string itself is used.
        if (jdk != null) {
            processBuilder.environment().put("JAVA_HOME", jdk.getHomePath());
        } else {
            processBuilder.environment().put("JAVA_HOME", this.jdk);
        }

        // The thread blocks in waitFor until Tomcat exits, which keeps the caller of start from
        // blocking.
        new Thread(() -> {
            try {
                process = processBuilder.start();
            } catch (IOException e) {
                logger.warn("Could not start Tomcat", e);
                // If the process cannot start, an error line goes to the listener when one is set.
                // The end is still reported so that the handler shows termination.
                if (logListener != null) {
                    logListener.onErrLine("Could not start Tomcat" + (e.getMessage() != null ? ": " + e.getMessage() : ""));
                }
                notifyEnd();
                return;
            }

            notifyStart();

            stdLog = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            errLog = new BufferedReader(new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8));

            // This call covers the case where the listener was set before the process started. If
            // no listener is set yet, setLogListener starts reading later.
            runLogs();

            try {
                process.waitFor();
            } catch (InterruptedException e) {
                // If the wait is interrupted, the process is killed, and the end is still reported
                // below.
                process.destroyForcibly();
            }

            notifyEnd();
        }).start();
    }

    /**
     * Запускает в работу потоки вычитки логов stdLog и errLog, если они еще не запущены и если назначен listener.
     */
    private synchronized void runLogs() {
        if (logsStarted) return;
        // A null stdLog means the process has not started yet.
        if (stdLog == null) return;
        if (logListener == null) return;

        logsStarted = true;

        alarm.addRequest(new Runnable() {
            @Override
            public void run() {
                try {
                    //читаем логи пачками по 100 строк
                    for (int i = 0; i < 100 && stdLog.ready(); i++)
                        logListener.onStdLine(stdLog.readLine());
                    for (int i = 0; i < 100 && errLog.ready(); i++)
                        logListener.onErrLine(errLog.readLine());
                } catch (IOException e) {
                    logger.info(e);
                    logListener.onErrLine("I/O Error" + (e.getMessage() != null ? ": " + e.getMessage() : ""));
                    // After an I/O error the task is not rescheduled, so output reading stops for
                    // the rest of the run.
                    return;
                }
                if (!alarm.isDisposed()) {
                    // The task schedules itself again 10 ms later and keeps doing so until the
                    // alarm is disposed.
                    alarm.addRequest(this, 10);
                }
            }
        }, 10);
    }

    void setLogListener(LogListener logListener) {
        this.logListener = logListener;
        // If the process is already running, this call starts the read loop right away.
        runLogs();
    }

    private void notifyStart() {
        // invokeLater moves the callback onto the UI thread, away from the launch thread.
        ApplicationManager.getApplication().invokeLater(processListener::onTomcatProcessStart);
    }

    private void notifyEnd() {
        ApplicationManager.getApplication().invokeLater(processListener::onTomcatProcessEnd);
    }

    void stop() {
        // The process is null until the launch thread starts it, so an early stop does nothing.
        if (process != null) {
            OSProcessUtil.killProcessTree(process);
        }
    }

    @Override
    public void dispose() {
    }

    public interface LogListener {
        void onStdLine(String line);
        void onErrLine(String line);
    }

    public interface TomcatProcessListener {
        void onTomcatProcessStart();
        void onTomcatProcessEnd();
    }
}
