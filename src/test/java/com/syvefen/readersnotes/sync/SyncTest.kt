/*
 * Runs Sync against a live WebDAV server. One side is the app's NotesStore and the other is a
 * WebDAV client that writes, reads and deletes server files directly. Each test changes one or
 * both sides, calls Sync.run, and checks the returned counts and then both sides. The server
 * address and login come from the lazy map in the companion, so the environment is read, or the
 * script started, once per test process. COPY is the title suffix that a conflicting server
 * version is kept under.
 */
package com.syvefen.readersnotes.sync

import com.syvefen.readersnotes.App
import com.syvefen.readersnotes.R
import com.syvefen.readersnotes.data.NotesStore
import com.syvefen.readersnotes.data.Pictures
import com.syvefen.readersnotes.data.Settings
import com.syvefen.readersnotes.data.encodeSegment
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Sync against the real WebDAV server of tools/webdav-server.sh, addressed by WEBDAV_URL, WEBDAV_USER
 * and WEBDAV_PASS (the script is run here when they are unset). Each test has its own server folder.
 */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val store get() = app.store
    /**
     * A folder unique to the test, ending in '/', so tests don't see each other's files.
     */
    private val root = server.getValue("WEBDAV_URL").trimEnd('/') + "/t${System.nanoTime()}/"
    private val user = server.getValue("WEBDAV_USER")
    private val pass = server.getValue("WEBDAV_PASS")
    private val dav = WebDav(user, pass)

    /**
     * useFolders decides whether store folders become server subfolders, as the folder test shows.
     */
    private fun run(useFolders: Boolean = false) =
        Sync.run(store, Settings(server = root, username = user, password = pass, useFolders = useFolders), COPY)

    private fun texts() = store.all().filter { !it.deleted }.map { store.text(it.id) }
    /**
     * Sync is expected to store a note at its fileNameOf name, percent-encoded, under the folder.
     * Passing just the title gives the same name as the full text, which the calls below rely on.
     */
    private fun url(text: String, folder: String = root) = folder + NotesStore.fileNameOf(text).encodeSegment()

    @Test
    fun notesTravelBothWays() {
        val id = store.create("Shopping\nmilk")
        dav.mkcol(root)
        dav.put(root + "Remote.txt", "Remote\nhello")
        var r = run()
        // On the first run the local note goes up and Remote.txt comes down, one each.
        assertEquals(1 to 1, r.uploaded to r.downloaded)
        assertEquals("Shopping\nmilk", dav.get(url("Shopping")))
        assertTrue("Remote\nhello" in texts())

        // Edited on the server: pulled, and only that note.
        dav.put(url("Shopping"), "Shopping\nmilk\neggs")
        r = run()
        // Only the changed file comes down, and the unchanged local note is not sent again.
        assertEquals(0 to 1, r.uploaded to r.downloaded)
        assertEquals("Shopping\nmilk\neggs", store.text(id))

        // Edited on both sides: the local text wins there, the server's is kept as a copy.
        dav.put(url("Shopping"), "Shopping\nmilk\neggs\nbutter")
        store.save(id, "Shopping\nmilk\neggs\nbread")
        run()
        assertEquals("Shopping\nmilk\neggs\nbread", dav.get(url("Shopping")))
        assertEquals("Shopping\nmilk\neggs\nbread", store.text(id))
        // The copy keeps the server's text, with COPY added to its title.
        assertTrue("Shopping$COPY\nmilk\neggs\nbutter" in texts())
    }

    @Test
    fun deletesTravelBothWays() {
        val alpha = store.create("Alpha\none")
        val beta = store.create("Beta\ntwo")
        run()
        store.delete(alpha)
        dav.delete(url("Beta\ntwo"))
        // A local delete sent up and a server delete applied count as two, and both notes end up
        // purged locally.
        assertEquals(2, run().deleted)
        assertFalse(dav.exists(url("Alpha\none")))
        assertNull(store.get(alpha))
        assertNull(store.get(beta))
    }

    @Test
    fun foldersMadeAdoptedAndRemoved() {
        store.addFolder("Work")
        store.addFolder("Old")
        store.create("Plan\nfirst", "Work")
        dav.mkcol(root)
        dav.mkcol(root + "Trips/")
        run(useFolders = true)
        // With folders on, the note goes into Work/, the empty Old is still made on the server,
        // and the server-only Trips is adopted as on the server.
        assertEquals("Plan\nfirst", dav.get(url("Plan", root + "Work/")))
        assertTrue(dav.exists(root + "Old/"))
        assertTrue(store.folders().any { it.name == "Trips" && it.onServer })

        store.deleteFolder("Old")
        run(useFolders = true)
        // Old, deleted locally, is removed on the server, while Trips is left.
        assertFalse(dav.exists(root + "Old/"))
        assertTrue(dav.exists(root + "Trips/"))
    }

    @Test
    fun booksMirrorTheServer() {
        // The books folder is the encoded BOOKS name under the root.
        val lib = root + NotesStore.BOOKS.encodeSegment() + "/"
        dav.mkcol(root)
        dav.mkcol(lib)
        dav.put(lib + "Moby.txt", "Moby\nCall me Ishmael.")
        run()
        val book = store.all().single { it.isBook }
        assertEquals("Moby\nCall me Ishmael.", store.text(book.id))

        store.save(book.id, "Moby\nmine now")
        run()
        // The local edit to a book is undone by the sync and never uploaded.
        assertEquals("Moby\nCall me Ishmael.", store.text(book.id))
        assertEquals("Moby\nCall me Ishmael.", dav.get(lib + "Moby.txt"))

        dav.delete(lib + "Moby.txt")
        run()
        // Removing the file on the server removes the book here.
        assertTrue(store.all().none { it.isBook })
    }

    @Test
    fun picturesGoUpAndComeDown() {
        // Distinct contents, so each direction can be told apart.
        val mine = byteArrayOf(1, 2, 3)
        val theirs = byteArrayOf(9, 8, 7, 6)
        Pictures.write(store.filesDir, "a1.jpg", mine)
        store.create("Trip\n![](.pictures/a1.jpg)\n![](.pictures/b2.png)")
        dav.mkcol(root)
        dav.mkcol(root + ".pictures/")
        dav.putBytes(root + ".pictures/b2.png", theirs, "image/png")
        val r = run()
        // The note and a1.jpg go up, and b2.png, named in the note but missing here, comes down.
        assertEquals(2 to 1, r.uploaded to r.downloaded)
        assertArrayEquals(mine, dav.getBytes(root + ".pictures/a1.jpg"))
        assertArrayEquals(theirs, Pictures.file(store.filesDir, "b2.png").readBytes())
    }

    @Test
    fun wrongPasswordGivesTheWrongLoginStatus() {
        app.prefs.update { it.copy(server = root, username = user, password = pass + "x") }
        app.sync()
        val syncing = app.getString(R.string.sync_syncing)
        // app.sync reports through status. The wait skips the empty and syncing texts and takes
        // the first other status, failing after 30 seconds.
        val status = runBlocking { withTimeout(30_000) { app.status.first { it.isNotEmpty() && it != syncing } } }
        assertEquals(app.getString(R.string.sync_wrong_login), status)
    }

    companion object {
        const val COPY = " (server copy)"

        /** The server's address from the environment, or from starting it when that has none. */
        val server: Map<String, String> by lazy {
            // Either the whole environment is used, or the script's stdout is read: a line after
            // "export " of space-separated KEY=VALUE pairs.
            if (System.getenv("WEBDAV_URL") != null) System.getenv()
            else ProcessBuilder("bash", File("tools/webdav-server.sh").absolutePath)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start()
                .inputStream.bufferedReader().readText().trim().removePrefix("export ")
                .split(" ").associate { it.substringBefore('=') to it.substringAfter('=') }
        }
    }
}
