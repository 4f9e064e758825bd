/*
 * Performs one HTTP GET on its own thread and reports the outcome to a ResponseCallback as a
 * Result2. Construction starts the thread at once. run calls execute, which appends the query
 * parameters, opens the connection and reads a 200 body as text. It then either hands that text to
 * the listener's parser or reports an error. fail and the delivery step in execute share the
 * listener, cancelled flag, timer and connection under a lock on this request, and both clear the
 * listener, so at most one result reaches it.
 */
package com.melnoto.sdk.response

import android.net.Uri
import com.melnoto.sdk.logging.Log2
import com.melnoto.sdk.logging.Loggable
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Timer
import org.json.JSONException
import org.json.JSONObject

/**
 * GET Request
 *
 * @param url The URL
 * @param params Query parameters to append to the URL
 * @param listener Listener for request results
 */
internal class GetRequest @JvmOverloads constructor(
    private val url: String,
    private val params: HashMap<String, String>?,
    private var listener: ResponseCallback?,
    private val connectTimeout: Int = 5000,
    private val readTimeout: Int = 10000
) : Thread(), Loggable {
    override val tag: String = "RTBGetRequest"

    /**
     * Scheduled once per request with a TimeoutTask and cancelled on completion or failure; a
     * cancelled Timer cannot be scheduled again, so an instance serves a single request.
     */
    private val timer: Timer = Timer()

    /**
     * Held as a field so fail can disconnect it from another thread while execute is blocked on
     * it.
     */
    private var connection: HttpURLConnection? = null

    /**
     * Set by fail; once true, no further result or error log is produced.
     */
    private var cancelled: Boolean = false

    /**
     * The thread starts during construction, so the request is already running when the
     * constructor returns.
     */
    init {
        start()
    }

    override fun run() {
        try {
            execute(params)
        } catch (e: Exception) {
            // A failure caused by fail's own disconnect or interrupt is not reported a second
            // time.
            if (!cancelled) {
                Log2.e(this, "Error sending GET request", e)

                fail(e.message ?: "Unknown error sending GET request")
            }
        }
    }

    fun fail(error: String) {
        // Callback listener
        @Suppress("MagicNumber")
        synchronized(this) {
            if (!isInterrupted && !cancelled) {
                listener?.let { list ->
                    list.onResult(ErrorResult(responseError = ResponseError(error)))

                }
            }

            // Cleared even when no callback was made, so a later delivery in execute finds no
            // listener.
            listener = null
            cancelled = true

            timer.cancel()
            try {
                interrupt()
                connection?.disconnect()
            } catch (e: Exception) {
                Log2.e(this, "Failed to cancel GetRequest, exception: ${e.message}")
            }
        }
    }

    @Suppress("ComplexMethod", "NestedBlockDepth")
    @Throws(IOException::class, JSONException::class)
    private fun execute(params: HashMap<String, String>?) {
        // Start connect timeout
        timer.schedule(TimeoutTask(this), maxOf(connectTimeout, readTimeout).toLong())

        // Append query parameters
        val uri = Uri.parse(url)
        val builder = uri.buildUpon()

        // With null params the URL is used unchanged; Uri.Builder encodes each key and value.
        params?.keys?.forEach { key ->
            builder.appendQueryParameter(key, params[key])
        }

        val url = URL(builder.build().toString())

        Log2.v(this, "Request: $url")

        // Open connection
        connection = (url.openConnection() as HttpURLConnection).apply {
            setRequestProperty("User-Agent", System.getProperty("http.agent"))
            // Qualified with this@GetRequest because inside apply the bare names refer to the
            // connection's own properties.
            connectTimeout = this@GetRequest.connectTimeout
            readTimeout = this@GetRequest.readTimeout
        }

        // Execute GET request
        val json = if (!isInterrupted && !cancelled) {
            // Any status other than 200, including a null connection, yields null and therefore a
            // failure.
            when (val responseCode = connection?.responseCode) {
                HttpURLConnection.HTTP_OK -> {
                    val buffer = CharArray(256)

                    val response = connection!!.inputStream.let { stream ->
                        val reader = BufferedReader(InputStreamReader(stream))
                        val sb = StringBuilder()

                        while (true) {
                            val count = reader.read(buffer, 0, buffer.size)

                            // read returns -1 at end of stream; otherwise only the count actually
                            // read is appended.
                            if (count == -1) {
                                break
                            }

                            sb.appendRange(buffer, 0, count)
                        }

                        reader.close()

                        sb.toString()
                    }

                    Log2.v(this, "Response: $response")

                    response
                }
                else -> {
                    Log2.v(this, "Get request failed, response code: $responseCode")

                    null
                }
            }
        } else {
            null
        }

        // Stop connect timeout
        timer.cancel()

        connection?.disconnect()

        if (json == null) {
            fail("Get request failed")
        } else {
            // Callback listener
            @Suppress("MagicNumber")
            synchronized(this) {
                if (!isInterrupted && !cancelled) {
                    listener?.let { list ->
                        val error = try {
                            // For {"error":"no fill"} this yields "no fill"; a body without that
                            // key, or one that is not a JSON object, throws JSONException, yields
                            // null and goes to the parser.
                            JSONObject(json).getString("error")
                        } catch (e: JSONException) {
                            null
                        }

                        if (error != null) {
                            Log2.e(list.loggable, error)

                            list.onResult(ErrorResult(responseError = ResponseError(error)))
                        } else {
                            val parsedResponse = list.parser.parseResponse(json)

                            list.onResult(
                                    SuccessResult(value = parsedResponse)
                            )
                        }
                    }
                }

                // Cleared after delivery so a later fail cannot call the listener again.
                listener = null
            }
        }
    }
}
