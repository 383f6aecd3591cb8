/*
 * Runs the plugin's tasks end to end against local processes started once for the class:
 * stubs/pack-game packs the game into target/releases, and stubs/GitHubApi serves those files over
 * HTTP on a free port, whose address goes into the mindugradle.githubApi system property. Tasks
 * run by calling their actions in order, with no task graph, so a test needing the game jars runs
 * downloadMindustryJars itself first. runGame swaps System.in and System.out so the game reads the
 * given input and its output can be checked as text.
 */
package kr.solnorex.mindugradle

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.PrintStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import kr.solnorex.mindugradle.extension.MindustryExtension
import kr.solnorex.mindugradle.service.FileDownloadService
import kr.solnorex.mindugradle.task.MindustryRunTask
import org.gradle.api.Project
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class TasksTest {
    @TempDir
    lateinit var dir: File

    companion object {
        private lateinit var api: Process

        @BeforeAll
        @JvmStatic
        fun startApi() {
            // pack-game must exit with 0, since the download test compares the cached client jar
            // with target/releases/v146/Mindustry.jar.
            assertEquals(0, ProcessBuilder("stubs/pack-game").inheritIO().start().waitFor())
            // Port 0 lets the socket take a free port; closing it at once leaves the number for
            // the child process to bind.
            val port = ServerSocket(0).use { it.localPort }
            api = ProcessBuilder("java", "stubs/GitHubApi.java", "$port", "target/releases").start()
            // Blocks until the stub prints its start line, which comes after server.start(), so
            // later requests find it listening.
            api.inputStream.bufferedReader().readLine()
            System.setProperty("mindugradle.githubApi", "http://127.0.0.1:$port")
        }

        @AfterAll
        @JvmStatic
        fun stopApi() = api.destroy()
    }

    private fun project(version: String = "146") = pluginProject(dir).also {
        val extension = it.extensions.getByType(MindustryExtension::class.java)
        extension.runGameVersion.set(version)
        // The extra JVM argument lets the runClient test see in the game's output that jvmArgs
        // were passed on.
        extension.jvmArgs.add("-Dgame.test=yes")
    }

    /**
     * Actions run directly, so task dependencies are not run and nothing is skipped as up to date.
     */
    private fun Project.run(name: String) = tasks.getByName(name).let { task -> task.actions.forEach { it.execute(task) } }

    /** Downloads the game, runs the task with [input] on standard input, and returns what it printed. */
    private fun runGame(name: String, input: String): String = with(project()) {
        run("downloadMindustryJars")
        (tasks.getByName(name) as MindustryRunTask).modJar.set(File(dir, "mod.jar").apply { writeText("mod") })
        val out = ByteArrayOutputStream()
        // The old streams go back in finally, so a failing run doesn't leave later tests writing
        // into this buffer.
        val (stdin, stdout) = System.`in` to System.out
        System.setIn(ByteArrayInputStream(input.toByteArray()))
        System.setOut(PrintStream(out, true))
        try {
            run(name)
        } finally {
            System.setIn(stdin)
            System.setOut(stdout)
        }
        out.toString()
    }

    @Test
    fun `downloads both jars, only the missing one when half cached, and fails on an unknown version`() {
        val cache = File(dir, "build/mindugradle/caches")
        project().run("downloadMindustryJars")
        val client = File(cache, "mindustry-146-client.jar")
        assertEquals(File("target/releases/v146/Mindustry.jar").readBytes().toList(), client.readBytes().toList())
        // Deleting the server jar and overwriting the client jar makes a half-filled cache: the
        // second run must keep the client as written and fetch only the server jar.
        assertTrue(File(cache, "mindustry-146-server.jar").delete())
        client.writeText("cached")
        project().run("downloadMindustryJars")
        assertEquals("cached", client.readText())
        assertTrue(File(cache, "mindustry-146-server.jar").length() > 100)

        // Version 999 has no folder under target/releases, so the API answers 404 and the task
        // fails.
        val error = assertThrows(IllegalStateException::class.java) { project("999").run("downloadMindustryJars") }
        assertEquals("Could not find Mindustry release for version 999 on GitHub", error.message)
    }

    @Test
    fun `runClient deploys the mod into mods and starts the game with its data dir and jvmArgs`() {
        val output = runGame("runClient", "exit\n")
        val gameDir = File(dir, "build/mindugradle/run")
        assertTrue(File(gameDir, "mods/mod.jar").exists())
        assertTrue("-Dmindustry.data.dir=${gameDir.absolutePath}" in output, output)
        assertTrue("-Dgame.test=yes" in output, output)
    }

    @Test
    fun `runServer deploys the mod into config mods and forwards standard input to the game`() {
        // Each line before exit comes back as Command: status, which shows standard input reached
        // the started game.
        val output = runGame("runServer", "status\nexit\n")
        assertTrue(File(dir, "build/mindugradle/run/config/mods/mod.jar").exists())
        assertTrue("Command: status" in output, output)
    }

    @Test
    fun `a run task without the cached game jar fails, and a download rethrows its last failure and keeps no partial file`() {
        // A fresh folder has no cached game jar, so the run task fails before starting anything.
        val error = assertThrows(IllegalStateException::class.java) { project().run("runServer") }
        assertTrue(error.message!!.endsWith("Run downloadMindustryJars first."))
        assertThrows(FileNotFoundException::class.java) {
            FileDownloadService.download(File(dir, "absent.jar").toURI().toString(), File(dir, "out.jar"))
        }
        // Each answer breaks off after its first chunk.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Length 0 asks for a chunked reply; throwing after the first write ends the exchange
        // before the reply is complete.
        server.createContext("/") {
            it.sendResponseHeaders(200, 0)
            it.responseBody.apply { write("partial".toByteArray()); flush() }
            throw IOException("connection dropped")
        }
        server.start()
        val cut = File(dir, "cut.jar")
        try {
            assertThrows(IOException::class.java) { FileDownloadService.download("http://127.0.0.1:${server.address.port}/", cut) }
        } finally {
            server.stop(0)
        }
        // The failed download must leave no cut.jar behind.
        assertFalse(cut.exists())
    }
}
