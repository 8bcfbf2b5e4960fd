/*
 * Provides an IntelliJ before-run task that edits the project's Tomcat setenv script, on the UI
 * thread, so that CATALINA_OPTS also carries STUDIO_OPTS. The IDE gets the task from createTask,
 * knows it by the shared KEY, and calls executeTask before launch. executeTask picks setenv.bat or
 * setenv.sh by platform, reads the file as UTF-8, and rewrites it only when the platform's line is
 * not yet present. A missing script or an IOException is logged, and the run still goes ahead.
 */
package com.telsaria.studio.intellij.runconfiguration.stepbefore

import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.msg.AppResourceBundle
import com.telsaria.studio.backend.util.MetadataUtil
import com.telsaria.studio.intellij.CubaIcons
import com.intellij.execution.BeforeRunTask
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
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

    companion object {
        private val log = Logger.getInstance(AddJvmOptionsTomcatTaskProvider::class.java)

        /**
         * Windows batch form, with %VAR% expansion and the whole assignment quoted after set; this
         * exact text is also the marker searched for in setenv.bat.
         */
        private const val WINDOWS_STUDIO_OPTS = "set \"CATALINA_OPTS=%CATALINA_OPTS% %STUDIO_OPTS%\""
        private const val STUDIO_OPTS = "CATALINA_OPTS=\"\$CATALINA_OPTS \$STUDIO_OPTS\""

        val KEY = Key.create<AddJvmOptionsBeforeRunTask>("AddJvmOptionsTomcatTaskProvider")

        /**
         * Computed on each read from the host OS, so the line written and the line searched for in
         * executeTask are always the same variant.
         */
        val studioOpts: String
            get() {
                return if (SystemInfo.isWindows) {
                    WINDOWS_STUDIO_OPTS
                } else {
                    STUDIO_OPTS
                }

            }
    }

    override fun getId(): Key<AddJvmOptionsBeforeRunTask> {
        return KEY
    }

    override fun getName(): String {
        return AppResourceBundle.message("AddJvmOptionsTomcatTaskProvider.name")
    }

    override fun getIcon(): Icon? {
        return CubaIcons.Build.Deploy
    }

    override fun executeTask(context: DataContext, configuration: RunConfiguration,
                             env: ExecutionEnvironment, task: AddJvmOptionsBeforeRunTask): Boolean {
        // invokeAndWait blocks the caller until the edit has run on the event dispatch thread, so
        // the script is updated before the run configuration starts.
        ApplicationManager.getApplication().invokeAndWait({
            val studioProject = StudioProject.getInstance(context.getData(PlatformDataKeys.PROJECT))
            val tomcatPath = studioProject.tomcatPath

            val file: File
            if (SystemInfo.isWindows) {
                file = File("$tomcatPath/bin/setenv.bat")
            } else {
                file = File("$tomcatPath/bin/setenv.sh")
            }

            if (file.exists() && file.isFile) {
                try {
                    MetadataUtil.wa(Runnable {
                        val path = file.toPath()
                        val content = String(Files.readAllBytes(path), StandardCharsets.UTF_8)
                        // the options line is appended only once
                        if (content.contains(studioOpts)) {
                            return@Runnable
                        }

                        // The newline keeps the added line from joining a last line that has no
                        // trailing newline; for example, "export A=1" becomes "export A=1"
                        // followed by a new line holding the options.
                        val updated = content + "\n" + studioOpts

                        // TRUNCATE_EXISTING replaces the whole file with the updated text instead
                        // of writing over only its start.
                        Files.write(path, updated.toByteArray(StandardCharsets.UTF_8),
                                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                    })
                } catch (e: IOException) {
                    log.warn(e.message, e)
                }
            } else {
                log.warn("Unable to find tomcat file ${file}")
            }
        }, ModalityState.defaultModalityState())
        // Returns true whether or not the script was found or written, so this step never stops
        // the launch.
        return true
    }

    override fun createTask(): AddJvmOptionsBeforeRunTask {
        return AddJvmOptionsBeforeRunTask()
    }

    class AddJvmOptionsBeforeRunTask : BeforeRunTask<AddJvmOptionsBeforeRunTask>(KEY) {

        init {
            // New tasks start enabled, so adding the step to a configuration turns it on with no
            // further toggle.
            isEnabled = true
        }
    }
}
