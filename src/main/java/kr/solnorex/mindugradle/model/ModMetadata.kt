/*
 * Carries a mod's name and the minimum game version it declares.
 */
package kr.solnorex.mindugradle.model

data class ModMetadata(
    val name: String,
    val minGameVersion: String,
)
