/*
 * Compiles a list of Java source files for hot deploy by running the javac of the project's SDK as
 * an external process. The command gets the files, a -target derived from the SDK version and the
 * output directory, while the classpath is passed through the CLASSPATH environment variable. Both
 * output streams are read on background tasks while the call waits up to 30 seconds, and a process
 * still running then is killed along with its process tree. Exit code 0 yields Success, and any
 * other code yields an Error carrying javac's stderr text.
 */
package com.telsaria.studio.intellij.hotdeploy.compile

import com.intellij.execution.process.OSProcessUtil
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.JavaSdk
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.util.lang.JavaVersion
import java.io.File
import java.io.InputStreamReader
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class JavaCubaHotDeployCompiler(
        private val project: Project
) : CubaHotDeployCompiler {

    val log = Logger.getInstance(JavaCubaHotDeployCompiler::class.java)

    override fun compile(classes: List<String>, classPath: String, destination: String, module: Module): CompileResult {
        // takeIf yields null when the directory already exists, so mkdirs runs only for a missing
        // destination.
        val outputDir = File(destination).takeIf { !it.exists() }
        outputDir?.mkdirs()

        val RUNTIME_NOT_SPECIFIED_ERROR = "Project JDK not specified"

        val sdk = ProjectRootManager.getInstance(project).projectSdk
            ?: return Error(RUNTIME_NOT_SPECIFIED_ERROR)

        val jdkHome = sdk.homePath
            ?: return Error(RUNTIME_NOT_SPECIFIED_ERROR)

        // A missing SDK, home path or recognised version all end in the same error message.
        val version = JavaSdk.getInstance().getVersion(sdk)?.let { JavaVersion.compose(it.ordinal) }?.toString()
            ?: return Error(RUNTIME_NOT_SPECIFIED_ERROR)

        val args = listOf("$jdkHome/bin/javac", *classes.toTypedArray(), "-target", version, "-d", destination, "-sourcepath", "_", "-encoding", "UTF-8", "-J-Dfile.encoding=UTF-8").toTypedArray()

        log.debug("Compile classpath: $classPath")
        log.debug("Java compile command: ${args.joinToString(" ")}")

        val processBuilder = ProcessBuilder(*args).apply {
            this.environment()["CLASSPATH"] = classPath
        }

        val process = processBuilder.start()
        // Draining stdout and stderr concurrently keeps a full pipe buffer from stalling javac
        // during waitFor.
        val outputFuture = CompletableFuture.supplyAsync { InputStreamReader(process.inputStream, Charsets.UTF_8).readText() }
        val errorFuture = CompletableFuture.supplyAsync { InputStreamReader(process.errorStream, Charsets.UTF_8).readText() }

        val finished = process.waitFor(30, TimeUnit.SECONDS)

        if (!finished) {
            OSProcessUtil.killProcessTree(process)
            log.warn("javac process has hang and was terminated")
            return Error("javac process has hang and was terminated")
        }

        val code = process.exitValue()
        val output = outputFuture.get()
        val error = errorFuture.get()

        if (output.isNotEmpty()) {
            log.debug("Java HotDeploy compilation log: $output")
        }

        if (error.isNotEmpty()) {
            log.debug("Java HotDeploy compilation error log: $error")
        }

        return if (code == 0) {
            Success
        } else {
            // Only stderr goes back to the caller, while stdout is just logged.
            Error(error)
        }
    }
}
