/*
 * Pulls the mod name and minGameVersion out of a metadata file with two regexes, so keys and
 * values may be bare or quoted. It returns null if the file is absent, unreadable or lacks either
 * field.
 */
package kr.solnorex.mindugradle.service

import java.io.File
import kr.solnorex.mindugradle.model.ModMetadata

object ModMetadataService {

    /**
     * The capture stops at the next quote, comma or newline, so "name": "My Mod", yields My Mod.
     */
    private val nameRegex = Regex("""["']?name["']?\s*:\s*["']?([^"',\n]+)["']?""")
    private val versionRegex = Regex("""["']?minGameVersion["']?\s*:\s*["']?([\d.]+)["']?""")

    fun parse(file: File): ModMetadata? {
        if (!file.exists()) return null
        return try {
            val content = file.readText()
            val name = nameRegex.find(content)?.groupValues?.get(1)?.trim()
            val version = versionRegex.find(content)?.groupValues?.get(1)?.trim()
            if (name != null && version != null) ModMetadata(name, version) else null
        } catch (e: Exception) {
            null
        }
    }
}
