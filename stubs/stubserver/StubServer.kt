// Stand-in for the billing server the SDK calls (checkout, payments, products, orders, compliance, moment notices).
// Plain JVM code (the JDK's HttpServer and kotlinx-serialization-json): state in memory, catalogue from catalog.json.
// It answers unpaid: only a test's own call (markTransactionPaid / markOrderPaid) makes a transaction or order paid.
// Run alone: mvn -q exec:java -Dexec.mainClass=stubserver.StubServerKt -Dexec.args=8787
package stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** One request as the server saw it; header names in lower case, body {} when there is none. */
class StubRequest(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val body: JsonObject,
)

private class ApiError(val status: Int, val key: String, msg: String, val code: Int = status) : Exception(msg)

// com.taptap.payment.protocol.error.ErrorCode values, sent as "code" with the "business_error" key.
private const val NOT_SUPPORT_PAYMENT = 5
private const val ITEM_NOT_FOUND = 100001
private const val ORDER_NOT_FOUND = 100004
private const val PAYMENT_ALREADY_PAID = 100006
private const val ORDER_VERIFY_ERROR = 100018

// TapTapTransaction.TransactionState and PurchaseInternalBean.State codes.
private const val PROCESSING = 10
private const val SUCCESS = 11
private const val FAILURE = 12
private const val REFUND_SUCCESS = 21
private const val PENDING = 2
private const val PAID = 3
private const val COMPLETED = 4
private const val TIMEOUT = 5
private const val REFUNDED = 21

private fun business(code: Int, msg: String, status: Int = 400) = ApiError(status, "business_error", msg, code)
private fun missing(key: String) = ApiError(400, "invalid_request", "missing $key")
private fun need(value: String?, key: String) = value?.takeIf { it.isNotEmpty() } ?: throw missing(key)
private fun now() = System.currentTimeMillis() / 1000
private fun rnd() = UUID.randomUUID().toString().replace("-", "")
private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content?.takeIf { it.isNotEmpty() }
private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
private fun sha256(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

private class Tx(val id: String, val ref: String, val type: String, val price: JsonElement, val description: String?, val extra: String?) {
    val created = now()
    var updated = created
    var status = PROCESSING
        set(value) { field = value; updated = now() }
    var method: String? = null
    var methodType: String? = null
    var methodHash: String? = null
    var returnUrl: String? = null
    var deviceData: String? = null
    var authNonce: String? = null
}

private class Order(val id: String, val product: JsonObject, val extra: String?, val token: String, val txId: String) {
    // (client_id, open_id) of the account whose token created it, once known
    var owner: Pair<String, String>? = null
    var state = PENDING
    var purchaseTime: Long? = null
    val orderToken = rnd()
    val purchaseToken = rnd()
}

class StubServer(dataFile: File = DEFAULT_DATA) {
    companion object {
        val DEFAULT_DATA = File("stubs/stubserver/catalog.json")
    }

    private val catalog = Json.parseToJsonElement(dataFile.readText()).jsonObject
    private val products = catalog.getValue("products").jsonArray.map { it.jsonObject }.associateBy { it.str("id")!! }
    private val methods = catalog.getValue("methods").jsonObject
    private val providers = catalog.getValue("providers").jsonObject
    private val txs = LinkedHashMap<String, Tx>()
    private val orders = LinkedHashMap<String, Order>()
    // access token -> (client_id, open_id) last given with it in a query
    private val accounts = HashMap<String, Pair<String, String>>()
    private val posts = ArrayList<JsonElement>()
    // client_id -> number of posts when its moment page was last shown
    private val seenPosts = HashMap<String, Int>()
    private val lastRequests = HashMap<String, StubRequest>()
    // path -> message of the failure its next request answers (failNext)
    private val failures = HashMap<String, String>()
    private var seq = 1000
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    lateinit var baseUrl: String
        private set

    /** Listens on 127.0.0.1 (port 0: a free one) and returns the base URL, without a trailing slash. */
    fun start(port: Int = 0): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        executor = Executors.newCachedThreadPool { Thread(it, "stub-server").apply { isDaemon = true } }
        s.executor = executor
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        baseUrl = "http://127.0.0.1:${s.address.port}"
        return baseUrl
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    /** Test-only: the transaction becomes SUCCESS, and the PENDING order it pays (if any) PAID. */
    @Synchronized
    fun markTransactionPaid(id: String) {
        val tx = txs[id] ?: error("no transaction $id")
        tx.status = SUCCESS
        orders[tx.ref]?.takeIf { it.state == PENDING }?.let { it.state = PAID; it.purchaseTime = now() }
    }

    /** Test-only: the order becomes PAID and its transaction SUCCESS. */
    @Synchronized
    fun markOrderPaid(orderId: String) = markTransactionPaid((orders[orderId] ?: error("no order $orderId")).txId)

    /** Test-only: the next request to [path] fails as the server's own fault (HTTP 500, "server_error"). */
    @Synchronized fun failNext(path: String) {
        failures[path] = "failing $path once, as asked"
    }

    @Synchronized fun lastRequest(path: String): StubRequest? = lastRequests[path]
    @Synchronized fun lastTransactionId(): String? = txs.keys.lastOrNull()
    @Synchronized fun lastOrderId(): String? = orders.keys.lastOrNull()
    /** The transaction / order as the server would answer it (TapTapTransaction / PurchaseInternalBean JSON). */
    @Synchronized fun transaction(id: String): JsonObject? = txs[id]?.let { txJson(it) }
    @Synchronized fun order(id: String): JsonObject? = orders[id]?.let { orderJson(it) }

    private fun handle(ex: HttpExchange) {
        val (status, type, text) = try {
            val answer = synchronized(this) { read(ex).let { lastRequests[it.path] = it; route(it) } }
            if (answer is String) Triple(200, "text/html", answer) else Triple(200, "application/json", wrap(true, answer as JsonElement))
        } catch (e: ApiError) {
            Triple(e.status, "application/json", wrap(false, errorData(e.code, e.key, e.message)))
        } catch (e: Exception) {
            Triple(500, "application/json", wrap(false, errorData(500, "server_error", e.toString())))
        }
        val bytes = text.toByteArray()
        ex.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun wrap(ok: Boolean, data: JsonElement) =
        buildJsonObject { put("success", ok); put("now", now()); put("data", data) }.toString()

    private fun errorData(code: Int, key: String, msg: String?) = buildJsonObject { put("code", code); put("error", key); put("msg", msg) }

    private fun read(ex: HttpExchange): StubRequest {
        fun dec(s: String) = URLDecoder.decode(s, "UTF-8")
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { dec(it.substringBefore('=')) to dec(it.substringAfter('=', "")) }
        val headers = ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
        val text = ex.requestBody.readBytes().decodeToString()
        val body = if (text.isBlank()) JsonObject(emptyMap()) else try {
            Json.parseToJsonElement(text).jsonObject
        } catch (e: Exception) {
            throw ApiError(400, "invalid_request", "body is not a JSON object")
        }
        return StubRequest(ex.requestMethod, ex.requestURI.path, query, headers, body)
    }

    private fun route(r: StubRequest): Any {
        val p = r.path
        failures.remove(p)?.let { throw ApiError(500, "server_error", it) }
        // checkout/*, iap/* and order/* are the @RequiresAuthorization APIs
        val token = if (listOf("/checkout/", "/iap/", "/order/").any { p.startsWith(it) }) {
            // Any non-empty bearer token is accepted here; nothing checks it against a sign-in,
            // unlike a real authorizing server. Its owner is learned only from the client_id and
            // open_id in the query.
            r.headers["authorization"]?.removePrefix("Bearer")?.trim()
                .takeUnless { it.isNullOrEmpty() } ?: throw ApiError(401, "access_denied", "missing authorization")
        } else ""
        val client = r.query["client_id"]
        val openId = r.query["open_id"]
        if (token.isNotEmpty() && !client.isNullOrEmpty() && !openId.isNullOrEmpty()) {
            accounts[token] = client to openId
            orders.values.filter { it.token == token && it.owner == null }.forEach { it.owner = client to openId }
        }
        val b = r.body
        return when ("${r.method} $p") {
            "GET /checkout/v1/payments-config" -> buildJsonObject {
                putJsonObject("methods") {
                    methods.forEach { (m, v) -> put(m, JsonObject(v.jsonObject.filterKeys { it == "provider" || it == "is_generic" })) }
                }
            }
            "GET /checkout/v1/params" -> buildJsonObject {
                putJsonArray("list") {
                    providers.forEach { (name, v) ->
                        v.jsonObject["params"]?.let { add(buildJsonObject { put("provider", name); put("params", it) }) }
                    }
                }
            }
            "POST /checkout/v1/payments" -> checkout(b)
            "POST /checkout/v1/create" -> {
                methodInfo(need(b.str("method"), "method"))
                val price = b["price"] as? JsonObject ?: throw missing("price")
                val tx = newTx(need(b.str("reference_order_id"), "reference_order_id"), b.str("type") ?: "DEFAULT", price,
                    b.str("description"), b.str("extra"))
                trade(choose(tx, b))
            }
            "POST /checkout/v1/pay" -> {
                val tx = txs[need(b.str("transaction_id"), "transaction_id")] ?: throw notFound(b.str("transaction_id"))
                trade(choose(tx, b))
            }
            "POST /checkout/v1/confirm" -> txJson(findTx(b))
            "POST /checkout/v1/cancel" -> findTx(b).let {
                if (it.status == SUCCESS) throw business(PAYMENT_ALREADY_PAID, "transaction ${it.id} is paid")
                it.status = FAILURE
                txJson(it)
            }
            "POST /checkout/v1/refund" -> findTx(b).let {
                if (it.status != SUCCESS) throw business(ORDER_VERIFY_ERROR, "transaction ${it.id} is not paid")
                it.status = REFUND_SUCCESS
                orders[it.ref]?.state = REFUNDED
                txJson(it)
            }
            "POST /checkout/v1/authorize" -> {
                val nonce = need(b.str("params_nonce"), "params_nonce")
                findTx(b).let { it.authNonce = nonce; it.updated = now(); txJson(it) }
            }
            "GET /iap/v1/products" -> {
                val ids = need(r.query["product_ids"], "product_ids").split(',').filter { it.isNotEmpty() }
                buildJsonObject {
                    putJsonArray("list") {
                        ids.mapNotNull { products[it] }.forEach { add(JsonObject(it - "region" + ("region_id" to it.getValue("region")))) }
                    }
                    putJsonArray("unavailable_product_ids") { ids.filter { it !in products }.forEach { add(JsonPrimitive(it)) } }
                    catalog["app"]?.let { put("app", it) }
                }
            }
            "POST /order/v2/create" -> {
                val id = need(b.str("goods_open_id"), "goods_open_id")
                val product = products[id] ?: throw business(ITEM_NOT_FOUND, "no product $id", 404)
                val orderId = "ord_${++seq}"
                val tx = newTx(orderId, "IAP", product.getValue("price"), product.str("name"), b.str("extra"))
                orderJson(Order(orderId, product, b.str("extra"), token, tx.id).also { it.owner = accounts[token]; orders[orderId] = it })
            }
            "GET /order/v1/detail" -> orderJson(findOrder(r.query["order_id"]))
            "POST /order/v1/finish" -> {
                val o = findOrder(b.str("order_id"))
                if (o.state != PAID || need(b.str("purchase_token"), "purchase_token") != o.purchaseToken) {
                    throw business(ORDER_VERIFY_ERROR, "order ${o.id} is not paid or its purchase token differs")
                }
                o.state = COMPLETED
                orderJson(o)
            }
            "POST /order/v1/close" -> findOrder(b.str("order_id")).let {
                if (it.state == PENDING) { it.state = TIMEOUT; txs[it.txId]?.status = FAILURE }
                orderJson(it)
            }
            "GET /order/v1/unfinished-list" -> {
                val owner = need(client, "client_id") to need(openId, "open_id")
                buildJsonObject {
                    putJsonArray("list") { orders.values.filter { it.state == PAID && it.owner == owner }.forEach { add(orderJson(it)) } }
                }
            }
            "GET /anti-addiction/v1/get-config-by-token" -> {
                val antiToken = r.headers["x-tap-anti-addiction-token"].takeUnless { it.isNullOrBlank() }
                    ?: throw ApiError(401, "access_denied", "missing X-TAP-Anti-Addiction-Token")
                buildJsonObject {
                    put("user_identifier", r.query["user_identifier"].orEmpty())
                    put("platform", r.query["platform"].orEmpty())
                    put("token", antiToken)
                }
            }
            "GET /moment/v1/notice" -> {
                val id = need(client, "client_id")
                buildJsonObject { put("client_id", id); put("unread_count", posts.size - (seenPosts[id] ?: 0)) }
            }
            "GET /moment/v1/page" -> {
                seenPosts[need(client, "client_id")] = posts.size
                "<html><body><h1>Moments: ${esc(r.query["scene"] ?: "home")}</h1>" +
                    posts.joinToString("") { "<p>${esc(it.toString())}</p>" } + "</body></html>"
            }
            "POST /moment/v1/publish" -> {
                if (b.isEmpty()) throw missing("body")
                posts += buildJsonObject { put("id", "post_${++seq}"); b.forEach { (k, v) -> put(k, v) } }
                buildJsonObject { put("id", "post_$seq") }
            }
            else -> if (r.method == "GET" && p.startsWith("/pay/")) payPage(txs[p.removePrefix("/pay/")] ?: throw notFound(p))
            else throw ApiError(404, "not_found", "no such path: ${r.method} $p")
        }
    }

    private fun notFound(id: String?) = business(ORDER_NOT_FOUND, "no transaction or order $id", 404)

    private fun methodInfo(method: String) =
        methods[method.lowercase()]?.jsonObject ?: throw business(NOT_SUPPORT_PAYMENT, "unsupported method $method")

    private fun newTx(ref: String, type: String, price: JsonElement, description: String?, extra: String?) =
        Tx("tx_${++seq}", ref, type, price, description, extra).also { txs[it.id] = it }

    // The method (and what goes with it) the request names, if any.
    private fun choose(tx: Tx, b: JsonObject): Tx {
        val method = b.str("method") ?: return tx
        methodInfo(method)
        tx.method = method
        tx.methodType = b.str("method_type")
        tx.methodHash = b.str("method_hash")
        b.str("params_return_url")?.let { tx.returnUrl = it }
        b.str("device_data")?.let { tx.deviceData = it }
        return tx
    }

    private fun findTx(b: JsonObject): Tx {
        val id = b.str("transaction_id")
        val ref = b.str("reference_order_id")
        val tx = if (id != null) txs[id] else need(ref, "transaction_id").let { r -> txs.values.lastOrNull { it.ref == r } }
        return tx ?: throw notFound(id ?: ref)
    }

    private fun findOrder(id: String?) = orders[need(id, "order_id")] ?: throw notFound(id)

    private fun trade(tx: Tx) = buildJsonObject { put("transaction", txJson(tx)); params(tx)?.let { put("params", it) } }

    // The provider params of the transaction's method: its provider's "params" plus its "trade" templates filled in;
    // a template that fills to "" is left out.
    private fun params(tx: Tx): JsonObject? {
        val conf = providers[methodInfo(tx.method ?: return null).str("provider")]?.jsonObject ?: return null
        val price = tx.price.jsonObject
        val vars = mapOf(
            "base" to baseUrl, "transaction_id" to tx.id, "reference_order_id" to tx.ref,
            "amount" to price.str("amount").orEmpty(), "currency" to price.str("currency").orEmpty(),
            "method" to tx.method.orEmpty(), "method_hash" to tx.methodHash.orEmpty(),
            "return_url" to URLEncoder.encode(tx.returnUrl.orEmpty(), "UTF-8"), "nonce" to rnd().take(16), "now" to now().toString(),
        )
        // The sign is a plain SHA-256 of the sorted variables, made with no merchant secret.
        // Provider signatures such as WeChat Pay's are keyed with a secret.
        val all = vars + ("sign" to sha256(vars.toSortedMap().entries.joinToString("&")))
        return buildJsonObject {
            conf["params"]?.jsonObject?.forEach { (k, v) -> put(k, v) }
            conf["trade"]?.jsonObject?.forEach { (k, v) ->
                Regex("\\{(\\w+)}").replace(v.jsonPrimitive.content) { all[it.groupValues[1]].orEmpty() }
                    .takeIf { it.isNotEmpty() }?.let { put(k, it) }
            }
        }
    }

    // A PaymentMethodBean: the catalogue's entry for the method with the method, price, type and hash.
    private fun methodJson(method: String, price: JsonElement, type: String?, hash: String?) = JsonObject(
        methodInfo(method) + mapOf("method" to JsonPrimitive(method), "price" to price,
            "type" to JsonPrimitive(type ?: "CHECKOUT_PAYMENT")) + listOfNotNull(hash?.let { "method_hash" to JsonPrimitive(it) })
    )

    private fun txJson(tx: Tx) = buildJsonObject {
        put("transaction_id", tx.id)
        put("reference_order_id", tx.ref)
        put("status", tx.status)
        tx.description?.let { put("description", it) }
        put("price", tx.price)
        tx.extra?.let { put("extra", it) }
        put("create_time", tx.created)
        put("update_time", tx.updated)
        tx.method?.let { put("method", methodJson(it, tx.price, tx.methodType, tx.methodHash)) }
        put("type", tx.type)
    }

    private fun orderJson(o: Order) = buildJsonObject {
        val (client, openId) = o.owner ?: ("" to "")
        put("goods_open_id", o.product.str("id"))
        put("quantity", 1)
        o.extra?.let { put("extra", it) }
        put("price", o.product.getValue("price"))
        put("order_id", o.id)
        put("order_token", o.orderToken)
        put("purchase_token", o.purchaseToken)
        o.purchaseTime?.let { put("purchase_time", it) }
        put("state", o.state)
        put("client_id", client)
        put("open_id", openId)
        putJsonObject("region") { put("id", o.product.str("region")) }
        put("transaction_id", o.txId)
    }

    private fun checkout(b: JsonObject): JsonObject {
        val price = b["price"] ?: JsonObject(emptyMap())
        val goods = b["goods_detail"] as? JsonObject ?: JsonObject(emptyMap())
        val region = b.str("reference_order_id")?.let { orders[it] }?.product?.str("region") ?: catalog.str("region")
        return buildJsonObject {
            put("goods_name", goods.str("goods_name").orEmpty())
            put("price", price)
            put("goods_detail", goods)
            putJsonObject("region") { put("id", region) }
            // the method of the latest transaction that chose one (this stand-in serves one player)
            txs.values.mapNotNull { it.method }.lastOrNull()?.let { put("last_used", methodJson(it, price, null, null)) }
            putJsonArray("methods") { methods.keys.forEach { add(methodJson(it, price, null, null)) } }
        }
    }

    // The provider's payment page that a provider URL opens: this stand-in takes no payment there.
    private fun payPage(tx: Tx): String {
        val back = tx.returnUrl?.let { "<a href=\"${esc(it)}\">Back to the app</a>" }.orEmpty()
        return "<html><body><h1>Pay ${esc(tx.price.jsonObject.str("formatted_price").orEmpty())}</h1>" +
            "<p>${esc(tx.description.orEmpty())} (${tx.id}, status ${tx.status})</p>$back</body></html>"
    }
}

/** Runs the stand-in alone: args = [port (default 8787), data file (default stubs/stubserver/catalog.json)]. */
fun main(args: Array<String>) {
    val server = StubServer(args.getOrNull(1)?.let(::File) ?: StubServer.DEFAULT_DATA)
    println("stub server listening at ${server.start(args.getOrNull(0)?.toInt() ?: 8787)}")
    Thread.currentThread().join()
}
