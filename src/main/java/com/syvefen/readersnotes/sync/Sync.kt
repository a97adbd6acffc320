/*
 * Syncs notes, a read-only books library and pictures between a local NotesStore and a WebDAV
 * folder. run lists the root, scans note subfolders when folders are in use, and reconciles each
 * local note: dirty notes are uploaded or forked on conflict, and clean ones are pulled or purged.
 * It then imports untracked server files, mirrors the books directory, removes folders marked
 * gone, and last hands off to pictures. Server files are keyed by their path relative to the root.
 * The seen map and the handledRemote and handledDeletes sets stop one run from claiming,
 * re-importing or resurrecting the same file twice.
 */
package com.syvefen.readersnotes.sync

import com.syvefen.readersnotes.data.NotesStore
import com.syvefen.readersnotes.data.Pictures
import com.syvefen.readersnotes.data.Settings
import com.syvefen.readersnotes.data.encodeSegment

object Sync {

    /** Server subdirectory holding the books library. */
    private const val LIBRARY_DIR = "Reader's Books"

    /** Server subdirectory holding the pictures. */
    private const val PICTURES_DIR = ".pictures"

    /** Age after which unreferenced server pictures are deleted (two days). */
    private const val PICTURE_GRACE_MS = 172_800_000L

    /**
     * Counts returned by run; uploaded and downloaded include picture transfers, while deleted
     * counts only notes and books.
     */
    class Result(val uploaded: Int, val downloaded: Int, val deleted: Int)

    /**
     * Case-insensitive, so "A.TXT" and "b.Md" count as notes; every other listing entry is ignored
     * by note sync.
     */
    private fun isNote(name: String) =
        name.endsWith(".txt", true) || name.endsWith(".md", true)

    /** Remote key: the note file's path relative to the configured root. */
    private fun key(folder: String, name: String) = if (folder.isEmpty()) name else "$folder/$name"

    /**
     * Bidirectional sync of notes with the configured server folder. Notes may live
     * in subfolders of that root when folders are in use.
     */
    fun run(
        store: NotesStore,
        settings: Settings,
        serverCopy: String,
        dav: Dav = WebDav(settings.username, settings.password),
    ): Result {
        val url = settings.folderUrl
        // Creates the root collection on first sync so the listing below targets an existing
        // folder.
        if (!dav.exists(url)) dav.mkcol(url)
        val listing = dav.list(url)
        // Tell the store which server folder it is syncing with.
        store.syncingWith(url)

        // Scan notes across the root and (optionally) folder subdirs.
        val seen = HashMap<String, RemoteFile>()
        // Root notes are keyed by bare name, as key("", name) gives, so they cannot collide with
        // subfolder keys, which always contain a slash.
        listing.filter { !it.isDir && isNote(it.name) }.forEach { seen[it.name] = it }

        // Dot-prefixed directories such as the pictures one and the books library are never
        // treated as note folders.
        val useFolders = settings.useFolders || store.usesFolders()
        // Remote subdirs are only considered when folders are in use.
        val remoteFolders = if (useFolders) listing
            .filter { it.isDir && !it.name.startsWith(".") }
            .filterNot { it.name == LIBRARY_DIR }
            .map { it.name }.toSet()
        else emptySet()
        // Folders marked as gone; they are removed from the server at the end of the run.
        val goneRemote = store.goneFolders().toSet() - LIBRARY_DIR
        // Starts as the server's folder set; each later mkcol adds to it so one folder is never
        // created twice in a run.
        val allFolders = remoteFolders.toMutableSet()   // grows when remote folders are created
        if (useFolders) {
            for (f in remoteFolders) {
                // Each subfolder is listed separately and its notes are keyed "folder/name".
                dav.list(runDirUrl(url, f)).filter { !it.isDir && isNote(it.name) }
                    .forEach { seen[key(f, it.name)] = it }
                // Only mirror the server if it isn't something we're about to delete.
                if (f !in goneRemote) store.folderOnServer(f)
            }
            // A local folder missing on the server: if it was there before and has no
            // pending changes, adopt the removal; otherwise create it on the server.
            for (folder in store.folders()) {
                if (folder.name !in remoteFolders) {
                    val pending = store.all().any { !it.deleted && it.folder == folder.name && it.dirty }
                    // Example: "Work" was on the server, is now absent and has no dirty notes, so
                    // the removal is adopted; one dirty note in it would recreate the folder
                    // instead.
                    if (folder.onServer && !pending) store.folderGoneThere(folder.name)
                    else {
                        dav.mkcol(runDirUrl(url, folder.name))
                        store.folderOnServer(folder.name)
                        allFolders += folder.name
                    }
                }
            }
        }

        var up = 0
        var down = 0
        var del = 0
        val handledRemote = HashSet<String>()    // remote keys accounted for this round
        // Nullable because the nullable key rf is added to it directly.
        val handledDeletes = HashSet<String?>()  // remote keys destined for deletion

        for (note in store.all()) {
            if (note.isBook) continue   // books are synced separately below
            // rf is the note's last-synced server key; remote is that key's current listing entry,
            // null when the note was never synced or the file vanished.
            val rf = note.remoteName?.let { key(note.remoteFolder, it) }
            val remote = rf?.let { seen[it] }

            if (note.deleted) {
                // The server file is deleted only when unchanged since the last sync. If it was
                // edited there, the local note is still purged, so the file is untracked and gets
                // re-imported below.
                if (remote != null && (note.etag == null || remote.etag == note.etag)) {
                    dav.delete(runUrl(url, note.remoteFolder, note.remoteName!!))
                    handledDeletes += rf; del++
                }
                store.purge(note.id); continue
            }

            val local = store.text(note.id)
            // Blank notes that were never synced are skipped entirely.
            if (local.isBlank() && note.remoteName == null) continue
            if (note.dirty) {
                // Local content defines the filename and folder.
                val folder = if (useFolders) note.folder else ""
                var desired = NotesStore.fileNameOf(local)
                var desiredKey = key(folder, desired)
                // Only for never-synced notes whose name matches a server file not yet claimed
                // this round.
                if (rf == null && desiredKey !in handledRemote && seen[desiredKey] != null) {
                    // A server file with the same name and identical content is adopted
                    // instead of uploading a copy.
                    val remoteText = dav.getOrNull(runUrl(url, folder, desired))
                    // Compared trimmed, so differences in surrounding whitespace still count as
                    // identical.
                    if (remoteText?.trim() == local.trim()) {
                        store.markSynced(note.id, desired, seen[desiredKey]!!.etag, folder)
                        handledRemote += desiredKey; continue
                    }
                }
                if (desiredKey != rf) {
                    // Avoid clobbering a different note or a twin claimed this round.
                    val base = desired.removeSuffix(".txt")
                    var i = 2
                    // A server key is free only if it is this note's own; a key claimed this round
                    // never is. Example: "Shopping.txt" taken becomes "Shopping (2).txt", then
                    // "(3)".
                    while ((seen.containsKey(desiredKey) && rf != desiredKey) ||
                        desiredKey in handledRemote
                    ) {
                        desired = "$base ($i).txt"; desiredKey = key(folder, desired); i++
                    }
                }
                // Claimed before upload so later notes with the same title pick a suffixed name.
                handledRemote += desiredKey
                // Changed on the server too? Fork so neither side is lost.
                if (remote != null && note.etag != null && remote.etag != note.etag) {
                    val remoteText = dav.get(runUrl(url, note.remoteFolder, note.remoteName!!))
                    if (remoteText.trim() != local.trim()) {
                        val rl = remoteText.lines()
                        val forkText = if (rl.isNotEmpty())
                            rl[0] + serverCopy + "\n" + rl.drop(1).joinToString("\n")
                        else remoteText
                        store.create(forkText, note.remoteFolder); down++
                    }
                }
                // A rename or move deletes the old server file; recording it in handledDeletes
                // keeps the import pass from bringing it back.
                if (rf != null && rf != desiredKey && remote != null) {
                    dav.delete(runUrl(url, note.remoteFolder, note.remoteName!!))
                    handledDeletes += rf
                }
                // Create missing server folders on demand.
                if (folder.isNotEmpty() && folder !in allFolders) {
                    dav.mkcol(runDirUrl(url, folder)); store.folderOnServer(folder)
                    allFolders += folder
                }
                // Upload; ask for the etag when the server doesn't return one.
                val etag = dav.put(runUrl(url, folder, desired), local)
                    ?: dav.etagOf(runUrl(url, folder, desired))
                // Stores the name, etag and folder that the next run compares against.
                store.markSynced(note.id, desired, etag, folder)
                up++
            } else if (rf != null) {
                // A clean note whose server file disappeared is treated as deleted there.
                if (remote == null) {
                    // Gone on the server without a pending deletion: adopt the removal.
                    store.purge(note.id); del++
                } else if (remote.etag != note.etag) {
                    // Listings without a modification time fall back to now for the note's
                    // timestamp.
                    val remoteText = dav.get(runUrl(url, note.remoteFolder, note.remoteName!!))
                    store.applyRemote(
                        note.id, note.remoteName, remote.etag, remoteText,
                        if (remote.modified > 0) remote.modified else System.currentTimeMillis(),
                        note.remoteFolder,
                    )
                    down++
                }
                handledRemote += rf
            }
        }

        // Import whatever is left on the server.
        val tracked = store.all().mapNotNull { n -> n.remoteName?.let { key(n.remoteFolder, it) } }.toSet()
        // tracked is built after the note loop, so it already reflects renames, purges and adopted
        // files.
        for ((remoteKey, entry) in seen) {
            if (remoteKey in tracked || remoteKey in handledDeletes) continue
            // "Work/a.txt" splits into folder "Work" and name "a.txt". A root key "a.txt" has no
            // slash, so the folder is "" and substringAfter returns the whole key.
            val f = remoteKey.substringBefore('/', "")
            if (f in goneRemote) continue   // about to be deleted remotely; never re-create
            // An unreadable file is skipped and, still untracked, is tried again on a later run.
            val text = dav.getOrNull(runUrl(url, f, remoteKey.substringAfter('/'))) ?: continue
            store.applyRemote(
                null, remoteKey.substringAfter('/'), entry.etag, text,
                if (entry.modified > 0) entry.modified else System.currentTimeMillis(), f,
            )
            down++
        }

        // Books library: mirror the server (add/update/delete locally).
        val hasLib = listing.any { it.isDir && it.name == LIBRARY_DIR }
        val libRemote = if (hasLib)
            dav.list(runDirUrl(url, LIBRARY_DIR)).filter { !it.isDir && isNote(it.name) }.associateBy { it.name }
        else emptyMap()
        for (b in store.all().filter { it.isBook }) {
            val rf = b.remoteName?.let { libRemote[it] }
            // A book missing on the server is purged, but counted as deleted only if it was not
            // already marked deleted.
            if (rf == null) { store.purge(b.id); if (!b.deleted) del++; continue }
            // The server is authoritative for books: local edits or deletions are overwritten by a
            // fresh download.
            if (rf.etag != b.etag || b.dirty || b.deleted) {
                val text = dav.getOrNull(runUrl(url, LIBRARY_DIR, rf.name)) ?: continue
                store.applyRemote(
                    b.id, rf.name, rf.etag, text,
                    if (rf.modified > 0) rf.modified else System.currentTimeMillis(), LIBRARY_DIR,
                )
                down++
            }
        }
        // Recomputed after the purges above so removed books don't hide new server files.
        val libTracked = store.all().filter { it.isBook }.mapNotNull { it.remoteName }.toSet()
        for ((name, rf) in libRemote) {
            if (name in libTracked) continue
            val text = dav.getOrNull(runUrl(url, LIBRARY_DIR, name)) ?: continue
            store.applyRemote(
                null, name, rf.etag, text,
                if (rf.modified > 0) rf.modified else System.currentTimeMillis(), LIBRARY_DIR,
            ); down++
        }

        // Folders marked as gone: drop the server folder too, then forget the mark.
        for (folder in goneRemote) {
            // The server folder is removed only while it holds no files, but the gone mark is
            // cleared either way.
            if (folder in remoteFolders && dav.list(runDirUrl(url, folder)).all { it.isDir }) {
                dav.delete(runDirUrl(url, folder))   // only when no files remain in it
            }
            store.folderRemovedThere(folder)
        }

        // Pictures two-way to the .pictures subdirectory. Best-effort: it must never
        // abort the notes sync, so any failure degrades to (0, 0).
        val hasPics = listing.any { it.isDir && it.name == PICTURES_DIR }
        // Any exception from picture sync becomes zero counts instead of failing the whole run.
        val (pu, pd) = runCatching { pictures(store, dav, url, hasPics) }.getOrElse { 0 to 0 }

        return Result(up + pu, down + pd, del)
    }

    /**
     * Segments are appended directly, so base must end with a slash; an empty folder maps to the
     * root itself.
     */
    private fun runDirUrl(base: String, folder: String): String =
        if (folder.isEmpty()) base else base + folder.encodeSegment() + "/"

    private fun runUrl(base: String, folder: String, name: String): String =
        runDirUrl(base, folder) + name.encodeSegment()

    /**
     * Two-way picture sync of the `.pictures` subdirectory under [root], exchanging
     * files by filename. A failed transfer counts as "not transferred" and never
     * aborts the run. The directory is created on demand when the first local
     * picture must be uploaded and skipped entirely while neither side has one
     * ([onServer] tells whether it already exists on the server). Unreferenced
     * server pictures older than two days are deleted; returns (uploaded, downloaded).
     */
    fun pictures(
        store: NotesStore, dav: Dav, root: String, onServer: Boolean,
        now: Long = System.currentTimeMillis(),
    ): Pair<Int, Int> {
        val local = store.pictureNames()
        val dir = store.filesDir
        // With no pictures on either side, only the local cleanup runs and the server is never
        // contacted.
        if (local.isEmpty() && !onServer) {
            Pictures.cleanUp(dir, local, now)
            return 0 to 0
        }
        val base = root + "$PICTURES_DIR/"
        // Flipped after the first mkcol, so later uploads don't try to create the directory again.
        var exists = onServer
        val remote = if (exists) dav.list(base).filter { !it.isDir }.associateBy { it.name } else emptyMap()
        var up = 0
        var down = 0
        for (name in local) {
            val f = Pictures.file(dir, name)
            if (f.exists()) {
                // Matching is by name only, so a local picture already on the server is not
                // re-sent even if its bytes differ.
                if (name !in remote) runCatching {
                    if (!exists) { dav.mkcol(base); exists = true }
                    dav.putBytes(base + name.encodeSegment(), f.readBytes(), Pictures.mimeOf(name))
                    up++
                }
            } else if (name in remote) runCatching {
                val bytes = dav.getBytes(base + name.encodeSegment()) ?: return@runCatching
                Pictures.write(dir, name, bytes); down++
            }
        }
        // Server pictures no longer referenced locally are deleted once past the grace period.
        for ((name, rf) in remote) {
            // Pictures with unknown age (modified <= 0) are never deleted. One modified three days
            // ago is: 259_200_000 ms exceeds 172_800_000.
            if (name in local || rf.modified <= 0) continue
            if (now - rf.modified > PICTURE_GRACE_MS) runCatching { dav.delete(base + name.encodeSegment()) }
        }
        Pictures.cleanUp(dir, local, now)
        // Bumped only when something was downloaded, signalling that local picture files changed.
        if (down > 0) store.pictureTick.value++
        return up to down
    }
}
