/*
 * Keeps the notes as plain files under filesDir/notes: one "<id>.txt" per note for its text and
 * index.json for the rest (each note's folder and sync state, the folders, the folders gone
 * locally and the server folder that the sync state belongs to). Everything is also held in
 * memory; each change writes its files and publishes a new list on notes. Sync changes the store
 * from an IO thread while the screens read it, so every change holds the store's lock.
 */
package com.syvefen.readersnotes.data

import android.content.Context
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

class NotesStore(context: Context) {

    val filesDir: File = context.filesDir

    private val dir = File(filesDir, "notes").also { it.mkdirs() }
    private val index = File(dir, "index.json")

    private val texts = HashMap<String, String>()
    private val list = MutableStateFlow<List<Note>>(emptyList())
    private var folderList = listOf<NoteFolder>()
    private var gone = listOf<String>()
    private var placeUrl: String? = null

    /** All notes, newest first; a new list on every change. */
    val notes: StateFlow<List<Note>> = list

    /** Bumped by Sync when picture files arrive. */
    val pictureTick = MutableStateFlow(0)

    init {
        load()
    }

    /** Deleted ones too, until a sync purges them. */
    fun all(): List<Note> = list.value

    fun live(): List<Note> = all().filter { !it.deleted }

    fun get(id: String): Note? = all().firstOrNull { it.id == id }

    fun text(id: String): String = synchronized(this) { texts[id] } ?: ""

    fun title(id: String): String = titleOf(text(id))

    /** The text after the title without picture lines, on one short line. */
    fun preview(id: String): String {
        val lines = Pictures.plain(text(id)).lines()
        return lines.drop(lines.indexOfFirst { it.isNotBlank() } + 1)
            .joinToString(" ").replace(Regex("\\s+"), " ").trim().take(100)
    }

    fun tags(id: String): List<String> = Tags.of(text(id))

    /** A new note, in no folder when [folder] is null; returns its id. */
    fun create(text: String = "", folder: String? = null): String {
        synchronized(this) {
            val note = Note(UUID.randomUUID().toString(), folder ?: "")
            writeText(note.id, text)
            publish(all() + note)
            return note.id
        }
    }

    fun save(id: String, text: String) {
        synchronized(this) {
            if (get(id) == null || texts[id] == text) return
            writeText(id, text)
            change(id) { it.copy(dirty = true, modified = System.currentTimeMillis()) }
        }
    }

    /** Marks the note deleted; the next sync deletes its server file and purges it. */
    fun delete(id: String) {
        synchronized(this) { change(id) { it.copy(deleted = true, dirty = true) } }
    }

    fun purge(id: String) {
        synchronized(this) {
            texts.remove(id)
            File(dir, "$id.txt").delete()
            publish(all().filter { it.id != id })
        }
    }

    /** Into [folder], or out of all folders for "". */
    fun move(id: String, folder: String) {
        synchronized(this) { change(id) { if (it.folder == folder) it else it.copy(folder = folder, dirty = true) } }
    }

    /** The note is on the server as [name] in [folder] ("" for the root) with [etag]. */
    fun markSynced(id: String, name: String, etag: String?, folder: String) {
        synchronized(this) {
            change(id) { it.copy(remoteName = name, etag = etag, remoteFolder = folder, dirty = false) }
        }
    }

    /** The server's version of a note; with [id] null a note new from the server. */
    fun applyRemote(id: String?, name: String?, etag: String?, text: String, modified: Long, folder: String) {
        synchronized(this) {
            if (id != null && get(id) == null) return
            val note = Note(
                id ?: UUID.randomUUID().toString(), folder, false, false, name, folder, etag, modified,
            )
            writeText(note.id, text)
            publish(if (id == null) all() + note else all().map { if (it.id == id) note else it })
        }
    }

    /** The server folder that the sync state belongs to; null before the first. */
    fun place(): String? = synchronized(this) { placeUrl }

    /** A different folder than [place] forgets the remote state, so every note goes there. */
    fun syncingWith(url: String) {
        synchronized(this) {
            if (url == placeUrl) return
            placeUrl = url
            folderList = folderList.map { it.copy(onServer = false) }
            gone = emptyList()
            publish(all().map { it.copy(remoteName = null, remoteFolder = "", etag = null, dirty = true) })
        }
    }

    fun folders(): List<NoteFolder> = synchronized(this) { folderList }

    /** The new folder's name, or null when [name] is blank, taken or not a folder name. */
    fun addFolder(name: String): String? {
        synchronized(this) {
            val n = name.trim()
            if (!free(n)) return null
            folderList = folderList + NoteFolder(n)
            gone = gone - n
            writeIndex()
            return n
        }
    }

    /** Its notes follow; the old folder goes from the server once they have left it. */
    fun renameFolder(old: String, new: String) {
        synchronized(this) {
            val n = new.trim()
            val folder = folderList.firstOrNull { it.name == old } ?: return
            if (!free(n)) return
            folderList = folderList.map { if (it.name == old) NoteFolder(n) else it }
            if (folder.onServer) gone = gone + old
            gone = gone - n
            publish(all().map { if (it.folder == old) it.copy(folder = n, dirty = true) else it })
        }
    }

    /** Its notes stay, out of all folders; a folder on the server is deleted there by Sync. */
    fun deleteFolder(name: String) {
        synchronized(this) {
            val folder = folderList.firstOrNull { it.name == name } ?: return
            folderList = folderList - folder
            if (folder.onServer) gone = gone + name
            publish(all().map { if (it.folder == name) it.copy(folder = "", dirty = true) else it })
        }
    }

    fun usesFolders(): Boolean = folders().isNotEmpty()

    /** Folders deleted here that Sync has still to delete on the server. */
    fun goneFolders(): List<String> = synchronized(this) { gone }

    fun folderOnServer(name: String) {
        synchronized(this) {
            folderList = if (folderList.any { it.name == name })
                folderList.map { if (it.name == name) it.copy(onServer = true) else it }
            else folderList + NoteFolder(name, true)
            writeIndex()
        }
    }

    /**
     * The folder was removed on the server: forgotten here, its notes out of it. They stay clean,
     * so Sync adopts the removal of their files.
     */
    fun folderGoneThere(name: String) {
        synchronized(this) {
            folderList = folderList.filter { it.name != name }
            publish(all().map { if (it.folder == name) it.copy(folder = "") else it })
        }
    }

    fun folderRemovedThere(name: String) {
        synchronized(this) {
            gone = gone - name
            writeIndex()
        }
    }

    /** The pictures the notes name. */
    fun pictureNames(): Set<String> = live().flatMap { Pictures.of(text(it.id)) }.toSet()

    /** Whether [name] can be a new folder's name: Sync skips dot folders and the books one. */
    private fun free(name: String) =
        name.isNotEmpty() && !name.startsWith(".") && '/' !in name && name != BOOKS &&
            folderList.none { it.name == name }

    private fun change(id: String, change: (Note) -> Note) =
        publish(all().map { if (it.id == id) change(it) else it })

    private fun publish(notes: List<Note>) {
        list.value = notes.sortedByDescending { it.modified }
        writeIndex()
    }

    private fun writeText(id: String, text: String) {
        texts[id] = text
        writeFile(File(dir, "$id.txt"), text)
    }

    /** Written aside first, so a crash never leaves half a file. */
    private fun writeFile(file: File, text: String) {
        val part = File(dir, file.name + ".part")
        part.writeText(text)
        if (!part.renameTo(file)) {
            file.delete()
            part.renameTo(file)
        }
    }

    private fun writeIndex() {
        val json = JSONObject()
        placeUrl?.let { json.put("place", it) }
        json.put("notes", JSONArray().apply {
            all().forEach { n ->
                put(JSONObject().apply {
                    put("id", n.id)
                    put("folder", n.folder)
                    put("deleted", n.deleted)
                    put("dirty", n.dirty)
                    n.remoteName?.let { put("remoteName", it) }
                    put("remoteFolder", n.remoteFolder)
                    n.etag?.let { put("etag", it) }
                    put("modified", n.modified)
                })
            }
        })
        json.put("folders", JSONArray().apply {
            folderList.forEach { put(JSONObject().put("name", it.name).put("onServer", it.onServer)) }
        })
        json.put("gone", JSONArray(gone))
        writeFile(index, json.toString())
    }

    private fun load() {
        if (!index.exists()) return
        val json = JSONObject(index.readText())
        placeUrl = if (json.isNull("place")) null else json.getString("place")
        val notes = json.getJSONArray("notes")
        list.value = (0 until notes.length()).map { i ->
            val o = notes.getJSONObject(i)
            Note(
                o.getString("id"),
                o.getString("folder"),
                o.getBoolean("deleted"),
                o.getBoolean("dirty"),
                if (o.isNull("remoteName")) null else o.getString("remoteName"),
                o.getString("remoteFolder"),
                if (o.isNull("etag")) null else o.getString("etag"),
                o.getLong("modified"),
            )
        }
        list.value.forEach { n -> texts[n.id] = File(dir, "${n.id}.txt").takeIf { it.exists() }?.readText() ?: "" }
        val folders = json.getJSONArray("folders")
        folderList = (0 until folders.length()).map { i ->
            folders.getJSONObject(i).let { NoteFolder(it.getString("name"), it.getBoolean("onServer")) }
        }
        val g = json.getJSONArray("gone")
        gone = (0 until g.length()).map { g.getString(it) }
    }

    companion object {
        /** The books folder, mirrored from the server folder of the same name. */
        const val BOOKS = "Reader's Books"

        /** The first line that is neither blank nor a picture line, trimmed; "" when none. */
        fun titleOf(text: String): String =
            text.lineSequence().firstOrNull { it.isNotBlank() && !Pictures.isLine(it) }?.trim() ?: ""

        /** The server file name for a note: its title made safe as a file name, ending in .txt. */
        fun fileNameOf(text: String): String = PdfLayout.cleanName(titleOf(text)).ifEmpty { "Note" } + ".txt"
    }
}
