/*
 * Launches Tomcat from the project's Tomcat "bin" directory with "catalina jpda run" and relays
 * its output and lifecycle to listeners. start builds the command and environment, then starts the
 * process on a new thread, which reports start and end through processListener on the UI thread.
 * Log polling begins only once both the process streams exist and a LogListener has been set,
 * whichever comes second, and then repeats on the Alarm until it is disposed or reading fails.
 * stop kills the whole process tree if a process was created.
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

import org.apache.commons.lang3.SystemUtils;

public class TomcatProcessFacade implements Disposable {
    static final Logger logger= Logger.getInstance(TomcatProcessFacade.class);
    private String jdk;
    private String jvmArgs;
    Alarm alarm;
    private StudioProject studioProject;
    private TomcatProcessListener processListener;
    LogListener logListener;
    private Process process;
    BufferedReader stdLog;
    BufferedReader errLog;
    /**
     * Set by the first call to start and never reset, so each instance launches Tomcat at most
     * once.
     */
    private boolean started=false;
    private Map<String,String> environmentVariables;
    /**
     * Guards runLogs so the polling loop is scheduled only once even though both the launch thread
     * and setLogListener call it.
     */
    private transient boolean logsStarted=false;

    TomcatProcessFacade(StudioProject studioProject, TomcatProcessListener processListener, String jdk, String jvmArgs, Map<String,String> environmentVariables){
        this.studioProject=studioProject;
        this.processListener=processListener;
        this.jdk=jdk;
        this.jvmArgs=jvmArgs;
        this.environmentVariables= environmentVariables;
        // The alarm is registered with this object as parent, so disposing the facade disposes the
        // alarm and ends the polling loop.
        alarm=new Alarm(Alarm.ThreadToUse.POOLED_THREAD,this);
    }


    public void start(){
        if(started)
            return;
        else {
            started = true;
        }
        String tomcatPath = studioProject.getTomcatPath();

        List<String> commands;
        if (SystemUtils.IS_OS_WINDOWS)
            commands=Arrays.asList("cmd","/C","catalina.bat","jpda","run");
        else
            commands=Arrays.asList("./catalina.sh","jpda","run");

        ProcessBuilder builder = new ProcessBuilder(commands);
        builder.directory(new File(tomcatPath,"bin"));

        // The jdk string is first resolved as a JDK name for the project; if that fails it is used
        // directly as the JAVA_HOME value.
        Sdk jdk = ExternalSystemJdkUtil.getJdk(studioProject.getProject(), this.jdk);

        Map<String, String> env = builder.environment();
        if (jdk != null) {
            env.put("JAVA_HOME", jdk.getHomePath());
        } else {
            env.put("JAVA_HOME", this.jdk);
        }

        // Applied after JAVA_HOME, so a JAVA_HOME entry in the user variables replaces the
        // resolved one.
        env.putAll(environmentVariables);
        // Put last, so it overrides any STUDIO_OPTS given in the environment variables.
        env.put("STUDIO_OPTS",jvmArgs);

        new Thread(()->{

            try {
                // Runs off the caller's thread; the process field stays null until this succeeds,
                // which is why stop checks it.
                process= builder.start();
            } catch (IOException e) {
                logger.warn("Could not start Tomcat", e);
                if (logListener != null)
                    logListener.onErrLine("Could not start Tomcat"+(e.getMessage()!=null?": "+e.getMessage():""));
                // A failed launch still reports an end, so the listener sees a finished process
                // even without a start.
                notifyEnd();
                return;
            }
            notifyStart();

            stdLog=new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            errLog=new BufferedReader(new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8));
            // Only schedules polling, so waitFor is reached at once while the alarm thread reads
            // output.
            runLogs();
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                // An interrupted wait kills Tomcat rather than leaving it running, and notifyEnd
                // below still fires.
                process.destroyForcibly();
            }
            notifyEnd();
        }).start();

    }

    private synchronized void runLogs() {
        if(logsStarted)
            return;
        // The streams are set only after the process starts, so a call from setLogListener before
        // that returns and the launch thread starts polling later.
        if(stdLog==null)
            return;
        if(logListener==null)
            return;
        logsStarted=true;
        // Reads up to 100 ready lines from each stream, then reschedules itself until the alarm is disposed
        alarm.addRequest(new Runnable() {
            @Override
            public void run() {
                try {
                    for(int i=0;i<100;i++){
                        // ready avoids blocking the pooled thread; each pass drains at most 100
                        // lines per stream so a chatty stream cannot starve the other.
                        if(stdLog.ready())
                            logListener.onStdLine(stdLog.readLine());
                        else
                            break;
                    }
                    for(int i=0;i<100;i++){
                        if(errLog.ready())
                            logListener.onErrLine(errLog.readLine());
                        else
                            break;
                    }
                } catch (IOException e) {
                    logger.info(e);
                    logListener.onErrLine("I/O Error"+(e.getMessage()!=null?": "+e.getMessage():""));
                    // Returning without rescheduling stops all further log reading for this
                    // process.
                    return;
                }
                // Rescheduling goes through invokeLater with an expiry check, so once the alarm is
                // disposed no new request is added.
                ApplicationManager.getApplication().invokeLater(
                        ()->{
                            alarm.addRequest(this,10);
                        },
                        o -> alarm.isDisposed());
            }
        },10);
    }


    void setLogListener(LogListener logListener) {
        this.logListener = logListener;
        // Setting the listener may be what completes the preconditions for polling, so polling is
        // attempted here too.
        runLogs();
    }

    private void notifyStart(){
        ApplicationManager.getApplication().invokeLater(processListener::onTomcatProcessStart);
    }

    private void notifyEnd(){
        ApplicationManager.getApplication().invokeLater(processListener::onTomcatProcessEnd);
    }

    void stop() {
        if (process != null)
            OSProcessUtil.killProcessTree(process);
    }

    @Override
    public void dispose() {
    }
}
