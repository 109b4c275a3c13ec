/*
 * Robolectric tests of the file side of the data_recovery channel. They cover saving a cached
 * backup to Downloads, a chosen document tree or a picked file, staging picked or last-saved
 * backups, choosing folders, reading the location label and cleaning up an unfinished export.
 * Documents live under test providers rooted at docs and downloads. Picks are simulated by
 * checking the started intent and then handing a URI with grant flags back through host.pick. The
 * recovery preferences hold folder, lastSavedUri and incompleteUri, which several tests assert.
 */
package com.eldezo.noko

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import host.FilesDocumentsProvider
import host.MediaDownloadsProvider
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackupFilesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built on first use, so startClearsAnUnfinishedExport can store incompleteUri before the
     * host's startup work runs.
     */
    private val host by lazy { Host() }
    private val prefs = app.getSharedPreferences("noko.recovery.locations", 0)
    private val docs = FilesDocumentsProvider.folder(app)
    /**
     * 3000 bytes counting 0..255 over and over; the save tests compare copies against it.
     */
    private val source = File(app.cacheDir, "NOKO-b.nokobak").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
    /**
     * Default destination used when no folder was chosen.
     */
    private val downloads = File(MediaDownloadsProvider.folder(app), "Download/NOKO Backups")

    private fun call(method: String, args: Map<String, Any?>? = null) = host.call("noko/data_recovery", method, args)
    private fun save(name: String? = "NOKO-b.nokobak", chooseFile: Boolean = false, from: String? = source.path) =
        call("save", mapOf("name" to name, "source" to from, "chooseFile" to chooseFile))
    private fun saved() = save().value as Map<*, *>
    private fun same(file: File) = assertArrayEquals(source.readBytes(), file.readBytes())
    /**
     * Peeks without consuming, so one test can read the same intent several times.
     */
    private fun started() = shadowOf(host.activity).peekNextStartedActivityForResult().intent
    /**
     * Issues chooseFolder first and then creates the folder, so the pick answers the pending call.
     * With write set to 0 only read and persistable grants are given.
     */
    private fun pickFolder(path: String, write: Int = Intent.FLAG_GRANT_WRITE_URI_PERMISSION) = call("chooseFolder").also {
        File(docs, path).mkdirs()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started().action)
        host.pick(FilesDocumentsProvider.treeUri(path), Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or write)
    }
    private fun pickDocument(path: String, content: String = "x") = call("chooseBackup").also {
        File(docs, path).apply { parentFile!!.mkdirs() }.writeText(content)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started().action)
        host.pick(FilesDocumentsProvider.documentUri(path))
    }

    @Test
    fun saveWritesToDownloadsAndPublishesTheEntry() {
        val saved = saved()
        val uri = Uri.parse(saved["uri"] as String)
        // The answer carries the size as a Long and the SHA-256 of the source as lowercase hex.
        assertEquals(listOf("NOKO-b.nokobak", "Downloads / NOKO Backups", 3000L, MessageDigest.getInstance("SHA-256").digest(source.readBytes()).joinToString("") { "%02x".format(it) }),
            listOf(saved["name"], saved["location"], saved["size"], saved["sha256"]))
        same(File(downloads, "NOKO-b.nokobak"))
        // IS_PENDING reads 0, meaning the MediaStore entry was published after writing.
        app.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.IS_PENDING), null, null, null)!!.use {
            assertTrue(it.moveToFirst()); assertEquals(0, it.getInt(0))
        }
        // A successful save records lastSavedUri and no other preference key.
        assertEquals(listOf("lastSavedUri"), prefs.all.keys.toList())
    }

    @Test
    fun saveRefusesBadNamesAndSourcesAndRemovesAFailedFile() {
        // Refused: no name, a lowercase prefix, an empty stem, a slash, and a double extension.
        // NOKO-stock.csv passes later, so the prefix check is case-sensitive.
        for (name in listOf(null, "noko-b.csv", "NOKO-.csv", "NOKO-a/b.csv", "NOKO-b.nokobak.zip")) {
            assertEquals("$name", "INVALID_NAME", save(name).code)
        }
        val outside = File(app.dataDir, "NOKO-b.nokobak").apply { writeText("x") }
        // Sources outside the cache, one escaping it through "..", or the cache directory itself
        // are refused.
        for (path in listOf(null, outside.path, "${app.cacheDir}/../NOKO-b.nokobak", app.cacheDir.path)) {
            assertEquals("$path", "INVALID_FILE", save(from = path).code)
        }
        // A directory inside the cache passes the path check but fails the copy. The partly
        // written file is removed and lastSavedUri is not set.
        assertEquals("RECOVERY_FAILED", save(from = File(app.cacheDir, "d").apply { mkdirs() }.path).code)
        assertEquals(0, downloads.list()!!.size)
        assertFalse(prefs.contains("lastSavedUri"))
    }

    @Test
    fun saveWritesIntoTheChosenFolder() {
        pickFolder("Backups")
        assertEquals("NOKO-b.nokobak", saved()["name"])
        // A second save under the same name gets a " (1)" suffix in the chosen folder.
        val second = saved()
        assertEquals(listOf("NOKO-b (1).nokobak", "Backups"), listOf(second["name"], second["location"]))
        same(File(docs, "Backups/NOKO-b (1).nokobak"))
    }

    @Test
    fun saveWithChooseFileWritesThePickedFile() {
        val answer = save("NOKO-stock.csv", true)
        // No answer yet: the call waits for the create-document pick.
        assertNull(answer.kind)
        assertEquals(listOf(Intent.ACTION_CREATE_DOCUMENT, "text/csv", "NOKO-stock.csv"),
            listOf(started().action, started().type, started().getStringExtra(Intent.EXTRA_TITLE)))
        File(docs, "Exports").mkdirs(); File(docs, "Exports/stock.csv").createNewFile()
        host.pick(FilesDocumentsProvider.documentUri("Exports/stock.csv"), Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // The answer uses the picked document's name, not the requested one, and the location
        // label "Chosen file".
        assertEquals(listOf("stock.csv", "Chosen file"), (answer.value as Map<*, *>).let { listOf(it["name"], it["location"]) })
        same(File(docs, "Exports/stock.csv"))
        val cancelled = save(chooseFile = true)
        // Cancelling the picker answers success with null rather than an error.
        host.pick(null)
        assertEquals("success null", "$cancelled")
    }

    @Test
    fun readSavedStagesOnlyTheLastSavedBackup() {
        val uri = saved()["uri"]
        val staged = call("readSaved", mapOf("uri" to uri)).value as Map<*, *>
        assertEquals("NOKO-b.nokobak", staged["name"])
        same(File(staged["path"] as String))
        // Only the exact last-saved URI can be read. Another document id, a file URI or a missing
        // uri get the re-choose message.
        for (other in listOf("$uri".replaceAfterLast('/', "9"), "file://${source.path}", null)) {
            assertEquals("Choose this backup again to open it.", call("readSaved", mapOf("uri" to other)).message)
        }
    }

    @Test
    fun chooseBackupStagesAPickedBackupAndRefusesTheRest() {
        val picked = pickDocument("Backups/NOKO-a.nokobak", "backup bytes").value as Map<*, *>
        assertEquals("NOKO-a.nokobak", picked["name"])
        val path = File(picked["path"] as String)
        // Picked backups are copied into the cache root.
        assertEquals(app.cacheDir.canonicalPath, path.parentFile!!.canonicalPath)
        assertEquals("backup bytes", path.readText())
        assertEquals("Choose a .nokobak backup, not a CSV or support copy.", pickDocument("Exports/NOKO-a.csv").message)
        // While a pick is pending, a second chooseBackup gets RECOVERY_BUSY; cancelling then
        // answers the first with null.
        val first = call("chooseBackup")
        assertEquals("RECOVERY_BUSY", call("chooseBackup").code)
        host.pick(null)
        assertEquals("success null", "$first")
    }

    @Test
    fun chooseFolderKeepsOnlyAWritableGrant() {
        assertEquals(mapOf("label" to "Backups", "folderSelected" to true), pickFolder("Backups").value)
        val tree = FilesDocumentsProvider.treeUri("Backups")
        assertEquals(tree.toString(), prefs.getString("folder", null))
        // The tree grant is persisted with write permission.
        assertTrue(app.contentResolver.persistedUriPermissions.any { it.uri == tree && it.isWritePermission })
        // A pick without a write grant fails with FOLDER_ACCESS and leaves the stored folder
        // unchanged.
        assertEquals("FOLDER_ACCESS", pickFolder("ReadOnly", 0).code)
        assertEquals(tree.toString(), prefs.getString("folder", null))
    }

    @Test
    fun locationFollowsChooseFolderAndAutomatic() {
        val downloadsLocation = mapOf("folderSelected" to false, "label" to "Downloads / NOKO Backups")
        assertEquals(downloadsLocation, call("location").value)
        pickFolder("Backups")
        assertEquals(mapOf("folderSelected" to true, "label" to "Backups"), call("location").value)
        // automatic answers true and returns the location and later saves to Downloads.
        assertEquals(true, call("automatic").value)
        assertEquals(downloadsLocation, call("location").value)
        assertEquals("Downloads / NOKO Backups", saved()["location"])
    }

    @Test
    fun startClearsAnUnfinishedExport() {
        val left = File(docs, "Backups/NOKO-b.nokobak").apply { parentFile!!.mkdirs(); writeText("part") }
        prefs.edit().putString("incompleteUri", FilesDocumentsProvider.documentUri("Backups/NOKO-b.nokobak").toString()).commit()
        // Settling lets the startup cleanup delete the leftover document and drop the marker.
        host.settle()
        assertFalse(left.exists())
        assertFalse(prefs.contains("incompleteUri"))
    }
}
