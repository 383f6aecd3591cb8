/*
 * Checks the plugin through Gradle's ProjectBuilder: most tests build a throwaway project in a
 * temporary folder with pluginProject and read back what the plugin registered. They cover the
 * extension defaults, the task group, the order in which runGameVersion is resolved and how the
 * run tasks pick up the jar archive. The last two call the parsers ModMetadataService.parse and
 * MindustryRelease.fromMap directly, without a project.
 */
package kr.solnorex.mindugradle

import java.io.File
import kr.solnorex.mindugradle.extension.MindustryExtension
import kr.solnorex.mindugradle.model.MindustryRelease
import kr.solnorex.mindugradle.model.ModMetadata
import kr.solnorex.mindugradle.service.ModMetadataService
import kr.solnorex.mindugradle.task.DownloadMindustryTask
import kr.solnorex.mindugradle.task.MindustryRunTask
import org.gradle.api.Project
import org.gradle.jvm.tasks.Jar
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * Each call builds a new project, so values set on one never reach another; TasksTest uses it too,
 * on one temporary folder per test.
 */
fun pluginProject(dir: File): Project =
    ProjectBuilder.builder().withProjectDir(dir).build().also { it.pluginManager.apply("kr.solnorex.mindugradle") }

class PluginTest {
    @TempDir
    lateinit var dir: File

    /**
     * get() resolves runGameVersion only now, so mod files written before the call are seen, and a
     * missing version surfaces here as a thrown exception.
     */
    private fun version(project: Project) =
        (project.tasks.getByName("downloadMindustryJars") as DownloadMindustryTask).runGameVersion.get()

    @Test
    fun `applied by id it adds the extension with its defaults and the three tasks`() {
        val project = pluginProject(dir)
        val extension = project.extensions.getByType(MindustryExtension::class.java)
        assertEquals(File(dir, "build/mindugradle/run"), extension.gameDataDir.get().asFile)
        assertEquals(File(dir, "build/mindugradle/caches"), extension.cacheDir.get().asFile)
        assertEquals(emptyList<String>(), extension.jvmArgs.get())
        for (name in listOf("downloadMindustryJars", "runClient", "runServer")) {
            assertEquals("mindugradle", project.tasks.getByName(name).group)
        }
    }

    @Test
    fun `game version comes from the extension, else mod hjson before mod json, else fails`() {
        File(dir, "mod.json").writeText("""{"name": "json-mod", "minGameVersion": "145"}""")
        assertEquals("145", version(pluginProject(dir)))
        // With mod.json still present, a new project reads 146 from mod.hjson, so mod.hjson wins
        // over mod.json.
        File(dir, "mod.hjson").writeText("name: hjson-mod\nminGameVersion: 146\n")
        val project = pluginProject(dir)
        assertEquals("146", version(project))
        // Setting the extension on the same project changes what the task gives from 146 to 147,
        // so the extension wins over both files.
        project.extensions.getByType(MindustryExtension::class.java).runGameVersion.set("147")
        assertEquals("147", version(project))

        val bare = pluginProject(File(dir, "bare").apply { mkdirs() })
        // The thrown exception may wrap the plugin's own error, so the check walks the cause chain
        // for the exact message.
        val error = assertThrows(Exception::class.java) { version(bare) }
        assertTrue(generateSequence<Throwable>(error) { it.cause }.any {
            it.message == "runGameVersion not set in extension and no mod.hjson/mod.json found"
        })
    }

    @Test
    fun `run tasks take the jar archive when the java plugin comes after`() {
        val project = pluginProject(dir)
        // The java plugin comes after this one, so the run tasks must still find the jar task
        // registered later.
        project.pluginManager.apply("java")
        val jar = project.tasks.getByName("jar") as Jar
        for (name in listOf("runClient", "runServer")) {
            val task = project.tasks.getByName(name) as MindustryRunTask
            assertEquals(jar.archiveFile.get().asFile, task.modJar.get().asFile)
            // Besides the path, the run task must depend on the jar task, so the archive is built
            // before the game starts.
            assertTrue(jar in task.taskDependencies.getDependencies(task))
        }
    }

    @Test
    fun `mod metadata takes bare and quoted keys, and a missing field gives null`() {
        val file = File(dir, "mod.hjson")
        file.writeText("name: bare-mod\nminGameVersion: 146.1\n")
        assertEquals(ModMetadata("bare-mod", "146.1"), ModMetadataService.parse(file))
        file.writeText("""{"name": "quoted-mod", "minGameVersion": "146"}""")
        assertEquals(ModMetadata("quoted-mod", "146"), ModMetadataService.parse(file))
        file.writeText("name: no-version\n")
        // Without minGameVersion the whole result is null, not a ModMetadata with an empty field.
        assertNull(ModMetadataService.parse(file))
    }

    @Test
    fun `a release drops the v prefix and incomplete assets, and needs a tag name`() {
        val release = MindustryRelease.fromMap(mapOf(
            "tag_name" to "v146",
            "assets" to listOf(mapOf("name" to "Mindustry.jar", "browser_download_url" to "http://x/a"), mapOf("name" to "b")),
        ))
        // tag_name v146 gives 146, and the asset without browser_download_url is left out.
        assertEquals("146", release.versionNumber)
        assertEquals(listOf("Mindustry.jar"), release.assets.map { it.name })
        assertThrows(IllegalArgumentException::class.java) { MindustryRelease.fromMap(mapOf("assets" to emptyList<Any>())) }
    }
}
