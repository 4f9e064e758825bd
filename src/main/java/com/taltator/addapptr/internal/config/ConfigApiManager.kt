/*
 * Rotates among three config servers in random order, takes a server out of rotation when it
 * fails, and brings it back after a fixed number of retry rounds. chooseRequestURL takes the next
 * queued server and onDownloadingFinished puts a working server back. canDownloadFromAnotherServer
 * benches the current server, and updateRetryCounters counts benched servers down. servers holds
 * each URL's remaining wait, with zero meaning usable, while availableServers holds the usable
 * URLs.
 */
package com.taltator.addapptr.internal.config

import android.util.Log
import com.taltator.addapptr.internal.module.Logger
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue

object ConfigApiManager {
    private const val REQUEST_URL = "https://rules.config-host.example/cgi-bin/kitty.cgi"
    private const val REQUEST_URL2 = "https://rules2.config-host.example/cgi-bin/kitty.cgi"
    private const val REQUEST_URL3 = "https://rules3.config-host.example/cgi-bin/kitty.cgi"
    private const val REQUESTS_TO_WAIT_BEFORE_RETRY = 4

    private var chosenUrl: String? = null
    private val servers: MutableMap<String, Int> = HashMap()
    private val availableServers: BlockingQueue<String> = LinkedBlockingQueue()

    /**
     * The local list shadows the servers map by name, but the body of addServer refers to the map,
     * so each URL gets a wait of zero and joins the list before shuffling.
     */
    init {
        val servers = ArrayList<String>().apply {
            addServer(REQUEST_URL)
            addServer(REQUEST_URL2)
            addServer(REQUEST_URL3)
        }
        Collections.shuffle(servers)
        availableServers.addAll(servers) // add shuffled servers to available servers list
    }

    fun chooseRequestURL(): String {
        // poll removes the URL from the queue; it comes back only through onDownloadingFinished or
        // the retry countdown.
        chosenUrl = availableServers.poll()
        if (chosenUrl == null) {
            if (Logger.isLoggable(Log.VERBOSE))
                Logger.log(Log.VERBOSE, Logger.formatMessage(ConfigApiManager, "No request urls in available servers list, falling back to default url."))

            chosenUrl = REQUEST_URL
        }
        if (Logger.isLoggable(Log.VERBOSE))
            Logger.log(Log.VERBOSE, Logger.formatMessage(ConfigApiManager, "Chosen $chosenUrl as config server."))
        return chosenUrl!!
    }

    fun updateRetryCounters() {
        // Example: a URL marked unreachable starts at 4 and is queued again on the fourth call;
        // URLs already at zero are skipped, so they are not queued twice.
        for (item in servers) {
            if (item.value > 0) {
                item.setValue(item.value - 1)
                if (item.value == 0) {
                    availableServers.add(item.key)
                }
            }
        }
    }

    fun onDownloadingFinished() {
        // Requires chooseRequestURL to have been called first, otherwise the !! throws.
        // A server that answered waits no longer, so updateRetryCounters does not queue it twice.
        servers[chosenUrl!!] = 0
        availableServers.add(chosenUrl!!)
    }

    fun canDownloadFromAnotherServer(): String? {
        if (chosenUrl != null) {
            markServerUrlUnreachable(chosenUrl!!)
        }

        // Returns null once no other server is queued; otherwise it returns chosenUrl unchanged
        // and leaves the next pick to chooseRequestURL.
        return if (!availableServers.isEmpty()) {
            chosenUrl
        } else {
            null
        }
    }

    private fun markServerUrlUnreachable(requestUrl: String) {
        // The remove call matters when chosenUrl was the fallback URL and still sat in the queue.
        availableServers.remove(requestUrl)
        servers[requestUrl] = REQUESTS_TO_WAIT_BEFORE_RETRY
    }

    private fun MutableList<String>.addServer(url: String) {
        servers[url] = 0
        add(url)
    }
}
