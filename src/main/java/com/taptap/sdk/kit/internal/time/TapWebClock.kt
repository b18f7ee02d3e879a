/*
 * Injects a JavaScript clock patch into WebView pages from a fixed list of HTTPS hosts, so that
 * the page's Date and Date.now follow a time supplied from native code. Main-frame GET documents
 * are either fetched directly with HttpURLConnection (rewriteMainDocument) or taken from an
 * existing WebResourceResponse (injectIntoResponse). They are then scanned with a small HTML
 * tokenizer, and a script tag pointing at CLOCK_JS_PATH is inserted right after the opening head
 * or html tag. The intercept overloads answer that script path with freshly generated JavaScript,
 * and a JavaScript interface registered once per WebView lets the script resync with native time.
 * Bodies that are too large, still encoded or not HTML pass on unchanged, and failures return null
 * or the original response so the WebView loads the page itself.
 */
package com.taptap.sdk.kit.internal.time

import android.annotation.SuppressLint
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FilterInputStream
import java.io.InputStream
import java.io.SequenceInputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.util.Collections
import java.util.Locale
import java.util.WeakHashMap
import java.util.zip.GZIPInputStream

/**
 * WebView 兜底层：注册只读 JS 接口，并兼容旧的 evaluateJavascript 注入方式。
 */
internal object TapWebClock {

    /**
     * Root-relative path, so the injected tag is requested from the page's own host; the intercept
     * methods answer it only when that host also passes isInjectableDocumentUrl.
     */
    internal const val CLOCK_JS_PATH = "/__tapsdk_web_clock__.js"
    /**
     * Name under which the native object appears on window; the patch script calls
     * window.TapSDKTime.now() through it.
     */
    private const val JS_INTERFACE_NAME = "TapSDKTime"
    /**
     * Later rewrites recognise an injected page through scriptSrcIsClock, which compares the src
     * path rather than this exact text.
     */
    private const val CLOCK_SCRIPT_TAG = "<script src=\"${CLOCK_JS_PATH}\"></script>"
    /**
     * Both timeouts are in milliseconds and apply only to the direct document fetch; a timeout
     * throws and makes fetchInjectedDocument return null.
     */
    private const val CONNECT_TIMEOUT_MS = 5000
    private const val READ_TIMEOUT_MS = 5000

    /**
     * A host qualifies if it equals an entry or ends with a dot followed by one, so
     * sub.app.alpha-one.example matches but xapp.alpha-one.example does not.
     */
    private val INJECTABLE_HOST_SUFFIXES = listOf(
        "app.alpha-one.example",
        "app.alpha-two.example",
        "app.beta-one.example",
        "app.beta-two.example",
        "app.gateway.alpha-one.example",
        "app.gateway.alpha-two.example",
        "app.gateway.beta-one.example",
        "app.gateway.beta-two.example"
    )

    /**
     * Only these statuses become a bounce page; others such as 300 or 304 are read like ordinary
     * responses.
     */
    private val REDIRECT_CODES = setOf(301, 302, 303, 307, 308)

    /**
     * Prepares a WebView navigation and hands it to the caller's loadUrl callback, which does the
     * actual loading. The JavaScript interface is added before that call because WebView exposes a
     * newly added object only to pages loaded afterwards. A null or blank url returns without
     * calling loadUrl.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @JvmStatic
    @JvmOverloads
    fun load(
        view: WebView?,
        url: String?,
        headers: Map<String, String> = emptyMap(),
        loadUrl: (String, Map<String, String>) -> Unit
    ) {
        if (url.isNullOrBlank()) {
            return
        }

        // A copy, so the caller's map is never modified; LinkedHashMap keeps the caller's header
        // order.
        val requestHeaders = LinkedHashMap(headers)
        if (view != null) {
            addJavascriptInterface(view)
            // A failure while reading settings is swallowed, so the load still happens, just
            // without the added header.
            try {
                val userAgent = view.settings.userAgentString
                // The WebView's own User-Agent is added only when the caller gave none under any
                // letter case, so an explicit value always wins.
                if (!userAgent.isNullOrBlank() && requestHeaders.keys.none { it.equals("User-Agent", ignoreCase = true) }) {
                    requestHeaders["User-Agent"] = userAgent
                }
            } catch (_: RuntimeException) {
            }
        }
        loadUrl(url, requestHeaders)
    }

    /**
     * 注册 JS 接口。重复调用不会重复注册。
     */
    @JvmStatic
    fun install(view: WebView?) {
        if (view == null) {
            return
        }
        // Registration takes effect for later loads, while inject patches the document already
        // showing, so calling both covers the current page and the next ones.
        addJavascriptInterface(view)
        inject(view)
    }

    /**
     * Weak keys let a discarded WebView be collected without explicit removal, and the
     * synchronized wrapper guards concurrent access. A value of false marks a failed registration
     * that a later call retries.
     */
    private val javascriptInterfaceInstalled: MutableMap<WebView, Boolean> =
        Collections.synchronizedMap(WeakHashMap())

    @SuppressLint("JavascriptInterface")
    private fun addJavascriptInterface(view: WebView) {
        // put returns the previous value, so checking and marking happen in one call: null or
        // false goes on to register, true exits. Example: a first call sees null and registers; a
        // second call sees true and returns.
        if (javascriptInterfaceInstalled.put(view, true) == true) {
            return
        }
        try {
            view.addJavascriptInterface(TapTimeJavascriptInterface(), JS_INTERFACE_NAME)
        } catch (_: RuntimeException) {
            // Resetting to false lets a later call try again instead of treating the failed
            // attempt as installed.
            javascriptInterfaceInstalled[view] = false
        }
    }

    /**
     * 直接 GET H5 HTML，注入时钟脚本，并将响应体重新包装为 Android 可消费的响应流。
     * 返回 null 表示交给系统处理。
     */
    @JvmStatic
    fun rewriteMainDocument(request: WebResourceRequest?): WebResourceResponse? {
        // Only main-frame GET requests to allowlisted HTTPS hosts are fetched here; subresources
        // and other methods return null, so WebView handles them.
        val url = request?.url?.toString()
        if (!shouldRewriteDocument(url, request?.isForMainFrame == true, request?.method)) {
            return null
        }
        val requestHeaders = request?.requestHeaders ?: emptyMap()
        // A null url already fails the check above; this line only narrows the type for the call
        // below.
        if (url == null) return null
        // Passes on the WebView's own request headers, while the cookie is taken from
        // CookieManager inside the fetch; a null fetch result lets the system load the page.
        return fetchInjectedDocument(url, requestHeaders)?.toResponse()
    }

    internal fun shouldRewriteDocument(url: String?, isForMainFrame: Boolean, method: String?): Boolean {
        // All three conditions must hold; a null or empty method counts as GET.
        return isForMainFrame && isGet(method) && isInjectableDocumentUrl(url)
    }

    private fun isGet(method: String?): Boolean {
        return method.isNullOrEmpty() || method.equals("GET", ignoreCase = true)
    }

    // ===== 核心：抓取 → 解码 → 注入 → 失败安全降级 =====

    internal const val MAX_HTML_BYTES = 2 * 1024 * 1024

    /**
     * 抓取主文档：重定向转为跳转页，完整且已解码的正文做注入，其余按原字节流透传。
     * 返回 null 表示交给系统处理。
     */
    internal fun fetchInjectedDocument(
        url: String,
        headers: Map<String, String>?,
        isAllowedUrl: (String) -> Boolean = { isInjectableDocumentUrl(it) },
        cookies: CookieSink = AndroidCookieSink,
    ): InjectedDocument? {
        // The allowlist is checked again because this method can be called directly; a rejected
        // url returns null without opening a connection.
        if (!isAllowedUrl(url)) {
            return null
        }
        // Tracks the connection so the finally block can disconnect it on every path except the
        // stream hand-off below.
        var connection: HttpURLConnection? = null
        // 正文流交给系统后由 DisconnectingInputStream 负责断开连接
        var handedOff = false
        try {
            val conn = openDocumentConnection(url, headers, cookies)
            connection = conn
            val responseCode = conn.responseCode
            // Set-Cookie values are stored before any branch, so a redirect or error response also
            // updates CookieManager.
            cookies.saveFromResponse(url, setCookieValues(conn))
            if (responseCode in REDIRECT_CODES) {
                val target = resolveRedirect(url, conn.getHeaderField("Location")) ?: return null
                return bounceDocument(url, target)
            }
            val contentType = conn.contentType
            val action = contentEncodingAction(conn.getHeaderField("Content-Encoding"))
            // For status 400 and above the error stream carries the body, and inputStream is tried
            // when it is null. Any exception here gives null, which the next step turns into an
            // empty body.
            val rawStream = try {
                (if (responseCode >= 400) conn.errorStream else null) ?: conn.inputStream
            } catch (_: Exception) {
                null
            }
            val stream = decodeContent(rawStream, action) ?: ByteArrayInputStream(ByteArray(0))
            // Reads at most MAX_HTML_BYTES plus one byte; that extra byte shows a body is
            // oversized without reading all of it.
            val read = readAtMost(stream, MAX_HTML_BYTES)
            // Content-Encoding is dropped only when the stream passed on carries plain bytes
            // (identity or gunzipped), so the headers always describe the bytes actually
            // delivered.
            val responseHeaders = copyResponseHeaders(conn, action != ContentEncodingAction.PASSTHROUGH)
            // A missing or blank status message becomes OK for 2xx and Error otherwise, because
            // the response needs a non-empty reason phrase.
            val reason = conn.responseMessage?.takeIf { it.isNotBlank() }
                ?: if (responseCode in 200..299) "OK" else "Error"
            // Only a body read to its end and known to be plain may be rewritten. The bytes are
            // then in memory, so the finally block disconnects.
            if (read.complete && action != ContentEncodingAction.PASSTHROUGH) {
                return buildDocument(
                    url,
                    statusCodeForWebResourceResponse(responseCode),
                    reason,
                    contentType,
                    read.bytes,
                    true,
                    responseHeaders
                )
            }
            // From here the live stream belongs to the caller, so the finally block must not
            // disconnect; closing the returned stream does it through DisconnectingInputStream.
            handedOff = true
            // In the pass-through case body holds only the bytes read so far, while data replays
            // those bytes followed by the rest of the network stream. Example: a 3 MiB page yields
            // a body of MAX_HTML_BYTES plus one byte, and data delivers all 3 MiB.
            return InjectedDocument(
                url = url,
                body = read.bytes + read.overflow,
                // A declared or BOM-marked charset is kept; only an unknown one passes as latin-1.
                charset = (charsetFromContentType(contentType) ?: charsetFromBom(read.bytes) ?: StandardCharsets.ISO_8859_1).name(),
                mime = mimeOf(contentType),
                headers = responseHeaders,
                statusCode = statusCodeForWebResourceResponse(responseCode),
                reason = reason,
                data = replayUnread(read, DisconnectingInputStream(stream, conn)),
            )
        } catch (_: Exception) {
            // Any I/O, URL or gzip error gives null, and the WebView then loads the url itself
            // without the patch.
            return null
        } finally {
            if (!handedOff) {
                connection?.disconnect()
            }
        }
    }

    private fun openDocumentConnection(
        url: String,
        headers: Map<String, String>?,
        cookies: CookieSink
    ): HttpURLConnection {
        // Redirects are not followed so they can become a bounce page, and caching is off so each
        // fetch reaches the server.
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        connection.connectTimeout = CONNECT_TIMEOUT_MS
        connection.readTimeout = READ_TIMEOUT_MS
        connection.requestMethod = "GET"
        connection.useCaches = false
        if (headers != null) {
            for ((key, value) in headers) {
                // Accept-Encoding and Cookie from the WebView are dropped and set below, so the
                // server is asked for an unencoded body and the cookie comes from CookieManager.
                if (!key.equals("Accept-Encoding", ignoreCase = true) && !key.equals("Cookie", ignoreCase = true)) {
                    connection.setRequestProperty(key, value)
                }
            }
        }
        // Setting Accept-Encoding by hand also stops Android's HttpURLConnection from gunzipping
        // on its own, which is why contentEncodingAction inspects the response.
        connection.setRequestProperty("Accept-Encoding", "identity")
        // A blank cookie string is treated as no cookie, so no empty Cookie header is sent.
        val cookie = cookies.getCookie(url)?.takeIf { it.isNotBlank() }
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie)
        }
        return connection
    }

    /** 抓取后的文档：正文字节、编码、响应头与状态。 */
    data class InjectedDocument(
        val url: String,
        val body: ByteArray,
        val charset: String,
        val mime: String = "text/html",
        val headers: Map<String, String> = emptyMap(),
        val statusCode: Int = 200,
        val reason: String = "OK",
        val data: InputStream? = null,
    ) {
        /**
         * Decodes body with the stored charset name, or with ISO-8859-1 when the name is unknown;
         * for a pass-through document this covers only the bytes read, not the whole stream.
         */
        val html: String
            get() = String(body, (charsetFromName(charset) ?: StandardCharsets.ISO_8859_1))

        /**
         * Case-insensitive lookup that returns the first matching entry, or null.
         */
        fun header(name: String): String? = headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value

        /**
         * When data is set, every call returns the same stream object, so it can be read only
         * once; otherwise each call gives a new stream over body.
         */
        fun openBody(): InputStream = data ?: ByteArrayInputStream(body)

        /** 转为 WebResourceResponse；IO 流由系统消费，调用方不 close。 */
        fun toResponse(): WebResourceResponse {
            // Copied so the document's own header map stays unchanged.
            val resultHeaders = LinkedHashMap(headers)
            // 缺少 Content-Type 时按 mime/charset 补上。
            if (resultHeaders.keys.none { it.equals("Content-Type", ignoreCase = true) }) {
                resultHeaders["Content-Type"] = "$mime; charset=$charset"
            }
            // The stream is handed to the system, which reads and closes it; for a handed-off
            // connection that close also disconnects it.
            return webResponse(mime, charset, statusCode, reason, resultHeaders, openBody())
        }
    }

    @Suppress("DEPRECATION")
    private fun webResponse(
        mimeType: String?,
        encoding: String?,
        statusCode: Int,
        reasonPhrase: String,
        headers: Map<String, String>,
        stream: InputStream
    ): WebResourceResponse {
        // A null or blank mime falls back to text/html; encoding may stay null.
        val response = WebResourceResponse(mimeType?.takeIf { it.isNotBlank() } ?: "text/html", encoding, stream)
        // Status is normalized again because copyResponse passes codes straight from another
        // response, and a blank reason becomes OK because WebResourceResponse rejects an empty
        // phrase.
        response.setStatusCodeAndReasonPhrase(
            statusCodeForWebResourceResponse(statusCode),
            reasonPhrase.ifBlank { "OK" }
        )
        response.setResponseHeaders(headers)
        return response
    }

    private fun buildDocument(
        url: String,
        statusCode: Int,
        reason: String,
        contentType: String?,
        bs: ByteArray,
        decoded: Boolean,
        headers: Map<String, String>,
    ): InjectedDocument {
        val mime = mimeOf(contentType)
        // No explicit encoding is given, so the charset comes from Content-Type, a BOM, a meta tag
        // or valid UTF-8 HTML, in that order, or is null.
        val charset = resolveHtmlCharset(null, contentType, bs)
        // 注入仅针对 HTML；非 HTML / 解码失败 / 非 2xx → 原 bytes 透传。
        if (decoded && statusCode in 200..299 && charset != null && (isHtmlMime(mime) || looksLikeHtml(bs, charset))) {
            // The page is decoded and re-encoded with one charset, so apart from the added tag
            // well-formed input keeps its bytes.
            val out = injectIntoHtml(String(bs, charset)).toByteArray(charset)
            return InjectedDocument(url = url, body = out, charset = charset.name(), mime = mime, headers = headers, statusCode = statusCode, reason = reason)
        }
        // 透传必须给一个任意字节都不抛的 charset；无法唯一确定回 latin-1 保二进制原样。
        val passCharset = charset
            ?: charsetFromContentType(contentType)
            ?: charsetFromBom(bs)
            ?: if (isValidUtf8(bs)) StandardCharsets.UTF_8 else StandardCharsets.ISO_8859_1
        // Example: a JSON body with no charset information that is valid UTF-8 is labelled UTF-8,
        // while arbitrary binary is labelled ISO-8859-1 and kept as is.
        return InjectedDocument(url = url, body = bs, charset = passCharset.name(), mime = mime, headers = headers, statusCode = statusCode, reason = reason)
    }

    private fun mimeOf(contentType: String?): String {
        if (contentType.isNullOrBlank()) {
            return "text/html"
        }
        // Keeps the part before the first semicolon: text/html; charset=utf-8 gives text/html, and
        // a blank first part gives text/html.
        val mime = contentType.split(";", limit = 2)[0].trim()
        return if (mime.isNotBlank()) mime else "text/html"
    }

    private fun isHtmlMime(mime: String?): Boolean {
        val lower = mime?.lowercase(Locale.US) ?: return false
        // A substring test, so types with parameters or suffixes still match.
        return lower.contains("text/html") || lower.contains("application/xhtml")
    }

    // ===== headers / cookie 往返 =====

    internal fun statusCodeForWebResourceResponse(statusCode: Int): Int {
        // Codes outside 100..599 are clamped, and 3xx becomes 200 because WebResourceResponse does
        // not accept redirect codes. Examples: 0 gives 100, 304 gives 200, 700 gives 599.
        val normalized = statusCode.coerceIn(100, 599)
        return if (normalized in 300..399) 200 else normalized
    }

    private fun bounceDocument(url: String, target: String): InjectedDocument {
        // Served as a 200 UTF-8 page marked no-store; the WebView then navigates to target as a
        // new main-frame request.
        val html = redirectBounceHtml(target)
        return InjectedDocument(
            url = url,
            body = html.toByteArray(StandardCharsets.UTF_8),
            charset = StandardCharsets.UTF_8.name(),
            headers = mapOf("Content-Type" to "text/html; charset=utf-8", "Cache-Control" to "no-store"),
        )
    }

    /** 跳转页：meta refresh 加 location.replace 跳到目标地址。 */
    internal fun redirectBounceHtml(target: String): String {
        // The target appears twice with different escaping, HTML attribute escaping for the meta
        // refresh and a JavaScript literal for location.replace, so the URL's characters cannot
        // break out of either context. The meta refresh still works with scripts off, and replace
        // keeps the bounce page out of history.
        val literal = jsStringLiteral(target)
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta http-equiv=\"refresh\" content=\"0;url=" +
            htmlAttribute(target) + "\"><script>location.replace(" + literal + ");</script></head><body></body></html>"
    }

    /**
     * IDENTITY and DECODE_GZIP yield plain bytes that may be rewritten; PASSTHROUGH bodies are
     * only forwarded.
     */
    internal enum class ContentEncodingAction { IDENTITY, DECODE_GZIP, PASSTHROUGH }

    /** 按 Content-Encoding 的最后一层编码决定：无编码/全 identity、可解 gzip、或原样透传。 */
    internal fun contentEncodingAction(contentEncoding: String?): ContentEncodingAction {
        // Examples: null or empty gives IDENTITY; identity, identity gives IDENTITY; identity,
        // gzip gives DECODE_GZIP; gzip, identity and br both give PASSTHROUGH, because only the
        // last listed coding is considered.
        val encodings = contentEncoding
            ?.split(",")
            ?.map { it.trim().lowercase(Locale.US) }
            ?.filter { it.isNotEmpty() }
            ?: emptyList()
        if (encodings.isNotEmpty() && !encodings.all { it == "identity" }) {
            val last = encodings.last()
            return if (last == "gzip" || last == "x-gzip") {
                ContentEncodingAction.DECODE_GZIP
            } else {
                ContentEncodingAction.PASSTHROUGH
            }
        }
        return ContentEncodingAction.IDENTITY
    }

    /**
     * Cookie access sits behind this interface, so fetchInjectedDocument can take another store in
     * place of CookieManager.
     */
    internal interface CookieSink {
        fun getCookie(url: String): String?
        fun saveFromResponse(url: String, setCookies: List<String>)
    }

    internal object AndroidCookieSink : CookieSink {
        /**
         * Any Throwable, including failure to obtain CookieManager, is read as no cookie.
         */
        override fun getCookie(url: String): String? = try { CookieManager.getInstance().getCookie(url) } catch (_: Throwable) { null }
        override fun saveFromResponse(url: String, setCookies: List<String>) {
            if (setCookies.isEmpty()) return
            try {
                val cm = CookieManager.getInstance()
                setCookies.forEach { cm.setCookie(url, it) }
                // flush writes the new cookies to persistent storage once all of them are set.
                cm.flush()
            } catch (_: Throwable) {
                // 写入失败时忽略。
            }
        }
    }

    /** 收集响应中的 Set-Cookie 值。 */
    private fun setCookieValues(connection: HttpURLConnection): List<String> {
        // headerFields may hold a null key for the status line, which is skipped. Set-Cookie
        // values under differently cased keys are merged, and blank ones are dropped.
        return connection.headerFields.orEmpty().entries
            .filter { (key, _) -> key != null && key.equals("Set-Cookie", ignoreCase = true) }
            .flatMap { it.value }
            .filter { it.isNotBlank() }
    }

    private fun copyResponseHeaders(connection: HttpURLConnection, contentDecoded: Boolean): Map<String, String> {
        val headers = LinkedHashMap<String, String>()
        // Several values of one header are joined with a comma and space into a single entry.
        connection.headerFields.orEmpty().forEach { (name, values) ->
            if (name.isNullOrBlank() || values.isNullOrEmpty()) return@forEach
            if (isSkippedResponseHeader(name, contentDecoded)) return@forEach
            headers[name] = values.joinToString(", ")
        }
        return headers
    }

    /**
     * Length, transfer and connection headers describe the network message rather than the
     * in-memory or rewritten body, so they are never forwarded.
     */
    private fun isSkippedResponseHeader(name: String, contentDecoded: Boolean): Boolean =
        when (name.lowercase(Locale.US)) {
            "transfer-encoding",
            "content-length",
            "connection",
            "proxy-connection",
            "keep-alive" -> true
            "content-encoding" -> contentDecoded
            "set-cookie", "set-cookie2" -> true // 入 CookieManager，不经 WebView 二次注入
            else -> false
        }

    // ===== 解码 =====

    /** gzip 透明解码；identity/passthrough 原样跳过。 */
    private fun decodeContent(stream: InputStream?, action: ContentEncodingAction): InputStream? {
        // A null stream stays null, and the caller then substitutes an empty body.
        stream ?: return null
        return when (action) {
            // GZIPInputStream reads the gzip header in its constructor, so a bad header throws
            // here and the fetch returns null.
            ContentEncodingAction.DECODE_GZIP -> GZIPInputStream(stream)
            else -> stream
        }
    }

    /**
     * Lets the connection outlive fetchInjectedDocument: it is disconnected when the consumer
     * closes the stream, even if closing the wrapped stream throws.
     */
    private class DisconnectingInputStream(input: InputStream, private val connection: HttpURLConnection) : FilterInputStream(input) {
        override fun close() {
            try { super.close() } finally { connection.disconnect() }
        }
    }

    // ===== 注入 =====

    internal class BoundedRead(val bytes: ByteArray, val complete: Boolean, val overflow: ByteArray = ByteArray(0))

    /** 最多读 limit 字节；超出时返回前缀与多读的部分，由调用方回放剩余输入流。 */
    internal fun readAtMost(source: InputStream, limit: Int, prefix: ByteArrayOutputStream = ByteArrayOutputStream()): BoundedRead {
        /**
         * Each read asks for at most limit + 1 - size bytes, so no more than limit + 1 bytes are
         * ever consumed. Example with limit 10 and a 25-byte source: after reading 11 bytes the
         * loop ends with 10 bytes, complete false and a 1-byte overflow. A 7-byte source hits end
         * of stream and returns 7 bytes with complete true.
         */
        val scratch = ByteArray(DEFAULT_BUFFER_SIZE)
        /**
         * prefix can be the caller's buffer, so bytes read before an exception stay available to
         * it, as injectIntoResponse relies on.
         */
        while (prefix.size() <= limit) {
            val read = source.read(scratch, 0, minOf(scratch.size, limit + 1 - prefix.size()))
            if (read < 0) return BoundedRead(prefix.toByteArray(), true)
            prefix.write(scratch, 0, read)
        }
        val consumed = prefix.toByteArray()
        /**
         * The byte consumed past the limit is returned as overflow, so nothing is lost when the
         * caller replays the stream.
         */
        return BoundedRead(consumed.copyOf(limit), false, consumed.copyOfRange(limit, consumed.size))
    }

    /**
     * Puts the already-read prefix and overflow in front of the unread remainder, giving the
     * consumer the full body in order.
     */
    private fun replayUnread(read: BoundedRead, source: InputStream): InputStream =
        SequenceInputStream(ByteArrayInputStream(read.bytes + read.overflow), source)

    private fun looksLikeHtml(bs: ByteArray, charset: Charset): Boolean {
        // Only the first 256 bytes, after leading whitespace and lower-casing, are checked for a
        // doctype, html or head opening.
        val head = String(bs, 0, minOf(bs.size, 256), charset).trimStart().lowercase(Locale.US)
        return head.startsWith("<!doctype html") || head.startsWith("<html") || head.startsWith("<head")
    }

    internal fun isInjectableDocumentUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) {
            return false
        }
        return try {
            // Only https URLs with a host count, and the host is compared lower-cased; a URI
            // syntax error is rejected.
            val uri = URI(url)
            val scheme = uri.scheme?.lowercase(Locale.US)
            if (scheme != "https") {
                return false
            }
            val host = uri.host?.lowercase(Locale.US) ?: return false
            INJECTABLE_HOST_SUFFIXES.any { allowed ->
                host == allowed || host.endsWith(".$allowed")
            }
        } catch (_: Exception) {
            false
        }
    }

    /** 同源且 path、query 相同视为同一文档。 */
    internal fun isSameDocumentUrl(first: String?, second: String?): Boolean {
        if (first.isNullOrBlank() || second.isNullOrBlank()) {
            return false
        }
        if (first == second) {
            return true
        }
        return try {
            val firstUri = URI(first)
            val secondUri = URI(second)
            isSameOrigin(first, second) &&
                firstUri.path.orEmpty() == secondUri.path.orEmpty() &&
                firstUri.query.orEmpty() == secondUri.query.orEmpty()
        } catch (_: Exception) {
            false
        }
    }

    internal fun isSameOrigin(first: String?, second: String?): Boolean {
        if (first.isNullOrBlank() || second.isNullOrBlank()) {
            return false
        }
        return try {
            val firstUri = URI(first)
            val secondUri = URI(second)
            // Scheme and host are compared case-insensitively and ports through effectivePort, so
            // an explicit default port equals an omitted one.
            effectiveScheme(firstUri) == effectiveScheme(secondUri) &&
                firstUri.host.orEmpty().lowercase(Locale.US) == secondUri.host.orEmpty().lowercase(Locale.US) &&
                effectivePort(firstUri) == effectivePort(secondUri)
        } catch (_: Exception) {
            false
        }
    }

    private fun effectiveScheme(uri: URI): String = (uri.scheme ?: "").lowercase(Locale.US)

    private fun effectivePort(uri: URI): Int {
        if (uri.port != -1) {
            return uri.port
        }
        // Other schemes without an explicit port give -1 on both sides, so they compare equal when
        // scheme and host match.
        return when (effectiveScheme(uri)) {
            "https" -> 443
            "http" -> 80
            else -> -1
        }
    }

    /**
     * 把 Location 相对当前 URL 解析为绝对地址，只接受 http/https。
     */
    internal fun resolveRedirect(currentUrl: String, location: String?): String? {
        if (location.isNullOrBlank()) return null
        val resolved = try {
            URL(URL(currentUrl), location.trim()).toString()
        } catch (_: Exception) {
            return null
        }
        // The resolved scheme is checked again, so an absolute Location with another protocol is
        // refused.
        val scheme = resolved.substringBefore("://", "").lowercase(Locale.US)
        return if (scheme == "http" || scheme == "https") resolved else null
    }

    internal fun injectIntoHtml(html: String): String {
        val scan = scanHtml(html)
        // A document that already holds the clock script is returned unchanged, so repeated
        // rewriting adds only one tag.
        if (scan.alreadyInjected) return html

        // The tag goes right after the first opening head tag, else after the first html tag, else
        // at the very start. Example: <html><head><title>t</title> becomes <html><head><script
        // ...></script><title>t</title>.
        val insertAt = when {
            scan.headTagEnd >= 0 -> scan.headTagEnd
            scan.htmlTagEnd >= 0 -> scan.htmlTagEnd
            else -> 0
        }
        return buildString {
            append(html, 0, insertAt)
            append(CLOCK_SCRIPT_TAG)
            append(html, insertAt, html.length)
        }
    }

    /** 最小 tokenizer：不用原文 indexOf，避免误认注释/CDATA/script 代码里的 <head>。 */
    private data class HtmlScan(val headTagEnd: Int, val htmlTagEnd: Int, val alreadyInjected: Boolean)

    /**
     * Walks the text once and jumps over comments, CDATA, declarations and the contents of
     * raw-text elements, so markup-like text inside them is never taken as a tag. An unterminated
     * construct stops the scan and keeps the positions found so far; -1 means not found.
     */
    private fun scanHtml(html: String): HtmlScan {
        var pos = 0
        var headTagEnd = -1
        var htmlTagEnd = -1
        var alreadyInjected = false
        val len = html.length
        while (pos < len) {
            if (html[pos] != '<') { pos++; continue }
            when {
                html.startsWith("<!--", pos) -> {
                    val end = html.indexOf("-->", pos + 4)
                    if (end < 0) break
                    pos = end + 3
                }
                html.regionMatches(pos, "<![CDATA[", 0, 9, ignoreCase = true) -> {
                    val end = html.indexOf("]]>", pos + 9)
                    if (end < 0) break
                    pos = end + 3
                }
                html.startsWith("<!", pos) || html.startsWith("<?", pos) -> {
                    val close = findTagClose(html, pos + 2) ?: break
                    pos = close + 1
                }
                else -> {
                    // Closing tags are only stepped over; only opening tags record positions or
                    // start raw-text skipping.
                    val isClosing = pos + 1 < len && html[pos + 1] == '/'
                    val nameStart = if (isClosing) pos + 2 else pos + 1
                    val nameEnd = skipTagName(html, nameStart)
                    // A < not followed by a name character, as in a < b, is treated as text, and
                    // the scan moves one character on.
                    if (nameEnd <= nameStart) { pos++; continue }
                    val name = html.substring(nameStart, nameEnd).lowercase(Locale.US)
                    val gt = findTagClose(html, nameEnd) ?: break
                    if (!isClosing) {
                        // A slash before > marks a self-closing tag such as <script/>, whose body
                        // is not skipped.
                        val selfClosing = gt > pos && html[gt - 1] == '/'
                        // Any script tag whose src path is the clock path marks the page as
                        // already injected, wherever it appears.
                        if (name == "script" && scriptSrcIsClock(html, nameEnd, gt)) alreadyInjected = true
                        when (name) {
                            "head" -> if (headTagEnd < 0) headTagEnd = gt + 1
                            "html" -> if (htmlTagEnd < 0) htmlTagEnd = gt + 1
                        }
                        val isRawText = name == "script" || name == "style" || name == "textarea" ||
                            name == "title" || name == "noscript"
                        // Contents of script, style, textarea, title and noscript are skipped up
                        // to their closing tag, so a literal <head> inside a script string is
                        // ignored.
                        pos = if (isRawText && !selfClosing) skipRawTextEnd(html, gt + 1, name) else gt + 1
                    } else {
                        pos = gt + 1
                    }
                }
            }
        }
        return HtmlScan(headTagEnd, htmlTagEnd, alreadyInjected)
    }

    /**
     * Matches either a charset attribute or an http-equiv content-type meta whose text contains
     * charset=, with the name in group 1 or group 2; only letters, digits, dot, underscore and
     * hyphen are captured.
     */
    private val META_CHARSET = Regex(
        "<meta\\b[^>]*?(?:charset\\s*=\\s*[\"']?([A-Za-z0-9._-]+)|" +
            "http-equiv\\s*=\\s*[\"']?content-type[\"'][^>]*charset=([A-Za-z0-9._-]+))",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
    )

    /** 依次取显式编码、Content-Type、BOM、meta；都没有时仅在合法 UTF-8 且像 HTML 时用 UTF-8。 */
    internal fun resolveHtmlCharset(encoding: String?, contentType: String?, bytes: ByteArray): Charset? {
        // The first source that names a charset Java supports wins; an unknown name at one step
        // falls through to the next.
        charsetFromName(encoding)?.let { return it }
        charsetFromContentType(contentType)?.let { return it }
        charsetFromBom(bytes)?.let { return it }
        charsetFromMeta(bytes)?.let { return it }
        // The last guess needs both valid UTF-8 and an HTML-looking start, so plain text with no
        // markers resolves to null.
        if (isValidUtf8(bytes) && looksLikeHtml(bytes, StandardCharsets.UTF_8)) {
            return StandardCharsets.UTF_8
        }
        return null
    }

    private fun charsetFromName(name: String?): Charset? {
        val trimmed = name?.trim().orEmpty()
        if (trimmed.isEmpty()) {
            return null
        }
        // Charset.forName throws for illegal or unsupported names, and both cases become null.
        return try {
            Charset.forName(trimmed)
        } catch (_: Exception) {
            null
        }
    }

    private fun charsetFromContentType(contentType: String?): Charset? {
        if (contentType == null) {
            return null
        }
        // The first parameter starting with charset= decides, with surrounding quotes removed:
        // text/html; charset="UTF-8" gives UTF-8, and an unknown name there gives null without
        // looking further.
        for (part in contentType.split(";")) {
            val trimmed = part.trim()
            if (trimmed.startsWith("charset=", ignoreCase = true)) {
                return charsetFromName(
                    trimmed.substringAfter("=").trim().removeSurrounding("\"").removeSurrounding("'")
                )
            }
        }
        return null
    }

    private fun charsetFromBom(bs: ByteArray): Charset? {
        // Recognises only the UTF-8, UTF-16BE and UTF-16LE byte order marks.
        if (bs.size >= 3 && bs[0] == 0xEF.toByte() && bs[1] == 0xBB.toByte() && bs[2] == 0xBF.toByte()) {
            return StandardCharsets.UTF_8
        }
        if (bs.size >= 2 && bs[0] == 0xFE.toByte() && bs[1] == 0xFF.toByte()) {
            return StandardCharsets.UTF_16BE
        }
        if (bs.size >= 2 && bs[0] == 0xFF.toByte() && bs[1] == 0xFE.toByte()) {
            return StandardCharsets.UTF_16LE
        }
        return null
    }

    private fun charsetFromMeta(bs: ByteArray): Charset? {
        // The first 4096 bytes are read as ISO-8859-1, which maps each byte to one char and never
        // fails, so an ASCII meta tag is found whatever the real encoding.
        val window = String(bs, 0, minOf(bs.size, 4096), StandardCharsets.ISO_8859_1)
        val match = META_CHARSET.find(window) ?: return null
        val name = match.groupValues[1].ifEmpty { match.groupValues[2] }
        return charsetFromName(name)
    }

    /**
     * A strict decoder that reports malformed and unmappable input; any exception means not valid
     * UTF-8, and an empty array counts as valid.
     */
    private fun isValidUtf8(bs: ByteArray): Boolean = try {
        StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bs))
        true
    } catch (_: Exception) {
        false
    }

    private fun skipRawTextEnd(html: String, from: Int, tagName: String): Int {
        // Searches case-insensitively for the closing tag and accepts it only when followed by >,
        // whitespace or end of text, so </scripts does not end a script. A missing close returns
        // html.length, which ends the scan.
        val closing = "</$tagName"
        var search = from
        while (search < html.length) {
            val idx = html.indexOf(closing, search, ignoreCase = true)
            if (idx < 0) return html.length
            val after = idx + closing.length
            if (after >= html.length || html[after] == '>' || html[after].isWhitespace()) {
                val gt = findTagClose(html, after) ?: return html.length
                return gt + 1
            }
            search = after
        }
        return html.length
    }

    private fun skipTagName(html: String, from: Int): Int {
        // Tag names may contain letters, digits, hyphen and colon; the result is the first index
        // past the name.
        var i = from
        while (i < html.length) {
            val ch = html[i]
            if (!(ch.isLetterOrDigit() || ch == '-' || ch == ':')) break
            i++
        }
        return i
    }

    /** 从 from 起找当前标签的 '>'，跳过引号内的 '>'；未闭合返回 null。 */
    private fun findTagClose(html: String, from: Int): Int? {
        // Example: in <a title="x>y"> the > inside the quotes is skipped, and the index of the
        // final > is returned.
        var quote: Char? = null
        var i = from
        while (i < html.length) {
            val c = html[i]
            when {
                quote != null -> if (c == quote) quote = null
                c == '"' || c == '\'' -> quote = c
                c == '>' -> return i
            }
            i++
        }
        return null
    }

    /**
     * Accepts double-quoted, single-quoted or unquoted values; only the first match inside the tag
     * is used.
     */
    private val SRC_ATTR = Regex("src\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))", RegexOption.IGNORE_CASE)

    /** 只认 path 等于时钟脚本路径的 src：相对形式先归一化，query/hash 不影响。 */
    private fun scriptSrcIsClock(html: String, from: Int, to: Int): Boolean {
        // from is the end of the tag name and to the closing >, so only the attribute text is
        // searched.
        if (from >= to) return false
        val m = SRC_ATTR.find(html.substring(from, to)) ?: return false
        val src = m.groupValues[1].ifEmpty { m.groupValues[2] }.ifEmpty { m.groupValues[3] }
        return clockSrcPath(src) == CLOCK_JS_PATH
    }

    private fun clockSrcPath(src: String): String? {
        val trimmed = src.trim()
        if (trimmed.isEmpty()) return null
        return try {
            val uri = if (trimmed.startsWith("http://") || trimmed.startsWith("https://") || trimmed.startsWith("/")) {
                URI(trimmed)
            } else {
                URI("https://local.invalid/$trimmed")   // 相对形式 → 归一化为 path
            }
            uri.path
        } catch (_: Exception) {
            // If the text is not a valid URI, the path is taken as everything before ? or #.
            trimmed.substringBefore('?').substringBefore('#')
        }
    }

    /**
     * Escapes the characters that could end or break a double-quoted attribute, with & first so
     * the later entities are not escaped twice.
     */
    private fun htmlAttribute(value: String): String = value
        .replace("&", "&amp;")
        .replace("\"", "&quot;")
        .replace("'", "&#39;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")

    private fun jsStringLiteral(value: String): String {
        val sb = StringBuilder("\"")
        for (ch in value) {
            when (ch) {
                '\\' -> sb.append("\\\\")
                '"' -> sb.append("\\\"")
                '\'' -> sb.append("\\'")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\u2028' -> sb.append("\\u2028")
                '\u2029' -> sb.append("\\u2029")
                '<' -> sb.append("\\u003c")
                '>' -> sb.append("\\u003e")
                '&' -> sb.append("\\u0026")
                else -> if (ch.code < 0x20) sb.append("\\u").append(ch.code.toString(16).padStart(4, '0')) else sb.append(ch)
            }
        }
        sb.append("\"")
        return sb.toString()
    }


    /**
     * Runs the patch script in the document currently loaded and affects only that document; a
     * RuntimeException from evaluateJavascript is swallowed.
     */
    @JvmStatic
    fun inject(view: WebView?) {
        if (view == null) {
            return
        }
        try {
            view.evaluateJavascript(webClockPatchScript(), null)
        } catch (_: RuntimeException) {
        }
    }

    /**
     * 主 frame HTML：读取系统响应正文，注入时钟脚本后替换响应体；
     * 超出上限或读取失败时回放已读部分，原样透传。
     */
    @JvmStatic
    fun injectIntoResponse(
        request: WebResourceRequest?,
        response: WebResourceResponse?,
    ): WebResourceResponse? {
        // A null response stays null, and every other early exit returns the same response object
        // untouched.
        response ?: return null
        val originalUrl = request?.url?.toString()
        if (
            !shouldRewriteDocument(originalUrl, request?.isForMainFrame == true, request?.method)
        ) {
            return response
        }
        // Only the mime type is checked here; the charset is looked up first in response.encoding
        // below.
        val contentType = response.mimeType.orEmpty()
        if (!isHtmlMime(contentType)) {
            return response
        }
        val stream = response.data ?: return response
        // The buffer lives outside the try, so the bytes already read can be replayed if reading
        // or decoding throws.
        val buffer = ByteArrayOutputStream()
        return try {
            val read = readAtMost(stream, MAX_HTML_BYTES, buffer)
            // Too large: the prefix and overflow are replayed in front of the rest of the original
            // stream, unmodified.
            if (!read.complete) return copyResponse(response, replayUnread(read, stream))
            // Read to its end, the original stream is closed; the bytes go on in a new one.
            stream.close()
            val charset = resolveHtmlCharset(response.encoding, contentType, read.bytes)
                ?: return copyResponse(response, ByteArrayInputStream(read.bytes))
            val html = String(read.bytes, charset)
            val injected = injectIntoHtml(html)
            // The new body is encoded with the same charset used to decode it.
            copyResponse(response, ByteArrayInputStream(injected.toByteArray(charset)))
        } catch (_: Exception) {
            copyResponse(
                response,
                SequenceInputStream(ByteArrayInputStream(buffer.toByteArray()), stream),
            )
        }
    }

    /**
     * Keeps the original mime, encoding, status, headers and reason and swaps only the body
     * stream; a blank reason becomes OK.
     */
    private fun copyResponse(
        response: WebResourceResponse,
        stream: InputStream,
    ): WebResourceResponse = webResponse(
        response.mimeType,
        response.encoding,
        response.statusCode,
        response.reasonPhrase?.takeIf { it.isNotBlank() } ?: "OK",
        response.responseHeaders ?: emptyMap(),
        stream,
    )

    /** 兼容旧 minSdk / 无 request 回调路径：不读流，只按 URL 返回时钟脚本。 */
    @JvmStatic
    fun intercept(url: String?): WebResourceResponse? = clockScriptResponse(url)

    /** shouldInterceptRequest(request)。 */
    @JvmStatic
    fun intercept(request: WebResourceRequest?): WebResourceResponse? = intercept(null, request)

    /** shouldInterceptRequest(view, request)。 */
    @JvmStatic
    fun intercept(view: WebView?, request: WebResourceRequest?): WebResourceResponse? =
        clockScriptResponse(request?.url?.toString())

    /** shouldInterceptRequest(view, url)。 */
    @JvmStatic
    fun intercept(view: WebView?, url: String?): WebResourceResponse? = clockScriptResponse(url)

    /**
     * Every intercept overload ends here. A request is answered only when its path is exactly
     * CLOCK_JS_PATH and its url is on an allowlisted HTTPS host; anything else returns null, so
     * WebView loads it normally.
     */
    private fun clockScriptResponse(url: String?): WebResourceResponse? {
        if (!shouldServeClockScript(url)) return null
        // The script is generated per request with the current time embedded, which is why the
        // response is marked no-store.
        val payload = webClockPatchScript().toByteArray(StandardCharsets.UTF_8)
        return webResponse(
            "application/javascript",
            "utf-8",
            200,
            "OK",
            mapOf(
                "Content-Type" to "application/javascript; charset=utf-8",
                "Cache-Control" to "no-store",
            ),
            ByteArrayInputStream(payload),
        )
    }

    /**
     * Both checks are needed: the path check alone would serve the script on any host.
     */
    internal fun shouldServeClockScript(url: String?): Boolean =
        isClockScriptUrl(url) && isInjectableDocumentUrl(url)

    internal fun isClockScriptUrl(url: String?): Boolean {
        if (url.isNullOrEmpty()) return false
        return try {
            // Query and fragment are ignored, so /__tapsdk_web_clock__.js?v=1 also matches; a
            // malformed url does not.
            URI(url).path == CLOCK_JS_PATH
        } catch (_: Exception) {
            false
        }
    }

    /** 默认取当前校准时间。 */
    internal fun webClockPatchScript(
        tapTime: Long = TapTime.currentTimeInMillis
    ): String {
        // The generated script always refreshes window.__TAPSDK_WEB_CLOCK__ with tapTime and the
        // current performance.now(), but the PATCHED flag means Date is replaced only once per
        // page. now() asks the native bridge on first use and then at most once per 250 ms of
        // performance time, otherwise extrapolating: tapTime 1000 with originPerf 50 gives 1250 at
        // performance time 300. TapDate shares Date's prototype so instanceof Date still holds,
        // and it returns a string when called without new.
        return """
            (function(){
              try {
                var tapTime = $tapTime;
                var originPerf = (typeof performance !== "undefined" && performance.now) ? performance.now() : 0;
                window.__TAPSDK_WEB_CLOCK__ = {
                  tapTime: tapTime,
                  originPerf: originPerf,
                  nativeSynced: false
                };
                if (window.__TAPSDK_WEB_CLOCK_PATCHED__) return;
                window.__TAPSDK_WEB_CLOCK_PATCHED__ = true;
                var NativeDate = Date;
                function now() {
                  var state = window.__TAPSDK_WEB_CLOCK__;
                  var p = (typeof performance !== "undefined" && performance.now) ? performance.now() : 0;
                  try {
                    if (window.TapSDKTime && window.TapSDKTime.now) {
                      if (!state.nativeSynced || (p - state.originPerf) > 250) {
                        var nativeNow = Number(window.TapSDKTime.now());
                        if (!isNaN(nativeNow)) {
                          state.tapTime = nativeNow;
                          state.originPerf = p;
                          state.nativeSynced = true;
                          return nativeNow;
                        }
                      }
                    }
                  } catch (e) {}
                  return state.tapTime + (p - state.originPerf);
                }
                function TapDate(a, b, c, d, e, f, g) {
                  var date;
                  if (this instanceof TapDate || this instanceof NativeDate) {
                    switch (arguments.length) {
                      case 0: date = new NativeDate(now()); break;
                      case 1: date = new NativeDate(a); break;
                      case 2: date = new NativeDate(a, b); break;
                      case 3: date = new NativeDate(a, b, c); break;
                      case 4: date = new NativeDate(a, b, c, d); break;
                      case 5: date = new NativeDate(a, b, c, d, e); break;
                      case 6: date = new NativeDate(a, b, c, d, e, f); break;
                      default: date = new NativeDate(a, b, c, d, e, f, g);
                    }
                    return date;
                  }
                  return (new NativeDate(now())).toString();
                }
                TapDate.now = now;
                TapDate.parse = NativeDate.parse;
                TapDate.UTC = NativeDate.UTC;
                TapDate.prototype = NativeDate.prototype;
                Date = TapDate;
              } catch (e) {}
            })();
        """.trimIndent()
    }
}
