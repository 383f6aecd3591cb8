/*
 * Looks up a Mindustry release by version through the GitHub REST API and turns its JSON into a
 * MindustryRelease. The response status decides the outcome: a missing tag yields null, 403 and
 * 429 are reported as rate limiting, and any other non-200 status throws. The connection is closed
 * in every case.
 */
package kr.solnorex.mindugradle.service

import groovy.json.JsonSlurper
import java.net.HttpURLConnection
import java.net.URI
import kr.solnorex.mindugradle.model.MindustryRelease

object GitHubReleaseService {

    private const val CONNECT_TIMEOUT_MS = 10_000
    private const val READ_TIMEOUT_MS = 30_000

    fun getRelease(version: String): MindustryRelease? {
        // The base URL can be overridden with the mindugradle.githubApi system property. For
        // example, version "146" requests /repos/Anuken/Mindustry/releases/tags/v146.
        val url = URI.create(System.getProperty("mindugradle.githubApi", "https://api.github.com") + "/repos/Anuken/Mindustry/releases/tags/v$version").toURL()
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = CONNECT_TIMEOUT_MS
        connection.readTimeout = READ_TIMEOUT_MS
        connection.setRequestProperty("Accept", "application/vnd.github+json")

        try {
            when (val statusCode = connection.responseCode) {
                404 -> return null
                403, 429 -> throw IllegalStateException("GitHub API rate limit exceeded (HTTP $statusCode)")
                200 -> {
                    val json = connection.inputStream.bufferedReader().readText()
                    @Suppress("UNCHECKED_CAST")
                    return MindustryRelease.fromMap(JsonSlurper().parseText(json) as Map<String, Any?>)
                }
                else -> throw IllegalStateException("GitHub API returned HTTP $statusCode")
            }
        } finally {
            connection.disconnect()
        }
    }
}
