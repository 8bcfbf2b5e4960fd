/*
 * Compiles Kotlin source files for hot deploy through a shared Kotlin compile daemon and returns
 * Success, or an Error holding the collected error messages. A dynamic proxy implements
 * MessageCollector and routes compiler reports into the logs list. compile clears that list before
 * each run and joins it into the Error text when the run fails. The daemon property connects
 * lazily, checks the cached service on each read and rebuilds it after a refused connection.
 */
package com.telsaria.studio.intellij.hotdeploy.compile

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.util.lang.JavaVersion

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.rmi.ConnectException

import org.jetbrains.kotlin.cli.common.messages.CompilerMessageLocation
import org.jetbrains.kotlin.cli.common.messages.CompilerMessageSeverity
import org.jetbrains.kotlin.cli.common.messages.MessageCollector
import org.jetbrains.kotlin.config.additionalArgumentsAsList
import org.jetbrains.kotlin.daemon.client.DaemonReportingTargets
import org.jetbrains.kotlin.daemon.client.KotlinCompilerClient
import org.jetbrains.kotlin.daemon.common.CompileService
import org.jetbrains.kotlin.daemon.common.CompilerId
import org.jetbrains.kotlin.daemon.common.configureDaemonJVMOptions
import org.jetbrains.kotlin.daemon.common.configureDaemonOptions
import org.jetbrains.kotlin.idea.facet.KotlinFacet
import org.jetbrains.kotlin.idea.util.projectStructure.getVersion
import org.jetbrains.kotlin.konan.file.File
import org.jetbrains.kotlin.utils.PathUtil

class KotlinCubaHotDeployCompiler(private val project: Project) : CubaHotDeployCompiler {

    companion object {
        val logger = Logger.getInstance(KotlinCubaHotDeployCompiler::class.java)
    }

    internal val logs = mutableListOf<String>()

    /**
     * Backs the MessageCollector proxy. Only report, hasErrors and clear are handled; every other
     * method does nothing and returns null.
     */
    val messageCollectorInvocationHandler = object : InvocationHandler {
        // Methods without parameters are invoked with a null argument array
        override fun invoke(proxy: Any, method: Method, args: Array<Any?>?): Any? {
            when (method.name) {
                "report" -> report(args!![0] as CompilerMessageSeverity, args[1] as String, args[2])
                "hasErrors" -> return hasErrors()
                "clear" -> clear()
                else -> {
                    // do nothing for other methods
                }
            }
            return null
        }

        fun hasErrors(): Boolean {
            return false
        }

        fun clear() {
            logs.clear()
        }

        // Only error severities are kept in logs. They are prefixed with "path: (line, column): "
        // when the location is a CompilerMessageLocation, otherwise with its string form or
        // nothing. Every message is debug-logged.
        fun report(severity: CompilerMessageSeverity, message: String, location: Any?) {
            if (severity.isError) {
                val loc = location as? CompilerMessageLocation
                val string = if (loc != null) {
                    "${loc.path}: (${loc.line}, ${loc.column}): "
                } else {
                    location?.toString() ?: ""
                }
                logs.add(string + message)
            }
            logger.debug("$severity $message: $location")
        }
    }

    private val messageCollector = Proxy.newProxyInstance(javaClass.classLoader, arrayOf<Class<*>>(MessageCollector::class.java), messageCollectorInvocationHandler) as MessageCollector

    private var daemon: CompileService? = null
        get() {
            try {
                // getDaemonInfo serves as a liveness check; a ConnectException drops the cached
                // service so a new one is built below.
                if (field != null) field!!.getDaemonInfo()
            } catch (e: ConnectException) {
                field = null
                logger.warn("Kotlin daemon was killed")
            }
            // If buildDaemon returns null, the field stays null and the next read tries to connect
            // again.
            if (field == null) field = buildDaemon()
            return field
        }

    override fun compile(classes: List<String>, classPath: String, destination: String, module: Module): CompileResult {
        // Reading the property may open a connection; with no daemon, compilation ends with an
        // Error.
        val daemon = this.daemon ?: return Error("Unable to connect to daemon")

        val configuration = KotlinFacet.get(module)?.configuration
        // Extra arguments come from the module's Kotlin facet; a module without a facet adds none.
        val compilerArguments = configuration?.settings?.compilerSettings?.additionalArgumentsAsList ?: emptyList()

        // Cleared first so the Error text holds only this run's messages.
        logs.clear()

        // The jvm-target comes from the project SDK version's ordinal through JavaVersion.compose.
        // A missing SDK, version or compose result each give the same Error.
        val jvmTarget = run {
            val projectJdk = ProjectRootManager.getInstance(project).projectSdk
                    ?: return Error("Project JDK not specified")
            val version = projectJdk.getVersion() ?: return Error("Project JDK not specified")
            JavaVersion.compose(version.ordinal)?.toString()
        } ?: return Error("Project JDK not specified")

        // Facet arguments are appended after the standard flags.
        val compileArgs = arrayOf(
                *classes.toTypedArray(),
                "-cp", classPath,
                "-d", destination,
                "-jvm-target", jvmTarget
        ) + compilerArguments.toTypedArray()

        logger.debug("Kotlin daemon compile args: ${compileArgs.joinToString(" ")}")

        // Daemon messages reach the proxy collector and fill logs; exit code 0 means success.
        val code = KotlinCompilerClient.compile(daemon, 0, CompileService.TargetPlatform.JVM, compileArgs, messageCollector)

        if (code == 0) {
            return Success
        } else {
            return Error(logs.joinToString("\n"))
        }
    }

    private fun buildDaemon(): CompileService? {
        logger.debug("Connect to kotlin compilation daemon")

        // The compiler classpath plus the compiler path from the IDE plugin forms the compilerId
        // the daemon is matched by.
        val classPath = PathUtil.kotlinPathsForIdeaPlugin.compilerClasspath +
                PathUtil.kotlinPathsForIdeaPlugin.compilerPath
        val pathSeparator = File.pathSeparator

        logger.debug("Daemon classpath: ${classPath.
                joinToString(pathSeparator, transform = { it.absolutePath })}")

        val compilerId = CompilerId.makeCompilerId(classPath)
        val daemonOptions = configureDaemonOptions()
        // The daemon JVM inherits memory limits and additional properties but not other JVM
        // options.
        val jvmOptions = configureDaemonJVMOptions(inheritMemoryLimits = true, inheritOtherJvmOptions = false, inheritAdditionalProperties = true)

        return KotlinCompilerClient.connectToCompileService(compilerId, jvmOptions, daemonOptions,
                DaemonReportingTargets(System.out), true, true)
    }
}
