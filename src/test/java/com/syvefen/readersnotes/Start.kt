/*
 * The start: Robolectric does Android's part. It creates the App, launches MainActivity with the
 * link (-Dlink=readersnotes://com.syvefen.readersnotes/new, …/dictate, …/draw, …/<note id>) or the
 * shared text (-Dtext=…) given, if any, and prints the texts that the screen then shows. With
 * WEBDAV_URL, WEBDAV_USER and WEBDAV_PASS set (tools/webdav-server.sh) the app syncs with that
 * folder on open. Not a test: surefire runs it only when asked, `mvn -q test -Dtest=Start`.
 */
package com.syvefen.readersnotes

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication() as App
        System.getenv("WEBDAV_URL")?.let { url ->
            app.prefs.update {
                it.copy(server = url, username = System.getenv("WEBDAV_USER").orEmpty(),
                    password = System.getenv("WEBDAV_PASS").orEmpty(), syncOnOpen = true)
            }
        }
        val link = System.getProperty("link")
        val text = System.getProperty("text")
        val intent = when {
            link != null -> Intent(Intent.ACTION_VIEW, Uri.parse(link))
            text != null -> Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
            else -> Intent(Intent.ACTION_MAIN)
        }.setClass(app, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(intent).use {
            Thread.sleep(1500) // a sync on open reports back
            compose.waitForIdle()
            val texts = SemanticsMatcher("shows text") {
                SemanticsProperties.Text in it.config || SemanticsProperties.EditableText in it.config
            }
            compose.onAllNodes(texts, useUnmergedTree = true).fetchSemanticsNodes().forEach { node ->
                val editable = node.config.getOrNull(SemanticsProperties.EditableText)
                println(editable?.text ?: node.config[SemanticsProperties.Text].joinToString(" "))
            }
        }
    }
}
