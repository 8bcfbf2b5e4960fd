/*
 * Adds the project's studio JVM options to Tomcat's setenv script as a before-run step, writing
 * the line that appends STUDIO_OPTS to CATALINA_OPTS. executeTask picks setenv.bat on Windows and
 * setenv.sh elsewhere, reads the whole script as UTF-8, and rewrites it with the line appended
 * only when that exact text is absent. The work runs inside MetadataUtil.wa. A missing script or
 * an IOException is only logged, and the task still returns true, so the run goes ahead.
 */
package com.telsaria.studio.intellij.runconfiguration.stepbefore

import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.msg.AppResourceBundle
import com.telsaria.studio.backend.util.MetadataUtil
import com.telsaria.studio.intellij.CubaIcons
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.SystemInfo
import java.io.File
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.StandardOpenOption
import javax.swing.Icon

class AddJvmOptionsTomcatTaskProvider : StudioTaskProvider<AddJvmOptionsTomcatTaskProvider.AddJvmOptionsBeforeRunTask>() {

    override fun getId(): Key<AddJvmOptionsBeforeRunTask> {
        return KEY
    }

    override fun getName(): String {
        return AppResourceBundle.message("AddJvmOptionsTomcatTaskProvider.name")
    }

    override fun getIcon(): Icon? {
        return CubaIcons.Build.Deploy
    }

    override fun executeTask(context: DataContext, configuration: RunConfiguration, env: ExecutionEnvironment, task: AddJvmOptionsBeforeRunTask): Boolean {
        val application = ApplicationManager.getApplication()
        // invokeAndWait runs the body on the event dispatch thread and blocks until it finishes,
        // so the script is updated before executeTask returns.
        application.invokeAndWait({
            val tomcatPath = StudioProject.getInstance(context.getData(PlatformDataKeys.PROJECT)).tomcatPath
            val file: File
            // The script chosen here matches getStudioOpts: Windows gets the .bat file with cmd
            // syntax, other systems get the .sh file with shell syntax.
            if (SystemInfo.isWindows) {
                file = File("$tomcatPath/bin/setenv.bat")
            } else {
                file = File("$tomcatPath/bin/setenv.sh")
            }
            if (file.exists() && file.isFile) {
                try {
                    // Append the studio options line to the setenv script unless it is already there
                    MetadataUtil.wa {
                        val path = file.toPath()
                        val bs = Files.readAllBytes(path)
                        val s = String(bs, StandardCharsets.UTF_8)
                        // The exact-substring check keeps repeated runs from adding the line
                        // again, but a line with the same meaning and different spacing still
                        // counts as absent.
                        if (!s.contains(getStudioOpts())) {
                            // The file is rewritten as its old contents plus a newline and the
                            // options line; TRUNCATE_EXISTING makes the new bytes replace the file
                            // rather than overlay it.
                            Files.write(path, (s + "\n" + getStudioOpts()).toByteArray(),
                                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)
                        }
                    }
                } catch (e: IOException) {
                    log.warn(e.message, e)
                    // This returns only from the lambda; executeTask still returns true below.
                    return@invokeAndWait
                }
            } else {
                log.warn("Unable to find tomcat file " + file)
            }
        })
        // True on every path, including a missing script or a failed write, so the run
        // configuration is never stopped by this step.
        return true
    }

    override fun createTask(): AddJvmOptionsBeforeRunTask {
        return AddJvmOptionsBeforeRunTask()
    }

    companion object {

        /**
         * Cmd form: %VAR% references expand when the batch file runs.
         */
        private val WINDOWS_STUDIO_OPTS = "set \"CATALINA_OPTS=%CATALINA_OPTS% %STUDIO_OPTS%\""
        /**
         * The \$ escapes stop Kotlin string templates, leaving literal $CATALINA_OPTS and
         * $STUDIO_OPTS for the shell to expand.
         */
        private val STUDIO_OPTS = "CATALINA_OPTS=\"\$CATALINA_OPTS \$STUDIO_OPTS\""

        private val log = Logger.getInstance(AddJvmOptionsTomcatTaskProvider::class.java)

        val KEY = Key.create<AddJvmOptionsBeforeRunTask>("AddJvmOptionsTomcatTaskProvider")

        fun getStudioOpts(): String {
            return if (SystemInfo.isWindows) {
                WINDOWS_STUDIO_OPTS
            } else STUDIO_OPTS
        }
    }
}
