/*
 * Runs an embedded Jetty server on a local port that receives the OAuth redirect, and hands the
 * credentials from that redirect to a thread blocked in waitForCredentials. getRedirectUri starts
 * the server and returns the callback URL, so it comes before the browser flow. CallbackHandler
 * stores the error parameter and the credentials under the lock and signals the condition. stop
 * stores a cancellation error instead, and waitForCredentials waits until either value is set
 * before it throws or returns.
 */
package com.telsaria.studio.intellij.account.auth.impl.authenticator

import com.telsaria.studio.intellij.account.auth.DrupalCredentials
import com.telsaria.studio.intellij.account.service.StoreUrlManager
import com.telsaria.studio.intellij.account.util.EmptyTokenResponseException
import com.telsaria.studio.intellij.account.util.RequestCancelledException
import java.io.IOException
import java.net.Socket
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import kotlin.concurrent.withLock
import org.eclipse.jetty.server.Request
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.server.handler.AbstractHandler

/**
 * A receiver that runs an embedded Jetty http server, acting as a callback for the OAuth user authentication.
 */
class ServerReceiver(
        private val host: String = "localhost",
        private var port: Int = -1,
        private val urlManager: StoreUrlManager
) {
    private lateinit var server: Server
    /**
     * Once set, further stop calls return without touching the server or the shared state.
     */
    private var stopped = false

    private val lock: Lock = ReentrantLock()
    /**
     * error and drupalCredentials are written and read only while lock is held; signalling this
     * condition wakes the thread in waitForCredentials.
     */
    private val gotAuthorizationResponse: Condition = lock.newCondition()
    private var error: String? = null
    private var drupalCredentials: DrupalCredentials? = null
    val successPage: String
        get() = urlManager.successLoginPage
    val errorPage: String
        get() = urlManager.errorLoginPage

    /**
     * Returns the redirect URI
     */
    fun getRedirectUri(): String {
        // -1 means no port was given, so a free one is chosen once and kept for later calls.
        if (port == -1) {
            port = getUnusedPort()
        }
        server = Server()
        val connector = ServerConnector(server)
        connector.host = host
        connector.port = port
        server.addConnector(connector)
        server.handler = CallbackHandler()
        server.start()
        return "http://$host:$port/$CALLBACK"
    }

    /**
     * Stops the receiver server
     */
    fun stop() {
        if (stopped) {
            return
        }
        server.stop()
        // The cancellation error wakes any waiter, which then throws RequestCancelledException.
        lock.withLock {
            error = REQUEST_CANCELLED
            drupalCredentials = null
            gotAuthorizationResponse.signal()
        }
        stopped = true
    }

    /**
     * Waits for OAuth drupalCredentials
     */
    fun waitForCredentials(): DrupalCredentials {
        lock.withLock {
            // The loop re-checks after each wakeup and ends only once the handler or stop has set
            // a value.
            while (drupalCredentials == null && error == null) {
                // TODO think of a way to avoid uninterruptible synchronization call
                gotAuthorizationResponse.awaitUninterruptibly()
            }
            if (error != null) {
                // An "access_denied" error counts as a cancellation. Any other error becomes an
                // IOException carrying its text, e.g. "User authorization failed (server_error)".
                if (error == REQUEST_CANCELLED || error == "access_denied") {
                    throw RequestCancelledException()
                } else {
                    throw IOException("User authorization failed ($error)")
                }
            }
            // A callback without an error but missing a site id or token yields EMPTY and is
            // reported as an empty token response.
            if (drupalCredentials == null || drupalCredentials == DrupalCredentials.EMPTY) {
                throw EmptyTokenResponseException()
            }
        }
        return drupalCredentials!!
    }

    /**
     * Handle callback from OAuth server
     */
    inner class CallbackHandler : AbstractHandler() {
        override fun handle(target: String,
                            request: Request,
                            servletRequest: HttpServletRequest,
                            servletResponse: HttpServletResponse) {
            // Requests for other paths stay unhandled by this handler, so only "/Callback" sets
            // state.
            if (target != "/$CALLBACK") {
                return
            }
            request.isHandled = true
            lock.withLock {
                error = request.getParameter("error")
                drupalCredentials = getDrupalCredentials(request)
                gotAuthorizationResponse.signal()
            }
            servletResponse.setHeader("Access-Control-Allow-Origin", "*")

            // The browser goes to the success page only when no error parameter came back.
            servletResponse.sendRedirect(if (error == null) successPage else errorPage)
        }

        /**
         * @param request the request
         * @return the drupalCredentials or `DrupalCredentials.EMPTY` in case drupalCredentials is not provided
         */
        private fun getDrupalCredentials(request: Request): DrupalCredentials {
            // If either parameter is absent, the result is EMPTY rather than partial credentials.
            val siteId = request.getParameter("cuba_site_id") ?: return DrupalCredentials.EMPTY
            val userToken = request.getParameter("cuba_user_token") ?: return DrupalCredentials.EMPTY
            return DrupalCredentials(siteId, userToken)
        }
    }

    companion object {

        const val CALLBACK = "Callback"
        const val REQUEST_CANCELLED = "Request cancelled."

        /**
         * Returns a currently unused port number to listen to
         */
        private fun getUnusedPort(): Int {
            // Binding to a null address lets the OS pick an ephemeral port; use closes the socket
            // before the port number is returned.
            Socket().use { sock ->
                sock.bind(null)
                return sock.localPort
            }
        }
    }

}
