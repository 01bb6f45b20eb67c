// Stand-in for the app's server: request/response helpers and the one small router.
package stub

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import java.time.Instant
import java.time.temporal.ChronoUnit

/** A failure the handler raises; becomes {"error", "code"} with this status. */
class ApiError(val code: Int, message: String) : Exception(message)

fun fail(code: Int, msg: String): Nothing = throw ApiError(code, msg)

class Resp(val code: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8")

fun jsonResp(el: JsonElement, code: Int = 200) = Resp(code, el.toString().toByteArray())

/** One call: path params, query, JSON body and the signed-in account (null on public routes). */
class Call(
    val method: String,
    val params: Map<String, String>,
    val query: Map<String, String>,
    val raw: ByteArray,
    val contentType: String?,
    val me: Account?,
    val session: Sess?,
) {
    val body: JsonObject by lazy {
        if (raw.isEmpty()) JsonObject(emptyMap())
        else runCatching { JSON.parseToJsonElement(raw.decodeToString()) as JsonObject }
            .getOrElse { fail(400, "invalid JSON body") }
    }
    val user: Account get() = me ?: fail(401, "unauthorized")
    fun id(name: String = "id"): Int = params[name]?.toIntOrNull() ?: fail(404, "not found")
    fun str(key: String): String? = (body[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull
    fun need(key: String): String = str(key)?.trim()?.takeIf { it.isNotEmpty() } ?: fail(422, "invalid: $key required")
    fun int(key: String): Int? = (body[key] as? JsonPrimitive)?.intOrNull
    fun bool(key: String): Boolean? = (body[key] as? JsonPrimitive)?.booleanOrNull
    fun ints(key: String): List<Int> = (body[key] as? JsonArray)?.mapNotNull { it.jsonPrimitive.intOrNull } ?: emptyList()
    fun q(key: String): String? = query[key]?.takeIf { it.isNotBlank() }
}

/** Routes "/api/rooms/{id}/messages"-style patterns; 404 on no path, 405 on a path without the method. */
class Router {
    private class Route(val method: String, val parts: List<String>, val auth: Boolean, val h: (Call) -> Any)
    private val routes = ArrayList<Route>()

    fun add(method: String, pattern: String, auth: Boolean = true, h: (Call) -> Any) {
        routes += Route(method, pattern.trim('/').split('/'), auth, h)
    }

    class Match(val auth: Boolean, val params: Map<String, String>, val h: (Call) -> Any)

    /** null = no such path; a Match with null handler is never returned: 405 is raised. */
    fun find(method: String, path: String): Match? {
        val segs = path.trim('/').split('/')
        var pathSeen = false
        for (r in routes) {
            if (r.parts.size != segs.size) continue
            val params = HashMap<String, String>()
            val ok = r.parts.indices.all { i ->
                val p = r.parts[i]
                if (p.startsWith("{")) { params[p.trim('{', '}')] = segs[i]; true } else p == segs[i]
            }
            if (!ok) continue
            pathSeen = true
            if (r.method == method) return Match(r.auth, params, r.h)
        }
        if (pathSeen) fail(405, "method not allowed")
        return null
    }
}

// ---- JSON building: obj("k" to v, ...) turns Kotlin values into JSON ----

fun js(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to js(it.value) })
    is Iterable<*> -> JsonArray(v.map { js(it) })
    else -> JsonPrimitive(v.toString())
}

fun obj(vararg kv: Pair<String, Any?>): JsonObject = JsonObject(kv.associate { it.first to js(it.second) })

val OK = obj("ok" to true)

fun now(): Instant = Instant.now().truncatedTo(ChronoUnit.SECONDS)
fun iso(t: Instant = now()): String = t.toString()
