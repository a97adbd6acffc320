package com.syvefen.readersnotes

import android.app.Application
import com.syvefen.readersnotes.data.CredentialsShare
import com.syvefen.readersnotes.data.NotesStore
import com.syvefen.readersnotes.data.Prefs
import com.syvefen.readersnotes.data.Settings
import com.syvefen.readersnotes.sync.Sync
import com.syvefen.readersnotes.sync.WebDavAuthException
import com.syvefen.readersnotes.sync.WebDavMethodException
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class App : Application() {

    val prefs by lazy { Prefs(this) }
    val store by lazy { NotesStore(this) }

    /** Sync runs off the main thread. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val syncLock = Mutex()

    /** What the last sync reported. */
    val status = MutableStateFlow("")

    /** True while a sync is running. */
    val syncing = MutableStateFlow(false)

    override fun onCreate() {
        super.onCreate()
        // Create the lazies at start-up.
        prefs
        store
        // Credentials left over from an earlier run are cleared on each start.
        CredentialsShare.cleanUp(this)
        // A configured app whose store has no place yet follows the configured folder.
        val s = prefs.settings.value
        // A store that has no place yet takes the configured folder URL, and an existing place is
        // kept.
        if (s.configured && store.place() == null) store.syncingWith(s.folderUrl)
    }

    /**
     * Runs a sync in the background unless one is already running; the outcome goes to [status].
     */
    fun sync() {
        // The settings are read once here, so the sync uses the values from when it was requested.
        val s = prefs.settings.value
        if (!s.configured) {
            // An unconfigured app clears the status and does not sync.
            status.value = ""
            return
        }
        scope.launch {
            // A sync that is already running makes a second request return at once instead of
            // queueing behind the lock.
            if (syncLock.isLocked) return@launch
            syncLock.withLock {
                syncing.value = true
                status.value = getString(R.string.sync_syncing)
                status.value = try {
                    val r = Sync.run(store, s, getString(R.string.server_copy))
                    val time = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))
                    buildString {
                        append(getString(R.string.sync_synced, time))
                        listOf(
                            r.uploaded to "↑",
                            r.downloaded to "↓",
                            r.deleted to "−",
                        ).filter { it.first > 0 }.forEach { append(" ${it.first}${it.second}") }
                    }
                } catch (e: Exception) {
                // Any exception from the sync becomes a status message, so the scope never sees
                // the failure.
                syncError(e)
            }
        // Syncing is reset inside the lock after both success and a caught error, and is only set
        // by the coroutine that holds the lock.
        syncing.value = false
    }
    }}

    /** A status message describing why the sync failed. */
    private fun syncError(e: Exception): String = when (e) {
        is WebDavAuthException -> getString(R.string.sync_wrong_login)
        is WebDavMethodException -> getString(R.string.sync_method_unsupported, e.method)
        else -> e.message?.let { getString(R.string.sync_failed_detail, it) } ?: getString(R.string.sync_failed)
    }
}
