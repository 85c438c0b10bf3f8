/*
 * Wraps one OkHttpClient whose dispatcher runs on a supplied executor, and offers suspend
 * functions that fetch a URL as a string, byte array, InputStream, ByteReadChannel or Okio source.
 * Most methods turn OkHttp's callback API into a suspension through the private Call.await
 * extension, while getResponse and getByteStream run a blocking execute instead. The string and
 * byte methods read the whole body and close the response in finally. The stream, channel and
 * source methods leave the response open, so the caller must close what it gets back. close()
 * shuts down the executor passed in and evicts pooled connections.
 */
package com.syviro

import com.syviro.exception.HttpException
import com.syviro.model.ProviderEntry
import com.syviro.model.TimeLineItem
import com.syviro.model.WvChannelInfo

import io.ktor.http.HttpHeaders
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.toByteReadChannel

import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Dispatcher
import okhttp3.Headers
import okhttp3.Headers.Companion.headersOf
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

import okio.BufferedSource

class HttpClient(val provider: ProviderEntry, executor: ExecutorService) {

    /**
     * Built once at construction, so every call shares the same connection pool and the same
     * dispatcher executor.
     */
    private val client: OkHttpClient = buildOkHttpClient(executor)

    private val ua =
        "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/93.0.4577.63 Safari/537.36"

    /**
     * Only status 200 gives a result. Anything thrown inside the try, including the method's own
     * HttpException, is rethrown as an HttpException carrying the response code, so a 404 ends as
     * HttpException(..., 404).
     */
    suspend fun getManifestAsString(url: String): String {
        val req = Request.Builder()
            .url(prepareUrl(url))
            .headers(headersOf("User-Agent", ua))
            .build()

        val call = client.newCall(req)
        val response = call.await()
        try {
            val body = response.body
            if (response.code == 200) {
                println("Response headers ${response.headers}")
                val bytes = body?.bytes() ?: throw HttpException("Empty body", response.code)
                // The String constructor decodes the bytes with the platform default charset.
                return String(bytes)
            } else {
                response.body?.close()
            }
            throw HttpException(response.message, response.code)
        } catch (e: Exception) {
            throw HttpException(e.localizedMessage, response.code)
        } finally {
            // bytes() has already read the whole body, so closing here on every path loses no
            // data.
            response.close()
        }
    }

    /**
     * On status 200 the response stays open, because the returned stream reads from it and the
     * caller must close that stream.
     */
    suspend fun getManifestIns(url: String): InputStream {
        val req = Request.Builder()
            .url(prepareUrl(url))
            .headers(headersOf("User-Agent", ua))
            .build()

        val call = client.newCall(req)
        val response = call.await()
        try {
            val body = response.body
            if (response.code == 200) {
                println("Response headers ${response.headers}")
                return body?.byteStream() ?: throw HttpException("Empty body", response.code)
            } else {
                response.body?.close()
            }
            throw HttpException(response.message, response.code)
        } catch (e: Exception) {
            // On success the caller owns the stream, and closing it releases the response.
            response.close()
            throw HttpException(e.localizedMessage, response.code)
        }
    }

    /** The URL as the request uses it; stored URLs are already complete. */
    private fun prepareUrl(url: String): String = url

    private fun replaceBaseUrl(channelInfo: WvChannelInfo, orig: String, rep: String) {
        val original = URI.create(orig)
        val replace = URI.create(rep)
        val uri = URI(
            replace.scheme, replace.authority, replace.path,
            original.query, replace.fragment
        ).toString()

        println("REPLACE $uri")
        channelInfo.url = uri
    }

    /**
     * Works like getManifestAsString but skips prepareUrl, and every failure carries code 0
     * instead of the HTTP status.
     */
    suspend fun getBytes(url: String): ByteArray {
        val req = Request.Builder()
            .url(url)
            .headers(headersOf("User-Agent", ua))
            .build()

        val call = client.newCall(req)
        val response = call.await()
        try {
            val body = response.body
            if (response.isRedirect) {
                println("Response headers ${response.headers}")
            }
            if (response.code == 200) {
                println("Response headers ${response.headers}")
                return body?.bytes() ?: throw HttpException("Empty body", response.code)
            } else {
                response.body?.close()
            }
            throw HttpException(response.message, response.code)
        } catch (e: Exception) {
            throw HttpException(e.localizedMessage, 0)
        } finally {
            response.close()
        }
    }

    /**
     * Downloads a segment into timeLine.bytes and returns nothing. Any 2xx status counts as
     * success here, while the other fetches require exactly 200. A null body, an empty body or a
     * non-2xx status all end as HttpException with code 0.
     */
    suspend fun getBytesAsync(timeLine: TimeLineItem, initBytes: ByteArray?) {
        val req = Request.Builder()
            .url(timeLine.url)
            .headers(headersOf("User-Agent", ua))
            .build()

        val call = client.newCall(req)
        val response = call.await()
        try {
            if (!response.isSuccessful) throw HttpException(response.message, response.code)
            val body = response.body
            val bytes = body?.bytes() ?: throw Exception("Response body is null")
            if (bytes.isEmpty()) throw Exception("Response body is EMPTY")
            // When initBytes is given it goes in front of the body. A 100-byte init and a 900-byte
            // body give a 1000-byte array, with the init in indices 0–99 and the body from index
            // 100 on.
            val rBytes = if (initBytes != null) {
                val result = ByteArray(initBytes.size + bytes.size)
                System.arraycopy(initBytes, 0, result, 0, initBytes.size)
                System.arraycopy(bytes, 0, result, initBytes.size, bytes.size)
                result
            } else bytes
            timeLine.bytes = rBytes
        } catch (e: Exception) {
            throw HttpException(e.localizedMessage, 0)
        } finally {
            response.close()
        }
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    suspend fun getResponse(url: String, headers: Headers, ctx: CoroutineContext) : ResponseBody? {
        // The blocking execute runs on ctx. The body is returned unclosed for the caller to close.
        // On any exception the stack trace is printed and null is returned.
        return withContext(ctx) {
            var response: Response? = null
            try {
                val req = Request
                    .Builder().url(url)
                    .headers(headers)
                    .build()
                response = client.newCall(req).execute()
                return@withContext response.body
            } catch (e: Exception) {
                e.printStackTrace()
                response?.close()
            }
            return@withContext null
        }
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    suspend fun getByteStream(url: String, ctx: CoroutineContext): ByteReadChannel {
        var response: Response? = null
        try {
            val req = Request
                .Builder().url(url)
                .build()
            // This execute blocks the caller's own context. ctx only drives the reading done by
            // toByteReadChannel.
            response = client.newCall(req).execute()
            val stream = response.body?.byteStream()?.toByteReadChannel(ctx)
            return stream ?: throw Exception("Empty body")
        } catch (e: Exception) {
            e.printStackTrace()
            response?.close()
            // Rethrows after printing and closing, so a null body surfaces to the caller as the
            // "Empty body" exception.
            throw e
        }
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    suspend fun getByteSource(url: String): BufferedSource? {
        val headers = Headers.Builder()
            .add(
                HttpHeaders.UserAgent,
                "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Ubuntu Chromium/70.0.3538.77 Chrome/70.0.3538.77 Safari/537.36"
            )
            .build()
        var response: Response? = null
        try {
            val req = Request
                .Builder().url(url)
                .headers(headers)
                .build()
            response = client.newCall(req).await()
            return response.body?.source()
        } catch (e: Exception) {
            e.printStackTrace()
            response?.close()
            throw e
        }
    }

    /**
     * Suspends until OkHttp calls back on the dispatcher executor, then resumes with the response
     * or with the IOException.
     */
    private suspend fun Call.await(): Response = suspendCancellableCoroutine { cont ->
        enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // Close the response if the coroutine is cancelled before it can take it
                cont.resume(response) { response.close() }
            }

            override fun onFailure(call: Call, e: IOException) {
                cont.resumeWithException(e)
            }
        })
        // Cancelling the coroutine cancels the OkHttp call. The onFailure that follows is ignored,
        // because the continuation is already cancelled.
        cont.invokeOnCancellation { cancel() }
    }

    fun close() {
        // This also shuts down the executor the caller passed in, so later enqueued calls are
        // rejected.
        client.dispatcher.executorService.shutdown()
        client.connectionPool.evictAll()
    }

    /**
     * The call timeout spans the whole call, including reading the body. A stream or source handed
     * back by this class must therefore be read to the end within 10 seconds.
     */
    private fun buildOkHttpClient(executor: ExecutorService): OkHttpClient {
        try {
            val builder = OkHttpClient.Builder()
            builder.readTimeout(10, TimeUnit.SECONDS)
            builder.callTimeout(10, TimeUnit.SECONDS)
            builder.followRedirects(true)
            builder.followSslRedirects(true)
            builder.dispatcher(Dispatcher(executor))
            return builder.build()
        } catch (e: Exception) {
            // Any builder exception is rethrown unchecked, so a failure here fails the HttpClient
            // constructor.
            throw RuntimeException(e)
        }
    }

}
