/*
 * Builds a release asset from a parsed JSON map, returning null unless both name and
 * browser_download_url are strings.
 */
package kr.solnorex.mindugradle.model

data class MindustryAsset(val name: String, val downloadUrl: String) {
    companion object {
        fun fromMap(assetMap: Map<String, Any?>): MindustryAsset? {
            val name = assetMap["name"] as? String ?: return null
            val downloadUrl = assetMap["browser_download_url"] as? String ?: return null
            return MindustryAsset(name, downloadUrl)
        }
    }
}
