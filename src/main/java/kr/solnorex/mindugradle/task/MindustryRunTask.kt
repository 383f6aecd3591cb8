/*
 * Gradle task that launches a cached Mindustry client or server jar in a separate java process,
 * after copying the built mod jar into the game's mod folder. It executes on every invocation and
 * is never counted up to date. The jar path follows DownloadMindustryTask's naming, so that task
 * must fill cacheDir first. The game data directory serves as the working directory and, for the
 * client, also as the data directory.
 */
package kr.solnorex.mindugradle.task

import java.io.File
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction
import org.gradle.process.ExecOperations

abstract class MindustryRunTask @Inject constructor(
    private val execOperations: ExecOperations
) : DefaultTask() {

    init {
        outputs.upToDateWhen { false }
    }

    /**
     * Marked Internal, so neither directory is fingerprinted as a task input.
     */
    @get:Internal
    abstract val gameDataDir: DirectoryProperty

    @get:Internal
    abstract val cacheDir: DirectoryProperty

    @get:Input
    abstract val runGameVersion: Property<String>

    @get:Input
    abstract val jvmArgs: ListProperty<String>

    @get:Input
    abstract val serverTask: Property<Boolean>

    @get:InputFile
    @get:Optional
    abstract val modJar: RegularFileProperty

    @TaskAction
    fun run() {
        val isServer = serverTask.get()
        logger.lifecycle("Starting Mindustry ${if (isServer) "server" else "client"}...")

        // Deploy mod JAR
        val gameDir = gameDataDir.get().asFile
        // The game starts in this directory, with or without a mod.
        gameDir.mkdirs()
        // A jar that is declared but not yet built is skipped with a warning instead of failing
        // the run.
        if (modJar.isPresent && modJar.get().asFile.exists()) {
            // Server mods go under config/mods and client mods directly under mods.
            val modsDir = if (isServer) gameDir.config().mods() else gameDir.mods()
            modsDir.mkdirs()
            project.copy {
                it.from(modJar)
                it.into(modsDir)
            }
            logger.lifecycle("Deployed mod to: ${modsDir.absolutePath}")
        } else {
            logger.warn("Mod JAR not found — skipping mod deployment.")
        }

        // Resolve cached Mindustry JAR
        val version = runGameVersion.get()
        val variant = if (isServer) "server" else "client"
        val mindustryJar = File(cacheDir.get().asFile, "mindustry-$version-$variant.jar")
        if (!mindustryJar.exists()) {
            throw IllegalStateException(
                "Mindustry JAR not found at ${mindustryJar.absolutePath}. " +
                "Run downloadMindustryJars first."
            )
        }

        // Build args and run
        val args = mutableListOf<String>().also { list ->
            list.addAll(jvmArgs.get())
            if (!isServer) {
                // Only the client gets the data-dir system property; both variants get
                // MINDUSTRY_DATA_DIR below.
                list.add("-Dmindustry.data.dir=${gameDir.absolutePath}")
            }
            // -jar comes after the JVM args so those args configure the JVM instead of being
            // passed to the game.
            list.add("-jar")
            list.add(mindustryJar.absolutePath)
        }

        execOperations.exec {
            it.executable = "java"
            it.args = args
            it.workingDir = gameDir
            // Forwards Gradle's standard input so the game's console can be typed into while it
            // runs.
            it.standardInput = System.`in`
            it.environment("MINDUSTRY_DATA_DIR", gameDir.absolutePath)
        }
    }

    // Child directories of a game data directory
    private fun File.mods() = File(this, "mods")
    private fun File.config() = File(this, "config")
}
