/*
 * Publishes an update manifest and APK into a cache folder served for the updates host, then
 * drives HomeActivity through the offer. The flow runs from the offer to the download, the SHA-256
 * check and the hand-off to the package installer. Once the session succeeds the cached APK is
 * deleted, and a later home launch still shows the first offer after a newer build is published. A
 * wrong hash shows the failure text and opens no installer session. When the app was installed
 * from the Play Store, retry opens the store listing instead.
 */
package app.inmost.update

import android.content.Intent
import app.inmost.accounts.tap
import app.inmost.accounts.texts
import app.inmost.accounts.waitFor
import app.inmost.home.HomeActivity
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.ModelHost
import standin.StandIn

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val site = File(app.cacheDir, "site").apply { mkdirs() }
    private val installer = app.packageManager.packageInstaller

    @Before
    fun server() {
        StandIn.start()
        // This runs before each test, so the apkUrl in every manifest resolves to files in the
        // site folder.
        StandIn.host("updates.example", ModelHost(site))
    }

    /** Publishes build [code] ([version]) on the update site, its APK [apk], said to hash to [sha256]. */
    private fun publish(code: Int, version: String, apk: ByteArray, sha256: ByteArray = apk) {
        File(site, "Inmost-$code.apk").writeBytes(apk)
        // Lower-case hex, two digits per byte, gives 64 characters for SHA-256.
        val hex = MessageDigest.getInstance("SHA-256").digest(sha256).joinToString("") { "%02x".format(it) }
        File(site, "downloads").mkdirs()
        File(site, "downloads/android.json").writeText(
            """{"package":"${app.packageName}","versionCode":$code,"version":"$version",""" +
                """"apkUrl":"https://updates.example/Inmost-$code.apk","sha256":"$hex"}""",
        )
    }

    /**
     * Launches home and waits until its text shows the offer for that version.
     */
    private fun homeOffering(version: String): HomeActivity =
        Robolectric.buildActivity(HomeActivity::class.java).setup().get()
            .also { home -> waitFor { home.texts.contains("Update $version available") } }

    @Test
    fun homeOffersANewerBuildOnceADayAndHandsItToTheInstaller() {
        publish(32, "0.3.24", "the next build".toByteArray())
        val home = homeOffering("0.3.24")
        home.tap(UpdateRowRules.UPDATE)
        // The download and hash check run asynchronously, so the test waits for the installer
        // session.
        waitFor { installer.allSessions.isNotEmpty() }
        assertEquals(app.packageName, installer.allSessions.single().appPackageName)
        shadowOf(installer).setSessionSucceeds(installer.allSessions.single().sessionId)
        // Marking the session successful leads to the cached APK being removed.
        waitFor { !ApkCache.file(app).exists() }
        publish(33, "0.3.25", "a later build".toByteArray())
        // Build 33 has been published, yet the home still offers 0.3.24.
        homeOffering("0.3.24")
    }

    @Test
    fun aWrongHashIsRefusedAndAPlayInstallOpensTheListing() {
        publish(32, "0.3.24", "the next build".toByteArray(), sha256 = "another build".toByteArray())
        val home = homeOffering("0.3.24")
        home.tap(UpdateRowRules.UPDATE)
        waitFor { home.texts.contains(UpdateRowRules.FAILED) }
        assertTrue(installer.allSessions.isEmpty())
        // The Play Store is set as both installer and initiator, which switches retry from
        // downloading to opening the listing.
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, UpdateInstall.PLAY_STORE, UpdateInstall.PLAY_STORE)
        home.tap(UpdateRowRules.RETRY)
        val listing = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, listing.action)
        assertEquals("https://play.google.com/store/apps/details?id=${app.packageName}", listing.dataString)
    }
}
