/*
 * Exercises NotesStore under Robolectric with a real application context, so notes are written
 * into that application's files directory. A second NotesStore built on the same context serves as
 * a restart: whatever a test asserts through it must have been written out, not just held in
 * memory. The tests cover the title, preview and file name worked out from a note's text, and how
 * folders follow renames and deletes while the store keeps track of server folders that are still
 * to go. They also cover the sync fields that markSynced, applyRemote and syncingWith set.
 */
package com.syvefen.readersnotes.data

import android.app.Application
import android.content.Context
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NotesStoreTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test method, so each test gets its own store from this
     * line.
     */
    private val store = NotesStore(context)

    @Test
    fun notesSurviveARestart() {
        val id = store.create("Groceries\nmilk")
        // save replaces the whole text, so after the restart the note must have three lines, not
        // the two it was created with.
        store.save(id, "Groceries\nmilk\neggs")
        val gone = store.create("Old", "Work")
        // delete keeps the note, flagged and still in its folder, as the restarted store shows
        // below.
        store.delete(gone)

        val again = NotesStore(context)
        assertEquals("Groceries\nmilk\neggs", again.text(id))
        // live() leaves out the deleted note, so only the first id is listed.
        assertEquals(listOf(id), again.live().map { it.id })
        assertTrue(again.get(gone)!!.deleted)
        assertEquals("Work", again.get(gone)!!.folder)
        // purge is what removes a note for good: a further store no longer knows the id, and its
        // text file is gone too.
        again.purge(gone)
        assertNull(NotesStore(context).get(gone))
        assertFalse(File(store.filesDir, "notes/$gone.txt").exists())
    }

    @Test
    fun titlePreviewAndFileName() {
        // The title skips the blank line and the picture line and is trimmed. The preview joins
        // the later word lines with single spaces and drops picture lines: "First   day" and
        // "\tthen home" give "First day then home".
        val text = "\n![](.pictures/a.png)\n  Trip: Rome/Paris?  \nFirst   day\n![](.pictures/b.jpg)\n\n\tthen home"
        val id = store.create(text)
        assertEquals("Trip: Rome/Paris?", store.title(id))
        assertEquals("First day then home", store.preview(id))
        // "Trip: Rome/Paris?" becomes the file name "Trip Rome Paris.txt".
        assertEquals("Trip Rome Paris.txt", NotesStore.fileNameOf(text))
        assertEquals(setOf("a.png", "b.jpg"), store.pictureNames())
        // A blank or picture-only note has no title and gets the fallback name.
        assertEquals("", NotesStore.titleOf("![](.pictures/a.png)\n  "))
        // With no title line, the fallback name is used.
        assertEquals("Note.txt", NotesStore.fileNameOf("![](.pictures/a.png)"))
        // Forty repeats of "word " make 200 characters after the title, and the preview is cut to
        // exactly 100.
        assertEquals(100, store.preview(store.create("T\n" + "word ".repeat(40))).length)
    }

    @Test
    fun folders() {
        // The name is stored trimmed and returned. A duplicate, a blank name or the BOOKS name
        // gives null.
        assertEquals("Work", store.addFolder(" Work "))
        assertNull(store.addFolder("Work"))
        assertNull(store.addFolder("  "))
        assertNull(store.addFolder(NotesStore.BOOKS))
        val id = store.create("a", "Work")
        store.markSynced(id, "a.txt", "e1", "Work")
        // The note is recorded as synced into Work and Work as present on the server, so the
        // rename has a server folder to leave behind.
        store.folderOnServer("Work")

        // A rename: the notes follow and the old server folder is to go.
        store.renameFolder("Work", "Job")
        assertEquals("Job", store.get(id)!!.folder)
        // The moved note is dirty, so a sync will send it to Job.
        assertTrue(store.get(id)!!.dirty)
        assertEquals(listOf(NoteFolder("Job")), store.folders())
        assertEquals(listOf("Work"), store.goneFolders())
        // Work stays listed in goneFolders until this call reports it removed.
        store.folderRemovedThere("Work")

        // The empty string takes the note out of any folder.
        store.move(id, "")
        assertEquals("", store.get(id)!!.folder)
        store.move(id, "Job")
        // deleteFolder moves its notes out without deleting them, and with no folder left
        // usesFolders is false.
        store.deleteFolder("Job")
        assertEquals("", store.get(id)!!.folder)
        assertFalse(store.get(id)!!.deleted)
        assertFalse(store.usesFolders())
        assertEquals(emptyList<String>(), store.goneFolders())

        // Removed on the server: forgotten here, its clean notes moved out and left clean.
        store.folderOnServer("Home")
        store.move(id, "Home")
        // Synced after the move, so the note is clean when its folder vanishes.
        store.markSynced(id, "a.txt", "e2", "Home")
        store.folderGoneThere("Home")
        assertEquals(emptyList<NoteFolder>(), store.folders())
        assertEquals("", store.get(id)!!.folder)
        assertFalse(store.get(id)!!.dirty)
    }

    @Test
    fun syncState() {
        // Calling syncingWith again with the same address keeps the sync state, as checked further
        // down.
        store.syncingWith("https://a.example/notes/")
        val id = store.create("x")
        store.markSynced(id, "x.txt", "e1", "")
        store.folderOnServer("F")
        // A null id makes a new note. The BOOKS folder makes it a book, and it arrives clean.
        store.applyRemote(null, "b.txt", "e2", "Book", 5L, NotesStore.BOOKS)
        val book = store.all().single { it.isBook }
        assertFalse(book.dirty)
        assertEquals("Book", store.text(book.id))
        store.save(id, "y")
        // Applied over the local edit "y", this replaces text and sync fields and clears dirty.
        store.applyRemote(id, "x.txt", "e3", "z", 7L, "F")
        // The expected note holds folder F and remote folder F, remote name x.txt, etag e3 and the
        // 7L passed in, with both flags false.
        assertEquals(Note(id, "F", false, false, "x.txt", "F", "e3", 7L), store.get(id))
        assertEquals("z", store.text(id))

        store.syncingWith("https://a.example/notes/")
        assertFalse(store.get(id)!!.dirty)
        // Another server folder: the remote state is forgotten and every note goes there.
        store.syncingWith("https://b.example/dav/")
        // A fresh store reads the new address, so it was written out.
        assertEquals("https://b.example/dav/", NotesStore(context).place())
        assertTrue(store.all().all { it.dirty && it.remoteName == null && it.etag == null && it.remoteFolder == "" })
        // The local folder F is kept across the switch.
        assertEquals(listOf(NoteFolder("F")), store.folders())
    }
}
