package com.telsaria.studio.intellij.account.auth.impl.authenticator

import com.telsaria.studio.intellij.account.auth.DrupalCredentials
import com.telsaria.studio.intellij.account.service.StoreUrlManager
import com.telsaria.studio.intellij.account.util.EmptyTokenResponseException
import com.telsaria.studio.intellij.account.util.RequestCancelledException
import org.eclipse.jetty.server.Request
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.server.handler.AbstractHandler
import java.io.IOException
import java.net.Socket
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import kotlin.concurrent.withLock

/**
 * Handles OAuth callback redirects.
 *
 * @property host the host name for the callback URI, defaults to "localhost".
 * @property port the port for the callback URI, defaults to an unused local port.
 */
internal class ServerReceiver(private val host: String = "localhost",
                              private var port: Int = -1,
                              private val urlManager: StoreUrlManager) {

    companion object {
        const val CALLBACK = "Callback"
        const val REQUEST_CANCELLED = "Request cancelled."

        fun getUnusedPort() : Int {
            Socket().use {
                it.bind(null)
                return it.localPort
            }
        }
    }

    /** The server instance being used to receive callbacks. */
    private lateinit var server: Server

    /** Set to true once stop() has been called. Allows stop() to be called multiple times. */
    private var stopped = false

    internal val lock: Lock = ReentrantLock()

    /** Signalled when the authorization response is received or the receiver is stopped. */
    internal val gotAuthorizationResponse: Condition = lock.newCondition()

    /** Guarded by [lock]. */
    internal var error: String? = null

    /**
     * Guarded by [lock].
     *
     * This is `null` until the callback has been received or the receiver has been stopped.
     */
    internal var drupalCredentials: DrupalCredentials? = null

    /** Returns the redirect URI used for this server. */
    fun getRedirectUri(): String {
        // Pick an unused port once and keep it for later calls.
        if (port == -1) {
            port = getUnusedPort()
        }
        server = Server()
        val http = ServerConnector(server)
        http.host = host
        http.port = port
        server.addConnector(http)
        server.handler = CallbackHandler()
        server.start()
        return "http://$host:$port/$CALLBACK"
    }

    /** Stops the server if running, and cancels the current waitForCredentials() operation. */
    fun stop() {
        if (stopped) {
            return
        }
        server.stop()
        lock.withLock {
            error = REQUEST_CANCELLED
            drupalCredentials = null
            gotAuthorizationResponse.signal()
        }
        stopped = true
    }

    val successPage: String
        get() = urlManager.successLoginPage

    val errorPage: String
        get() = urlManager.errorLoginPage

    fun waitForCredentials(): DrupalCredentials {
        lock.withLock {
            do {
                if (drupalCredentials != null || error != null) {
                    break
                }
                gotAuthorizationResponse.awaitUninterruptibly()
            } while (true)
            if (error != null) {
                if (error == REQUEST_CANCELLED || error == "access_denied") {
                    throw RequestCancelledException()
                }
                throw IOException("User authorization failed ($error)")
            }
            if (drupalCredentials == null || drupalCredentials == DrupalCredentials.EMPTY) throw EmptyTokenResponseException()
        }
        return drupalCredentials!!
    }

    inner class CallbackHandler : AbstractHandler() {

        override fun handle(target: String,
                            request: Request,
                            servletRequest: HttpServletRequest,
                            servletResponse: HttpServletResponse) {
            if (target == "/$CALLBACK") {
                request.isHandled = true

                lock.withLock {
                    // store the error or the Drupal credentials from the request
                    error = request.getParameter("error")
                    drupalCredentials = getDrupalCredentials(request)
                    gotAuthorizationResponse.signal()
                }

                servletResponse.setHeader("Access-Control-Allow-Origin", "*")
                servletResponse.sendRedirect(if (error == null) successPage else errorPage)
            }
        }

        private fun getDrupalCredentials(request: Request) : DrupalCredentials {
            val siteId = request.getParameter("cuba_site_id") ?: return DrupalCredentials.EMPTY
            val userToken = request.getParameter("cuba_user_token") ?: return DrupalCredentials.EMPTY

            return DrupalCredentials(siteId, userToken)
        }

    }
}
