/*
 * Turns a parsed release map into a release with its tag, version and assets, throwing when the
 * tag or the asset list is missing.
 */
package kr.solnorex.mindugradle.model

data class MindustryRelease(
    val tagName: String,
    val versionNumber: String,
    val assets: List<MindustryAsset>,
) {
    companion object {
        fun fromMap(releaseMap: Map<String, Any?>): MindustryRelease {
            val tagName = releaseMap["tag_name"] as? String
                ?: throw IllegalArgumentException("Missing 'tag_name' in release map")
            // A tag of "v146" gives version "146"; a tag without the prefix is kept unchanged.
            val versionNumber = tagName.removePrefix("v")
            val assetsRaw = releaseMap["assets"] as? List<*>
                ?: throw IllegalArgumentException("Missing 'assets' in release map")
            // Entries that aren't maps, or that lack the name or URL strings, are dropped, so the
            // list may be empty.
            val assets = assetsRaw.mapNotNull { asset -> (asset as? Map<String, Any?>)?.let { MindustryAsset.fromMap(it) } }

            return MindustryRelease(tagName, versionNumber, assets)
        }
    }
}
