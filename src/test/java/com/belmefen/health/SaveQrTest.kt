/*
 * Checks the bridge's saveQr path end to end. Portal.start serves files from a temporary folder
 * over HTTPS, MainActivity fetches them, and the test reads the result back from MediaStore, from
 * the server's recorded user agent, or from the toasts shown. Each test gets a fresh server and
 * stops it afterwards. The last test forces an older SDK level by reflection to reach the
 * permission request.
 */
package com.belmefen.health

import android.Manifest
import android.content.ContentUris
import android.content.pm.PackageManager
import android.os.Build
import android.provider.MediaStore
import com.sun.net.httpserver.HttpsServer
import org.junit.*
import org.junit.Assert.*
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SaveQrTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var portal: HttpsServer
    /**
     * Byte i holds i, wrapping past 127, so a reordered or cut copy would not match.
     */
    private val image = ByteArray(300) { it.toByte() }

    @Before
    fun serve() {
        online()
        folder.newFile("qr.png").writeBytes(image)
        // The test expects this 99-byte file to fail the same way a missing one does.
        folder.newFile("tiny.png").writeBytes(ByteArray(99))
        // Port 0 lets the system choose a free port, so link() reads the real one back from the
        // server.
        portal = Portal.start(folder.root.toPath(), 0)
    }

    @After
    fun stop() = portal.stop(0)

    /**
     * Uses the site host with the server's port, and the test expects such links to be accepted
     * and fetched.
     */
    private fun link(name: String) = "https://portal.example:${portal.address.port}/$name"

    @Test
    fun savesTheFetchedImageIntoTheGallery() {
        val activity = launch().get()
        assertEquals(listOf("Saving image…", "Image saved to the gallery"), activity.save(link("qr.png")))
        // The server records the last request's user agent; it must equal the WebView's, so the
        // fetch identifies itself as the page does.
        assertEquals(activity.web.settings.userAgentString, Portal.userAgent)
        val images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        activity.contentResolver.query(images, null, null, null, null)!!.use { row ->
            assertTrue(row.moveToFirst() && row.count == 1)
            fun column(name: String) = row.getString(row.getColumnIndexOrThrow(name))
            assertEquals("Pictures/Health Advisor", column(MediaStore.Images.Media.RELATIVE_PATH))
            assertEquals("image/png", column(MediaStore.Images.Media.MIME_TYPE))
            // The row id rebuilds the item's URI, so the stored bytes can be compared with those
            // served.
            val item = ContentUris.withAppendedId(images, column(MediaStore.Images.Media._ID).toLong())
            assertArrayEquals(image, activity.contentResolver.openInputStream(item)!!.use { it.readBytes() })
        }
    }

    @Test
    fun failedFetchesFailAndOtherLinksAreIgnored() {
        val activity = launch().get()
        // Only the last toast is compared, because the saving toast comes first.
        assertEquals("Could not save the image", activity.save(link("missing.png")).last())
        assertEquals("Could not save the image", activity.save(link("tiny.png")).last())
        // Clearing it first means a null afterwards proves that neither the plain-http link nor
        // the off-site link reached the server. Count 0 makes these calls return without waiting.
        Portal.userAgent = null
        assertEquals(emptyList<String>(), activity.save(link("qr.png").replace("https:", "http:"), 0))
        assertEquals(emptyList<String>(), activity.save("https://elsewhere.example/qr.png", 0))
        assertNull(Portal.userAgent)
    }

    @Test
    fun beforeAndroid10TheStoragePermissionIsAskedFirst() {
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is swapped by reflection and put back in finally, so a failing pass cannot leave
        // later tests at the wrong level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            for (granted in listOf(false, true)) {
                val activity = launch().get()
                // At this level saveQr shows no toast and asks for WRITE_EXTERNAL_STORAGE first.
                assertEquals(emptyList<String>(), activity.save(link("qr.png"), 0))
                val asked = shadowOf(activity).lastRequestedPermission
                assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions)
                // On a grant, the shadow application's permission state is set to match the
                // PERMISSION_GRANTED result passed to the callback.
                if (granted) shadowOf(activity.application).grantPermissions(*asked.requestedPermissions)
                val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                val shown = toasts(if (granted) 2 else 1) {
                    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(result))
                }
                // A grant waits for two toasts and a denial for one; only the first is compared.
                assertEquals(if (granted) "Saving image…" else "Storage permission denied; the image was not saved", shown[0])
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
