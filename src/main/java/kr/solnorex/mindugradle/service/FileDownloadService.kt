/*
 * Fetches a URL into a local file, making up to three attempts before giving up. Each attempt
 * opens a fresh connection and streams the body over any existing file at the destination. It
 * returns on the first success. A failed attempt deletes the destination and waits before the next
 * try, and DownloadMindustryTask uses this to fetch release jars.
 */
package kr.solnorex.mindugradle.service

import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption

object FileDownloadService {

    private const val CONNECT_TIMEOUT_MS = 10_000
    /**
     * Five minutes are allowed between reads, against ten seconds to connect, because a whole jar
     * streams through the read phase.
     */
    private const val READ_TIMEOUT_MS = 300_000
    private const val MAX_ATTEMPTS = 3

    fun download(urlString: String, destination: File) {
        var lastException: Exception? = null
        repeat(MAX_ATTEMPTS) { attempt ->
            try {
                val url = URI.create(urlString).toURL()
                val connection = url.openConnection()
                if (connection is HttpURLConnection) {
                    connection.connectTimeout = CONNECT_TIMEOUT_MS
                    connection.readTimeout = READ_TIMEOUT_MS
                }
                try {
                    connection.inputStream.use { input ->
                        Files.copy(input, destination.toPath(), StandardCopyOption.REPLACE_EXISTING)
                    }
                } finally {
                    if (connection is HttpURLConnection) connection.disconnect()
                }
                return // success
            } catch (e: Exception) {
                lastException = e
                // A failed attempt deletes its partial file, so no truncated jar stays at the
                // destination.
                destination.delete()
                if (attempt < MAX_ATTEMPTS - 1) {
                    // Linear backoff: 1 s after the first failure and 2 s after the second, with
                    // no wait after the last attempt.
                    Thread.sleep(1000L * (attempt + 1))
                }
            }
        }
        // Rethrows the exception from the final attempt so the caller sees the real cause.
        throw lastException ?: IllegalStateException("Download failed after $MAX_ATTEMPTS attempts")
    }
}
