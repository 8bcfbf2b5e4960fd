/*
 * Compiles Java sources for hot deploy by running the project JDK's javac as a separate process
 * and writing class files into the destination directory. compile resolves the project SDK, its
 * home path and language level, builds the javac command, passes the class path through the
 * CLASSPATH environment variable, and returns Success or an Error holding javac's stderr.
 */
package com.telsaria.studio.intellij.hotdeploy.compile

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.JavaSdk
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.util.lang.JavaVersion
import java.io.File
import java.util.concurrent.CompletableFuture

class JavaCubaHotDeployCompiler(private val project: Project) : CubaHotDeployCompiler {

    val log = Logger.getInstance(JavaCubaHotDeployCompiler::class.java)

    override fun compile(classes: List<String>, classPath: String, destination: String, module: Module): CompileResult {
        // The destination directory is created first so that javac's -d target exists.
        File(destination).let {
            if (!it.exists()) {
                it.mkdirs()
            }
        }

        // Each missing piece of SDK information returns the same message, so the caller cannot
        // tell which piece was absent.
        val jdk = ProjectRootManager.getInstance(project).projectSdk
                ?: return Error("Project JDK not specified")

        val jdkPath = jdk.homePath
                ?: return Error("Project JDK not specified")

        val version = JavaSdk.getInstance().getVersion(jdk)
                ?: return Error("Project JDK not specified")

        // The -target value is built from the ordinal of the SDK's language level.
        val compilerVersion = JavaVersion.compose(version.ordinal)
                ?: return Error("Project JDK not specified")

        val compileCommand = arrayOf<String>(
                "$jdkPath/bin/javac",
                *classes.toTypedArray(),
                "-target", "$compilerVersion",
                "-d", destination,
                "-sourcepath", "_"
        )

        log.debug("Compile classpath: $classPath")
        log.debug("Java compile command: ${compileCommand.joinToString(" ")}")

        ProcessBuilder(*compileCommand).apply {
            environment().put("CLASSPATH", classPath)
        }.start().let {
            // Both output streams are read on their own threads before waitFor, so a full pipe
            // cannot keep javac from exiting.
            val stdOutputFuture = CompletableFuture.supplyAsync { it.inputStream.reader().readText() }
            val stdErrOutputFuture = CompletableFuture.supplyAsync { it.errorStream.reader().readText() }
            val result = it.waitFor()

            val stdOutput = stdOutputFuture.get()
            val stdErrOutput = stdErrOutputFuture.get()

            if (stdOutput.isNotEmpty()) {
                log.debug("Java HotDeploy compilation log: $stdOutput")
            }
            if (stdErrOutput.isNotEmpty()) {
                log.debug("Java HotDeploy compilation error log: $stdErrOutput")
            }

            // Only exit code zero counts as success, and any other code returns the stderr text as
            // the error.
            return if (result == 0) Success else Error(stdErrOutput)
        }
    }
}
