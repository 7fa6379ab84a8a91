/*
 * Stand-in for the YouTube extractor library (NewPipe Extractor), which no registry serves: the
 * Downloader contract through which the stand-in makes every request, with its Request and
 * Response.
 */
package org.schabi.newpipe.extractor.downloader

abstract class Downloader {
    abstract fun execute(request: Request): Response
}

class Request(
    private val httpMethod: String, private val url: String,
    private val headers: Map<String, List<String>>, private val dataToSend: ByteArray?,
) {
    fun httpMethod() = httpMethod
    fun url() = url
    fun headers() = headers
    fun dataToSend() = dataToSend
}

class Response(
    private val responseCode: Int, responseMessage: String,
    responseHeaders: Map<String, List<String>>, private val responseBody: String, latestUrl: String,
) {
    fun responseCode() = responseCode
    fun responseBody() = responseBody
}
