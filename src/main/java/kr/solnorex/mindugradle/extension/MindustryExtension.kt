/*
 * Holds the mindugradle build settings; the plugin sets defaults for directories and JVM
 * arguments, and runGameVersion may stay unset.
 */
package kr.solnorex.mindugradle.extension

import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property

abstract class MindustryExtension {
    abstract val gameDataDir: DirectoryProperty
    abstract val cacheDir: DirectoryProperty

    abstract val jvmArgs: ListProperty<String>

    abstract val runGameVersion: Property<String>
}
