/*
 * Registers a Gradle plugin that creates the mindugradle extension and gives its directories
 * defaults under the build directory. It wires a download task that fills the cache, plus client
 * and server run tasks that depend on it and share the same directories, JVM arguments and game
 * version. The game version is resolved lazily, from the extension or else from the mod metadata
 * file, so the lookup and its failure happen only when a task reads it. When the Java plugin is
 * present, both run tasks also take the jar task's archive as their mod and run after it.
 */
package kr.solnorex.mindugradle

import kr.solnorex.mindugradle.extension.MindustryExtension
import kr.solnorex.mindugradle.service.ModMetadataService
import kr.solnorex.mindugradle.task.DownloadMindustryTask
import kr.solnorex.mindugradle.task.MindustryRunTask
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.plugins.JavaPlugin
import org.gradle.api.provider.Provider
import org.gradle.jvm.tasks.Jar

class MinduGradle : Plugin<Project> {
    override fun apply(project: Project) {
        val extension = project.extensions.create("mindugradle", MindustryExtension::class.java)
        extension.gameDataDir.convention(project.layout.buildDirectory.dir("mindugradle/run"))
        extension.cacheDir.convention(project.layout.buildDirectory.dir("mindugradle/caches"))
        extension.jvmArgs.convention(emptyList())

        // Falls back to minGameVersion from mod.hjson or mod.json when runGameVersion is not set
        val runGameVersionProvider: Provider<String> =
            extension.runGameVersion.orElse(project.provider {
                // mod.hjson wins when both files exist; with neither present, modFile stays null
                // and the provider fails below.
                val modFile = if (project.file("mod.hjson").exists()) {
                    project.file("mod.hjson")
                } else if (project.file("mod.json").exists()) {
                    project.file("mod.json")
                } else {
                    null
                }

                // A missing file and a null parse result both end as null here, so either leads to
                // the same exception.
                val parsedVersion = modFile?.let { file -> ModMetadataService.parse(file)?.minGameVersion }

                // Thrown only when the provider is queried, such as when a task reads its version,
                // not when the plugin is applied.
                parsedVersion ?: throw IllegalStateException("runGameVersion not set in extension and no mod.hjson/mod.json found")
            })

        val downloadMindustry = project.tasks.register("downloadMindustryJars", DownloadMindustryTask::class.java) { task ->
            task.group = "mindugradle"
            task.description = "Download Mindustry client and server jars"
            task.runGameVersion.set(runGameVersionProvider)
            task.cacheDir.set(extension.cacheDir)
        }

        val runClient = project.tasks.register("runClient", MindustryRunTask::class.java) { task ->
            task.group = "mindugradle"
            task.description = "Runs Mindustry client"
            task.serverTask.set(false)
            task.gameDataDir.set(extension.gameDataDir)
            task.cacheDir.set(extension.cacheDir)
            task.jvmArgs.set(extension.jvmArgs)
            task.runGameVersion.set(runGameVersionProvider)
            task.dependsOn(downloadMindustry)
        }

        val runServer = project.tasks.register("runServer", MindustryRunTask::class.java) { task ->
            task.group = "mindugradle"
            task.description = "Runs Mindustry server"
            task.serverTask.set(true)
            task.gameDataDir.set(extension.gameDataDir)
            task.cacheDir.set(extension.cacheDir)
            task.jvmArgs.set(extension.jvmArgs)
            task.runGameVersion.set(runGameVersionProvider)
            task.dependsOn(downloadMindustry)
        }

        // withType runs this action for a Java plugin that is already applied or is applied later,
        // so plugin order in the build script does not matter.
        project.plugins.withType(JavaPlugin::class.java) {
            val jarProvider = project.tasks.named("jar", Jar::class.java)
            runClient.configure {
                // flatMap keeps the archive path lazy, so later changes to the jar task's name or
                // destination are still picked up.
                it.modJar.set(jarProvider.flatMap(Jar::getArchiveFile))
                it.dependsOn(jarProvider)
            }
            runServer.configure {
                it.modJar.set(jarProvider.flatMap(Jar::getArchiveFile))
                it.dependsOn(jarProvider)
            }
        }
    }
}
