/*
 * Implements Dav over OkHttp. Every operation funnels through send, which adds basic auth and
 * optional Depth and If-Match headers, then maps 401/403 and 405/501 to their own exceptions and
 * other failures to IOException. After that, send lets a lambda read the response before it is
 * closed. Listings and etag lookups parse the PROPFIND multistatus XML with a namespace-aware pull
 * parser into RemoteFile entries. Etags from headers and from XML both pass through tag, so stored
 * and fresh values compare equal.
 */
package com.syvefen.readersnotes.sync

import android.util.Xml
import java.io.IOException
import java.io.InputStream
import java.net.URLDecoder
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import okhttp3.Credentials
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.xmlpull.v1.XmlPullParser

/** The server refused the username or password (401 or 403). */
class WebDavAuthException(message: String) : IOException(message)

/** The server does not support [method] (405 or 501). */
class WebDavMethodException(val method: String) : IOException("$method not supported")

/** [Dav] over HTTP with basic auth; OkHttp because HttpURLConnection refuses PROPFIND and MKCOL. */
class WebDav(username: String, password: String) : Dav {

    /**
     * Built once; the same header value goes on every request this instance sends.
     */
    private val auth = Credentials.basic(username, password, Charsets.UTF_8)

    /**
     * Sends one request and hands the response to [read]; auth and method refusals throw, and so
     * does any other failure unless [missingOk] and the status is 404.
     */
    private fun <T> send(
        method: String, url: String, body: RequestBody? = null, depth: String? = null,
        ifMatch: String? = null, missingOk: Boolean = false, read: (Response) -> T,
    ): T {
        val request = Request.Builder().url(url).method(method, body).header("Authorization", auth)
        depth?.let { request.header("Depth", it) }
        // Etags are kept unquoted, so the quotes are added back; W/"abc" was stored as abc and
        // goes out as "abc". A mismatch answers 412, which the check below throws as an
        // IOException.
        ifMatch?.let { request.header("If-Match", "\"$it\"") }
        // use closes the response when read returns, so each read lambda must consume the body
        // inside it.
        client.newCall(request.build()).execute().use { r ->
            when {
                r.code == 401 || r.code == 403 -> throw WebDavAuthException("$method: ${r.code} ${r.message}")
                r.code == 405 || r.code == 501 -> throw WebDavMethodException(method)
                // A 404 gets through only for missingOk calls, whose read lambdas then test the
                // code themselves.
                !r.isSuccessful && !(missingOk && r.code == 404) ->
                    throw IOException("$method: HTTP ${r.code} ${r.message}".trim())
            }
            return read(r)
        }
    }

    /**
     * Depth 0 asks about the resource alone; any success status counts as existing.
     */
    override fun exists(url: String): Boolean =
        send("PROPFIND", url, depth = "0", missingOk = true) { it.code != 404 }

    override fun getOrNull(url: String): String? =
        send("GET", url, missingOk = true) { if (it.code == 404) null else it.body!!.string() }

    override fun get(url: String): String = send("GET", url) { it.body!!.string() }

    /**
     * With Depth 0 the resource's own response is the first entry; null when no entry is returned
     * or it carries no getetag.
     */
    override fun etagOf(url: String): String? =
        send("PROPFIND", url, depth = "0") { propfind(it.body!!.byteStream()).firstOrNull()?.second?.etag }

    /**
     * The new etag from the PUT response's ETag header, or null when the header is absent.
     */
    override fun put(url: String, text: String, ifMatch: String?): String? =
        send("PUT", url, text.toRequestBody(TEXT), ifMatch = ifMatch) { r -> r.header("ETag")?.let(::tag) }

    override fun delete(url: String) = send("DELETE", url) {}

    override fun mkcol(url: String) = send("MKCOL", url) {}

    override fun list(folderUrl: String): List<RemoteFile> {
        // Depth 1 also returns the folder itself. Its decoded, slash-trimmed path ("/dav/Notes/"
        // gives "/dav/Notes") is compared with each href, so the folder's own entry is dropped.
        val self = decode(folderUrl.toHttpUrl().encodedPath).trimEnd('/')
        return send("PROPFIND", folderUrl, depth = "1") { propfind(it.body!!.byteStream()) }
            .filter { it.first.trimEnd('/') != self }.map { it.second }
    }

    override fun putBytes(url: String, bytes: ByteArray, mime: String) {
        send("PUT", url, bytes.toRequestBody(mime.toMediaType())) {}
    }

    override fun getBytes(url: String): ByteArray? =
        send("GET", url, missingOk = true) { if (it.code == 404) null else it.body!!.bytes() }

    /** Each response of a multistatus as (decoded href path, entry named by its last segment). */
    private fun propfind(xml: InputStream): List<Pair<String, RemoteFile>> {
        val p = Xml.newPullParser()
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
        p.setInput(xml, null)
        val out = ArrayList<Pair<String, RemoteFile>>()
        val text = StringBuilder()
        var href = ""
        var etag: String? = null
        var modified = 0L
        var dir = false
        // Text is gathered from every node. Tags outside the DAV: namespace are skipped, so their
        // text stays in the buffer until the next DAV: start tag clears it.
        while (p.next() != XmlPullParser.END_DOCUMENT) {
            if (p.eventType == XmlPullParser.TEXT) text.append(p.text)
            if (p.namespace != "DAV:") continue
            // A response start resets the per-entry fields, so a property missing from one entry
            // never carries over from the one before.
            if (p.eventType == XmlPullParser.START_TAG) {
                text.setLength(0)
                when (p.name) {
                    "response" -> { href = ""; etag = null; modified = 0L; dir = false }
                    "collection" -> dir = true
                }
            } else if (p.eventType == XmlPullParser.END_TAG) {
                // The buffer holds the text since the last DAV: start tag, which for getetag or
                // href is that element's content.
                val value = text.toString().trim()
                when (p.name) {
                    "href" -> href = decode(if ("://" in value) "/" + value.substringAfter("://").substringAfter('/', "") else value)
                    "getetag" -> etag = value.takeIf { it.isNotEmpty() }?.let(::tag)
                    "getlastmodified" -> modified = runCatching {
                        // getlastmodified is read as an RFC 1123 date; a missing or unparsable
                        // value leaves 0.
                        ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli()
                    }.getOrDefault(0L)
                    "response" -> out += href to RemoteFile(href.trimEnd('/').substringAfterLast('/'), etag, modified, dir)
                }
            }
        }
        return out
    }

    private companion object {
        /**
         * One client shared by every WebDav instance, so connections are pooled across them.
         */
        val client = OkHttpClient()
        val TEXT = "text/plain; charset=utf-8".toMediaType()

        /** Apache marks a just-written file's etag weak; the same etag later comes strong. */
        fun tag(etag: String) = etag.trim().removePrefix("W/").trim('"')

        /** Path decoding: a '+' stays a '+'. */
        fun decode(path: String): String = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8")
    }
}
