/*
 * Gradle task that places the client and server jars for one Mindustry version in a cache
 * directory, named mindustry-<version>-client.jar and mindustry-<version>-server.jar. When both
 * files already exist it returns without any network call. Otherwise it asks GitHubReleaseService
 * for the release and downloads each missing jar from its matching asset through
 * FileDownloadService. MindustryRunTask later looks for the jars under the same names.
 */
package kr.solnorex.mindugradle.task

import java.io.File
import kr.solnorex.mindugradle.service.FileDownloadService
import kr.solnorex.mindugradle.service.GitHubReleaseService
import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

abstract class DownloadMindustryTask : DefaultTask() {

    @get:Input
    abstract val runGameVersion: Property<String>

    @get:OutputDirectory
    abstract val cacheDir: DirectoryProperty

    @TaskAction
    fun download() {
        val version = runGameVersion.get()
        val dir = cacheDir.get().asFile
        dir.mkdirs()

        val clientJar = File(dir, "mindustry-$version-client.jar")
        val serverJar = File(dir, "mindustry-$version-server.jar")

        // Only presence is checked, not size or contents.
        if (clientJar.exists() && serverJar.exists()) {
            logger.lifecycle("Using cached Mindustry jars for v$version")
            return
        }

        logger.lifecycle("Fetching Mindustry release info for v$version...")
        val release = GitHubReleaseService.getRelease(version)
            ?: throw IllegalStateException("Could not find Mindustry release for version $version on GitHub")

        // Assets are matched by exact file name. If an asset is absent and its jar is not cached,
        // neither branch below runs, and the jar stays missing until MindustryRunTask reports it.
        val clientAsset = release.assets.firstOrNull { it.name == "Mindustry.jar" }
        val serverAsset = release.assets.firstOrNull { it.name == "server-release.jar" }

        if (clientAsset != null && !clientJar.exists()) {
            logger.lifecycle("Downloading Mindustry client v$version...")
            FileDownloadService.download(clientAsset.downloadUrl, clientJar)
            logger.lifecycle("Downloaded client JAR to: ${clientJar.absolutePath}")
        } else if (clientJar.exists()) {
            logger.lifecycle("Using cached Mindustry client v$version")
        }

        if (serverAsset != null && !serverJar.exists()) {
            logger.lifecycle("Downloading Mindustry server v$version...")
            FileDownloadService.download(serverAsset.downloadUrl, serverJar)
            logger.lifecycle("Downloaded server JAR to: ${serverJar.absolutePath}")
        } else if (serverJar.exists()) {
            logger.lifecycle("Using cached Mindustry server v$version")
        }
    }
}
