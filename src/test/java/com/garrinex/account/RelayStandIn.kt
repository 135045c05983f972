package com.garrinex.account

import java.io.File
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.junit.Assert.assertEquals

/**
 * The relay stand-in (stubs/RuleRelay.java) for the tests: started once per test JVM on 443, in
 * the folder of the trust store the test run names, offering a release one version above this
 * app. The hosts file and trust store set by the test run lead the app's own URLs to it.
 */
object RelayStandIn {
    const val VERSION_NAME = "1.68"
    private val dir = File(System.getProperty("javax.net.ssl.trustStore")).parentFile
    val apk = File(dir, "ellatix-${BuildConfig.VERSION_CODE + 1}.apk")
    private val log = File(dir, "relay.log")
    private val content = ByteArray(64 * 1024) { (it * 31 % 251).toByte() }

    fun start() {
        // System properties are shared by every sandbox class loader, so one start holds for the JVM.
        synchronized(System.getProperties()) {
            if (System.getProperty("relay.stand-in") != null) return
            apk.writeBytes(content)
            val java = File(System.getProperty("java.home"), "bin/java").path
            val process = ProcessBuilder(java, "stubs/RuleRelay.java", "--dir", dir.path,
                "--apk", apk.path, "--version-code", "${BuildConfig.VERSION_CODE + 1}",
                "--version-name", VERSION_NAME, "--notes", "修复已知问题")
                .redirectOutput(log).redirectError(ProcessBuilder.Redirect.INHERIT).start()
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            await("the relay stand-in to listen on 443") {
                check(process.isAlive) { "the relay stand-in stopped: ${log.readText()}" }
                log().any { it.startsWith("ready") }
            }
            System.setProperty("relay.stand-in", "started")
        }
    }

    /** The stand-in's request log, one line per request. */
    fun log(): List<String> = log.readLines()

    /** Uploads a bundle as another device would. */
    fun upload(bundle: String) {
        val connection = URL("https://collector.example/rules").openConnection() as HttpsURLConnection
        connection.doOutput = true
        connection.outputStream.use { it.write(bundle.toByteArray()) }
        assertEquals(200, connection.responseCode)
    }

    /** Runs [block] while the served APK has one byte changed, then puts it back. */
    fun tampered(block: () -> Unit) {
        apk.writeBytes(content.copyOf().also { it[1000] = (it[1000] + 1).toByte() })
        try { block() } finally { apk.writeBytes(content) }
    }

    fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }
}
