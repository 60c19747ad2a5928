// Stand-in for the organisation's web service that sync/HttpRequests.java posts to (one address
// taking the form fields user_id, key, name and data (JSON), answering JSON). It keeps users,
// organisations, rain meters and readings in memory and does the work of each request name the app
// sends. Runs and tests start it on 127.0.0.1 and point the app at it with the system property
// HttpRequests.URL_PROPERTY.
package com.beltelin.weatherstation.server

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date

class ApiServer : AutoCloseable {

    private class User(val password: String, val orgId: String)

    private class Org(val name: String, val key: String) {
        val meters = LinkedHashMap<String, JSONObject>()
        /** Readings by meter, type, interval and datetimestamp. */
        val readings = LinkedHashMap<String, JSONObject>()
    }

    private val users = HashMap<String, User>()
    private val orgs = LinkedHashMap<String, Org>()
    private val random = SecureRandom()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The address to give the app (a free port on 127.0.0.1, picked at start). */
    val url: String get() = "http://127.0.0.1:${http.address.port}/index/api/api_data.php"

    init {
        http.createContext("/") { exchange ->
            val form = String(exchange.requestBody.readBytes()).split("&").associate {
                val pair = it.split("=", limit = 2)
                URLDecoder.decode(pair[0], "UTF-8") to URLDecoder.decode(pair.getOrElse(1) { "" }, "UTF-8")
            }
            val body = synchronized(this) {
                try { answer(form) } catch (e: JSONException) { fail("bad data: ${e.message}") }
            }.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        http.start()
    }

    override fun close() = http.stop(0)

    private fun ok() = JSONObject().put("result", "success")
    private fun fail(message: String) = JSONObject().put("result", "fail").put("message", message)

    /** Time in the app's form, yyyyMMddHHmmss as a number. */
    private fun now() = SimpleDateFormat("yyyyMMddHHmmss").format(Date()).toLong()

    private fun answer(form: Map<String, String>): JSONObject {
        val name = form["name"]
        val data = form["data"] ?: "{}"
        if (name == "pf_user_create") return createUser(JSONObject(data))

        val user = users[form["user_id"]]
        if (user == null || user.password != form["key"]) return fail("wrong user or password")
        // Every object of the request names the organisation and its key.
        val objects = if (name == "pf_rainmeters_upload") JSONArray(data) else JSONArray().put(JSONObject(data))
        val org = orgs[user.orgId]!!
        for (i in 0 until objects.length()) {
            val o = objects.getJSONObject(i)
            if (o.optString("pf_org_id") != user.orgId || o.optString("pf_org_key") != org.key) {
                return fail("wrong organisation or key")
            }
        }
        val d = objects.getJSONObject(0)
        return when (name) {
            "pf_request_id" -> requestId(org, d)
            "pf_rainmeters_upload" -> { for (i in 0 until objects.length()) uploadMeter(org, objects.getJSONObject(i)); ok() }
            "pf_rainmeters_download" -> ok().put("data", JSONArray(org.meters.values))
            "pf_rainmeterdata_upload" -> uploadReadings(org, d.getJSONArray("entries"))
            "pf_rainmeterdata_download" -> ok().put("data", JSONArray(org.readings.values.filter {
                it.getString("pf_rain_id") == d.getString("pf_rain_id") && it.getLong("received") >= d.optLong("pf_last_download")
            }.drop(d.optInt("sel_offset"))))
            else -> fail("unknown request")
        }
    }

    /** A new user with a new organisation; answers the organisation's id and key. */
    private fun createUser(d: JSONObject): JSONObject {
        val userId = d.getString("user_id")
        if (users.containsKey(userId)) return fail("user exists")
        val orgId = (orgs.size + 1).toString()
        val key = (1..16).map { "0123456789abcdef"[random.nextInt(16)] }.joinToString("")
        orgs[orgId] = Org(d.getString("pf_org_name"), key)
        users[userId] = User(d.getString("password"), orgId)
        return ok().put("data", JSONArray().put(orgId).put(key))
    }

    /** Without pf_rain_id issues a new meter id; with one, says whether it exists (and records it if not). */
    private fun requestId(org: Org, d: JSONObject): JSONObject {
        val asked = d.optString("pf_rain_id")
        fun known(id: String) = orgs.values.any { it.meters.containsKey(id) }
        val exists = asked.isNotEmpty() && known(asked)
        var id = asked
        while (id.isEmpty() || asked.isEmpty() && known(id)) {
            id = (1..4).map { "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"[random.nextInt(36)] }.joinToString("")
        }
        if (!exists) org.meters[id] = newMeter(id, d)
        return ok().put("pf_rain_id", id)
            .put("data", JSONObject().put("pf_rain_id", id).put("pf_exists", if (exists) "YES" else "NO"))
    }

    private val fields = listOf("pf_rain_name", "pf_update_type", "pf_status", "pf_location", "pf_battery",
        "pf_version", "pf_memory", "pf_cell_num", "pf_cell_data")

    /** A meter with every field the app's merge reads; no field has a time stamp yet. */
    private fun newMeter(id: String, d: JSONObject): JSONObject {
        val meter = JSONObject().put("pf_rain_id", id).put("pf_rain_name", d.optString("pf_rain_name"))
            .put("pf_update_type", "").put("pf_status", "OK").put("pf_x", 0.0).put("pf_y", 0.0).put("pf_battery", 0)
            .put("pf_version", d.optString("pf_version")).put("pf_memory", 0).put("pf_cell_num", "").put("pf_cell_data", 0)
        for (f in fields) meter.put(f + "_dts", 0L)
        return meter
    }

    /** Stores each field sent with a time stamp newer than the stored one. */
    private fun uploadMeter(org: Org, e: JSONObject) {
        val id = e.getString("pf_rain_id")
        if (!org.meters.containsKey(id) && orgs.values.any { it.meters.containsKey(id) }) return
        val meter = org.meters.getOrPut(id) { newMeter(id, JSONObject()) }
        for (f in fields) {
            if (!e.has(f + "_dts") || e.getLong(f + "_dts") <= meter.getLong(f + "_dts")) continue
            when (f) {
                "pf_location" -> meter.put("pf_x", e.getDouble("pf_x")).put("pf_y", e.getDouble("pf_y"))
                "pf_battery", "pf_memory", "pf_cell_data" -> meter.put(f, e.getInt(f))
                else -> meter.put(f, e.getString(f))
            }
            meter.put(f + "_dts", e.getLong(f + "_dts"))
        }
    }

    /** Stores each reading unless a newer one for the same meter, type, interval and time is kept. */
    private fun uploadReadings(org: Org, entries: JSONArray): JSONObject {
        for (i in 0 until entries.length()) {
            val e = entries.getJSONObject(i)
            val key = listOf("pf_rain_id", "pf_rain_type", "pf_rain_interval", "datetimestamp").joinToString("|") { e.getString(it) }
            val kept = org.readings[key]
            if (kept != null && kept.getLong("pf_last_updated") >= e.getLong("last_updated")) continue
            org.readings[key] = JSONObject().put("pf_rain_id", e.getString("pf_rain_id"))
                .put("pf_rain_type", e.getString("pf_rain_type")).put("pf_rain_interval", e.getString("pf_rain_interval"))
                .put("datetimestamp", e.getLong("datetimestamp")).put("pf_last_updated", e.getLong("last_updated"))
                .put("pf_value", e.getInt("pf_value")).put("pf_x_his", e.optString("pf_x_his"))
                .put("pf_y_his", e.optString("pf_y_his")).put("received", now())
        }
        return ok().put("count", entries.length())
    }
}
