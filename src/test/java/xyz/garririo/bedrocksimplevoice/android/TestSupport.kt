package xyz.garririo.bedrocksimplevoice.android

import android.Manifest
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import xyz.garririo.bedrocksimplevoice.android.service.VoiceSessionRepository
import xyz.garririo.bedrocksimplevoice.stubs.InMemoryAndroidKeyStore

/** Gives each test a fresh repository singleton, the key store stand-in and the app's permissions. */
fun freshApp(grant: Boolean = true): Application {
    InMemoryAndroidKeyStore.install()
    resetRepository()
    val app = ApplicationProvider.getApplicationContext<Application>()
    if (grant) {
        shadowOf(app).grantPermissions(
            Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.CAMERA,
        )
    }
    return app
}

/** Drops the repository singleton, so the next getInstance builds it again over the same storage. */
fun resetRepository() =
    VoiceSessionRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
