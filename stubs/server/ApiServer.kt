// Replacement for the app's REST server (network/ServerInterface.java) and for the host of its
// legal pages (Constants.Legal.baseUrl): a small in-memory server on the JDK's HttpServer.
//
// Start: ApiServer.main (system properties `server.port`, default 8089, and `server.data`, default
// stubs/server/data), or ApiServer().start(port) / stop() from a test (port 0 picks a free port).
// Data files in the data folder: accounts.json (sign-in directory: facebookId, googleCode, name,
// likes; staff entries also carry a fixed id and role), interests.json, greets.json, config.json
// (min/max interests, nearby and venue radius), communities.json (topics, communities with their
// manager, join/info HTML, status texts, support user), venues.json, tc.html, privacy.html.
//
// Every API answer is the Response envelope {"error":..,"result":..}; the caller is named by the
// x-skill-token header that /login handed out. Besides the app's routes it has the manager's tool:
//   POST /manager/community/{communityId}/member/{userId}/status  body {"status":"joined"}
//   (joined, rejected or banned; x-skill-token of that community's manager, who signs in through
//   /login like anyone else, e.g. {"fbId":"2001"}). Answer: {"message": <the status message>}.
// Pictures: /img/{name}.png (a plain placeholder of one colour) and /userpic/{key} (uploads).
package server

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.meldevel.common.CommunityStatus
import com.meldevel.common.CommunityStatusItem
import com.meldevel.common.MessageTypes
import com.meldevel.common.reduceAccuracy
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Date
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.CRC32
import java.util.zip.Deflater
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class ApiServer(private val dataDir: File = File(System.getProperty("server.data", "stubs/server/data"))) {

    class ApiError(val status: Int, override val message: String, val userMessage: String = message) : Exception(message)

    // Data files
    class Account(val facebookId: String = "", val googleCode: String = "", val id: String? = null, val role: String? = null,
                  val name: String = "", val intro: String = "", val interests: List<String> = listOf(), val likes: List<String> = listOf())
    class Interest(val id: String = "", val name: String = "", val weight: Double? = 0.0)
    class Greet(val interestId: String = "", val text: String = "")
    class Config(val minInterests: Int = 1, val maxInterests: Int = 5, val nearbyRadiusMeters: Double = 5000.0, val venueRadiusMeters: Double = 50000.0)
    class Community(val id: String = "", val name: String = "", val logo: String = "", val topicIds: List<String> = listOf(),
                    val managerId: String = "", val joinHtml: String = "", val infoHtml: String = "")
    class Communities(val supportUserId: String? = null, val topics: List<Interest> = listOf(), val statusTexts: Map<String, String> = mapOf(),
                      val communities: List<Community> = listOf())
    class VenueData(val id: String = "", val name: String = "", val type: String = "place", val latitude: Double = 0.0, val longitude: Double = 0.0,
                    val address: String? = null, val interests: List<String> = listOf(), val contacts: Map<String, String>? = null,
                    val pictures: List<String> = listOf(), val hours: Map<String, String>? = null,
                    val startsInHours: Int? = null, val durationHours: Int? = null)

    // State
    class User(val id: String, val account: Account) {
        var interests: List<String> = account.interests
        var intro: String = account.intro
        var userpic: String = "img/user-${account.facebookId}.png"
        var lat: Double? = null
        var lon: Double? = null
        var lastSeen = System.currentTimeMillis()
        var pushToken: String? = null
        var campaign: String? = null
        val ignored = HashSet<String>()
        val communities = HashMap<String, CommunityStatus>()
    }

    /** Field names are those of the app's UserMessage. */
    class Message(val id: String, val userId1: String, val dialogId: String, val userId2: String, val timestamp: Date,
                  val venueId: String?, val type: Int, val text: String, val communityId: String?, val communityStatus: String?)

    class Dialog(val id: String, val a: String, val b: String) {
        val messages = ArrayList<Message>()
        val unread = HashMap<String, Int>()
        var communityId: String? = null
        fun other(me: String) = if (a == me) b else a
    }

    val gson: Gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").disableHtmlEscaping().create()
    private inline fun <reified T> data(name: String): T = File(dataDir, name).reader().use { gson.fromJson(it, object : TypeToken<T>() {}.type) }

    private val accounts: List<Account> = data("accounts.json")
    private val interests: List<Interest> = data("interests.json")
    private val greets: List<Greet> = data("greets.json")
    private val config: Config = data("config.json")
    private val communityData: Communities = data("communities.json")
    private val venues: List<VenueData> = data("venues.json")
    private val communities = communityData.communities.associateBy { it.id }

    private val users = LinkedHashMap<String, User>()
    private val tokens = HashMap<String, String>()
    private val dialogs = LinkedHashMap<String, Dialog>()
    private val uploads = HashMap<String, Pair<String, ByteArray>>()
    private val images = HashMap<String, ByteArray>()
    private val seq = AtomicLong()
    private val lock = Any()

    init {
        accounts.filter { it.id != null }.forEach { users[it.id!!] = User(it.id, it) }
    }

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    val port: Int get() = server?.address?.port ?: -1

    /** Starts on 127.0.0.1; port 0 takes a free one. Returns the bound port. */
    fun start(port: Int): Int {
        executor = Executors.newCachedThreadPool { r -> Thread(r, "api-server").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { handle(it) }
            setExecutor(this@ApiServer.executor)
            start()
        }
        return this.port
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    // An id in the manner of the app's CHAR(24) columns: start time in seconds and a random part,
    // as in an ObjectId, so a server started again hands out new ids; then a counter.
    private val idPrefix = "%08x%06x".format(System.currentTimeMillis() / 1000, kotlin.random.Random.nextInt(0x1000000))
    private fun newId() = idPrefix + "%010x".format(seq.incrementAndGet())

    // ---- HTTP ----

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path ?: "/"
            val name = path.substringAfterLast('/')
            val seg = path.split('/').filter { it.isNotEmpty() }
            when {
                name == "tc.html" || name == "privacy.html" -> send(ex, 200, "text/html; charset=utf-8", File(dataDir, name).readBytes())
                seg.size == 2 && seg[0] == "img" -> send(ex, 200, "image/png", synchronized(lock) { images.getOrPut(seg[1]) { png(seg[1]) } })
                seg.size == 2 && seg[0] == "userpic" -> {
                    val up = synchronized(lock) { uploads[seg[1]] } ?: throw ApiError(404, "No picture ${seg[1]}")
                    send(ex, 200, up.first, up.second)
                }
                else -> {
                    val body = ex.requestBody.readBytes()
                    val result = synchronized(lock) { route(ex, seg, body) }
                    sendJson(ex, 200, JsonObject().apply { add("result", gson.toJsonTree(result)) })
                }
            }
        } catch (e: Exception) {
            val err = e as? ApiError ?: ApiError(if (e is IllegalStateException || e is NumberFormatException || e is com.google.gson.JsonParseException) 400 else 500,
                e.toString(), "Something went wrong")
            val error = JsonObject().apply {
                addProperty("message", err.message); addProperty("status", err.status); addProperty("userMessage", err.userMessage)
            }
            sendJson(ex, err.status, JsonObject().apply { add("error", error) })
        } finally {
            ex.close()
        }
    }

    private fun sendJson(ex: HttpExchange, status: Int, json: JsonObject) =
        send(ex, status, "application/json; charset=utf-8", gson.toJson(json).toByteArray())

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun route(ex: HttpExchange, seg: List<String>, body: ByteArray): Any {
        val method = ex.requestMethod.uppercase()
        val q = (ex.requestURI.rawQuery ?: "").split('&').filter { it.contains('=') }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val base = "http://" + (ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:$port")
        val route = "$method /" + seg.joinToString("/")
        if (route == "POST /login") return login(json(body), base)
        if (route == "GET /configuration") return mapOf("minInterests" to config.minInterests, "maxInterests" to config.maxInterests)

        val me = users[tokens[ex.requestHeaders.getFirst("x-skill-token") ?: ""] ?: ""]
            ?: throw ApiError(401, "Unknown or missing token", "Please sign in again")
        me.lastSeen = System.currentTimeMillis()
        val id = seg.getOrNull(1) ?: ""
        return when {
            route == "POST /move" -> json(body).let { setLocation(me, it.num("latitude"), it.num("longitude")); ok() }
            route == "POST /move/nodata" -> { me.lat = null; me.lon = null; ok() }
            route == "GET /alldata" -> { setLocation(me, q["latitude"]?.toDouble(), q["longitude"]?.toDouble()); allData(me, base) }
            route == "GET /interests" -> mapOf("interests" to interests)
            route == "POST /interests" -> updateInterests(me, body)
            route == "GET /greets" -> mapOf("greets" to greets)
            route == "POST /chat/message" -> mapOf("message" to sendMessage(me, json(body)))
            method == "GET" && seg.size == 2 && seg[0] == "chat" -> history(me, user(id), q["lastUpdate"]?.toLong() ?: 0L)
            method == "GET" && seg.size == 3 && seg[0] == "chat" && seg[2] == "read" -> {
                dialogOf(me.id, user(id).id)?.unread?.put(me.id, 0); ok()
            }
            method == "GET" && seg.size == 3 && seg[0] == "user" && seg[2] == "profile" -> mapOf("profile" to profile(user(id), me, base))
            method == "GET" && seg.size == 3 && seg[0] == "user" && seg[2] == "extra" -> extra(me, user(id), base)
            route == "POST /user/intro" -> {
                me.intro = json(body).str("intro") ?: ""; mapOf("profile" to profile(me, me, base))
            }
            route == "POST /user/userpic" -> uploadUserpic(me, ex.requestHeaders.getFirst("Content-Type") ?: "", body, base)
            method == "POST" && seg.size == 3 && seg[0] == "user" && seg[2] == "ignore" -> { me.ignored.add(user(id).id); ok() }
            route == "POST /pushToken/android" -> { me.pushToken = json(body).str("android"); ok() }
            route == "GET /venue/list" -> venueList(q, base)
            method == "GET" && seg.size == 2 && seg[0] == "venue" ->
                mapOf("venue" to venueJson(venues.find { it.id == id } ?: throw ApiError(404, "No venue $id", "This place is not known"), base))
            route == "GET /community/list" -> mapOf(
                "topics" to communityData.topics,
                "communities" to communityData.communities.map { communityJson(it, me, base) },
                "communitySupportUser" to communityData.supportUserId?.let { users[it] }?.let { profile(it, me, base) })
            method == "GET" && seg.size == 3 && seg[0] == "community" && seg[2] == "info" -> community(id).let {
                mapOf("htmlData" to it.infoHtml, "manager" to profile(user(it.managerId), me, base))
            }
            method == "GET" && seg.size == 4 && seg[0] == "community" && seg[2] == "join" && seg[3] == "info" ->
                mapOf("htmlData" to community(id).joinHtml)
            method == "POST" && seg.size == 3 && seg[0] == "community" && seg[2] == "join" -> join(me, community(id), json(body), base)
            method == "GET" && seg.size == 3 && seg[0] == "community" && seg[2] == "alldata" -> communityAllData(me, community(id), base)
            method == "POST" && seg.size == 3 && seg[0] == "community" && seg[2] == "leave" -> {
                val c = community(id)
                switchStatus(me, c, CommunityStatus.LEFT); ok()
            }
            method == "POST" && seg.size == 6 && seg[0] == "manager" && seg[1] == "community" && seg[3] == "member" && seg[5] == "status" ->
                decide(me, community(seg[2]), user(seg[4]), json(body).str("status") ?: "")
            else -> throw ApiError(404, "No route $route")
        }
    }

    private fun json(body: ByteArray) = JsonParser.parseString(String(body).ifBlank { "{}" }).asJsonObject
    private fun JsonObject.str(k: String) = get(k)?.takeIf { !it.isJsonNull }?.asString
    private fun JsonObject.num(k: String) = get(k)?.takeIf { !it.isJsonNull }?.asDouble
    private fun ok() = mapOf("result" to true)
    private fun user(id: String) = users[id] ?: throw ApiError(404, "No user $id", "This person is not known")
    private fun community(id: String) = communities[id] ?: throw ApiError(404, "No community $id", "This community is not known")
    private fun abs(base: String, url: String) = if (url.contains("://")) url else "$base/$url"

    // ---- Accounts and profiles ----

    private fun login(data: JsonObject, base: String): Any {
        val fbId = data.str("fbId").orEmpty()
        val code = data.str("googleToken").orEmpty()
        val account = when {
            fbId.isNotEmpty() -> accounts.find { it.facebookId == fbId }
            code.isNotEmpty() -> accounts.find { it.googleCode == code }
            else -> throw ApiError(400, "Neither fbId nor googleToken given", "Sign-in failed")
        } ?: throw ApiError(401, "No account for ${fbId.ifEmpty { code }}", "This account is not known")
        val user = users.values.find { it.account === account } ?: User(account.id ?: newId(), account).also { users[it.id] = it }
        user.lastSeen = System.currentTimeMillis()
        data.str("campaign")?.takeIf { it.isNotEmpty() }?.let { user.campaign = it }
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = user.id
        return mapOf("token" to token, "profile" to profile(user, user, base))
    }

    private fun profile(u: User, viewer: User, base: String) = mapOf(
        "id" to u.id,
        "name" to u.account.name,
        "displayName" to u.account.name.substringBefore(' '),
        "userpic" to abs(base, u.userpic),
        "userpicLarge" to abs(base, u.userpic),
        "interests" to u.interests,
        "distance" to distance(viewer, u)?.let { reduceAccuracy(it.toInt()) },
        "intro" to u.intro,
        "role" to u.account.role,
        "unreadCount" to (dialogOf(viewer.id, u.id)?.unread?.get(viewer.id) ?: 0)
    )

    private fun updateInterests(me: User, body: ByteArray): Any {
        val ids = JsonParser.parseString(String(body)).asJsonArray.map { it.asString }.distinct()
        ids.find { id -> interests.none { it.id == id } }?.let { throw ApiError(400, "Unknown interest $it", "This interest is not known") }
        me.interests = ids
        return mapOf("interestIds" to ids)
    }

    private fun hidden(a: User, b: User) = b.id in a.ignored || a.id in b.ignored

    private fun isMember(u: User, c: Community) = u.communities[c.id] == CommunityStatus.JOINED || c.managerId == u.id

    private fun extra(me: User, u: User, base: String) = mapOf(
        "likes" to if (u === me) me.account.likes else u.account.likes.filter { it in me.account.likes },
        "lastActivity" to System.currentTimeMillis() - u.lastSeen,
        "commonCommunities" to communityData.communities.filter { isMember(me, it) && isMember(u, it) }.map { communityJson(it, me, base) }
    )

    private fun uploadUserpic(me: User, contentType: String, body: ByteArray, base: String): Any {
        val (type, bytes) = multipartPart(body, contentType, "userpic") ?: throw ApiError(400, "No userpic part", "The picture did not arrive")
        val key = "${me.id}-${seq.incrementAndGet()}.jpg"
        uploads[key] = type to bytes
        me.userpic = "userpic/$key"
        return mapOf("profile" to profile(me, me, base))
    }

    private fun multipartPart(body: ByteArray, contentType: String, name: String): Pair<String, ByteArray>? {
        val boundary = contentType.substringAfter("boundary=", "").substringBefore(';').trim('"', ' ')
        if (boundary.isEmpty()) return null
        val delim = "--$boundary".toByteArray()
        var pos = indexOf(body, delim, 0)
        while (pos >= 0) {
            val start = pos + delim.size
            val next = indexOf(body, delim, start)
            if (next < 0) break
            val sep = indexOf(body, "\r\n\r\n".toByteArray(), start)
            if (sep in start until next) {
                val headers = String(body, start, sep - start, Charsets.ISO_8859_1)
                if (Regex("name=\"?$name\"?(;|\\s|$)").containsMatchIn(headers)) {
                    val type = Regex("(?i)content-type:\\s*([^\\r\\n]+)").find(headers)?.groupValues?.get(1) ?: "image/jpeg"
                    return type to body.copyOfRange(sep + 4, maxOf(sep + 4, next - 2))
                }
            }
            pos = next
        }
        return null
    }

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - pattern.size) {
            for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
            return i
        }
        return -1
    }

    // ---- Location and nearby ----

    private fun setLocation(u: User, lat: Double?, lon: Double?) {
        if (lat != null && lon != null) { u.lat = lat; u.lon = lon }
    }

    private fun meters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = Math.PI / 180
        val h = sin((lat2 - lat1) * r / 2).pow(2) + cos(lat1 * r) * cos(lat2 * r) * sin((lon2 - lon1) * r / 2).pow(2)
        return 2 * 6371000.0 * asin(sqrt(h))
    }

    private fun distance(a: User, b: User): Double? =
        if (a === b || a.lat == null || b.lat == null) null else meters(a.lat!!, a.lon!!, b.lat!!, b.lon!!)

    private fun nearby(me: User) = users.values
        .filter { it !== me && !hidden(me, it) && it.interests.any { i -> i in me.interests } }
        .mapNotNull { u -> distance(me, u)?.takeIf { it <= config.nearbyRadiusMeters }?.let { u to it } }
        .sortedBy { it.second }.map { it.first }

    private fun allData(me: User, base: String): Any {
        val near = nearby(me)
        val mine = myDialogs(me) { true }
        return mapOf(
            "users" to (near + mine.map { user(it.other(me.id)) }).distinct().map { profile(it, me, base) },
            "dialogs" to mine.map { dialogJson(it, me) },
            "nearbyUserIds" to near.map { it.id }
        )
    }

    private fun communityAllData(me: User, c: Community, base: String): Any {
        if (!isMember(me, c)) throw ApiError(403, "Not a member of ${c.id}", "Join this community first")
        val members = users.values.filter { it !== me && it.communities[c.id] == CommunityStatus.JOINED && !hidden(me, it) }
        val mine = myDialogs(me) { it.communityId == c.id }
        return mapOf(
            "users" to (members + user(c.managerId) + mine.map { user(it.other(me.id)) }).distinct().map { profile(it, me, base) },
            "dialogs" to mine.map { dialogJson(it, me) },
            "nearbyUserIds" to members.map { it.id },
            "managerId" to c.managerId
        )
    }

    // ---- Dialogs and messages ----

    private fun dialogOf(a: String, b: String) = dialogs.values.find { (it.a == a && it.b == b) || (it.a == b && it.b == a) }

    private fun myDialogs(me: User, filter: (Dialog) -> Boolean) = dialogs.values
        .filter { (it.a == me.id || it.b == me.id) && it.messages.isNotEmpty() && !hidden(me, user(it.other(me.id))) && filter(it) }
        .sortedByDescending { it.messages.last().timestamp }

    private fun dialogJson(d: Dialog, me: User) = mapOf(
        "id" to d.id,
        "lastMessage" to d.messages.last(),
        "userIds" to listOf(d.other(me.id), me.id),
        "unreadCount" to (d.unread[me.id] ?: 0),
        "communityId" to d.communityId
    )

    private fun post(from: User, to: User, text: String, type: Int, venueId: String?, communityId: String?, status: String? = null): Message {
        val d = dialogOf(from.id, to.id) ?: Dialog(newId(), from.id, to.id).also { dialogs[it.id] = it }
        // Timestamps strictly increase, so a history asked after one message's time never repeats it.
        val now = maxOf(System.currentTimeMillis(), (dialogs.values.mapNotNull { it.messages.lastOrNull()?.timestamp?.time }.maxOrNull() ?: 0L) + 1)
        val m = Message(newId(), from.id, d.id, to.id, Date(now), venueId, type, text, communityId, status)
        d.messages.add(m)
        if (communityId != null) d.communityId = communityId
        d.unread[to.id] = (d.unread[to.id] ?: 0) + 1
        return m
    }

    private fun sendMessage(me: User, req: JsonObject): Message {
        val to = user(req.str("recipientId") ?: "")
        if (to === me) throw ApiError(400, "Message to oneself", "You can't write to yourself")
        if (hidden(me, to)) throw ApiError(403, "Blocked", "This person can't be reached")
        val venueId = req.str("venueId")?.takeIf { it.isNotBlank() }
        if (venueId != null && venues.none { it.id == venueId }) throw ApiError(404, "No venue $venueId", "This place is not known")
        val text = req.str("text").orEmpty()
        if (venueId == null && text.isBlank()) throw ApiError(400, "Empty message", "The message is empty")
        val communityId = req.str("communityId")?.takeIf { it.isNotBlank() }?.also { community(it) }
        return post(me, to, text, if (venueId != null) MessageTypes.VENUE else MessageTypes.TEXT, venueId, communityId)
    }

    private fun history(me: User, u: User, lastUpdate: Long) =
        mapOf("messages" to (dialogOf(me.id, u.id)?.messages ?: listOf()).filter { it.timestamp.time > lastUpdate })

    // ---- Communities ----

    private fun status(u: User, c: Community): CommunityStatusItem = u.communities[c.id] ?: CommunityStatus.NONE

    private fun communityJson(c: Community, me: User, base: String) = mapOf(
        "id" to c.id,
        "name" to c.name,
        "logo" to abs(base, c.logo),
        "state" to status(me, c).id,
        "managerId" to c.managerId,
        "topicIds" to c.topicIds,
        "unreadDialogsCount" to myDialogs(me) { it.communityId == c.id && (it.unread[me.id] ?: 0) > 0 }.size
    )

    private fun switchStatus(u: User, c: Community, to: CommunityStatus) {
        val from = status(u, c)
        if (to !in from.canSwitchTo) throw ApiError(409, "Can't switch ${c.id} from ${from.id} to ${to.id}", "This can't be done for ${c.name} now")
        u.communities[c.id] = to
    }

    private fun statusMessage(from: User, to: User, c: Community, status: CommunityStatus) =
        post(from, to, (communityData.statusTexts[status.id] ?: "%s: ${status.id}").format(c.name), MessageTypes.COMMUNITY_STATUS, null, c.id, status.id)

    private fun join(me: User, c: Community, req: JsonObject, base: String): Any {
        val manager = user(c.managerId)
        val messages = ArrayList<Message>()
        if (req.get("join")?.asBoolean == true && status(me, c) != CommunityStatus.PENDING) {
            switchStatus(me, c, CommunityStatus.PENDING)
            messages.add(statusMessage(me, manager, c, CommunityStatus.PENDING))
        }
        return mapOf("manager" to profile(manager, me, base), "dialogId" to (dialogOf(me.id, manager.id)?.id ?: ""), "messages" to messages)
    }

    private fun decide(me: User, c: Community, member: User, status: String): Any {
        if (c.managerId != me.id) throw ApiError(403, "Not the manager of ${c.id}", "Only the community's manager can decide")
        val to = listOf(CommunityStatus.JOINED, CommunityStatus.REJECTED, CommunityStatus.BANNED).find { it.id == status }
            ?: throw ApiError(400, "Unknown decision '$status'", "Choose joined, rejected or banned")
        switchStatus(member, c, to)
        return mapOf("message" to statusMessage(me, member, c, to))
    }

    // ---- Venues ----

    private fun venueList(q: Map<String, String>, base: String): Any {
        val lat = q["latitude"]?.toDouble() ?: throw ApiError(400, "No latitude")
        val lon = q["longitude"]?.toDouble() ?: throw ApiError(400, "No longitude")
        val wanted = q["interests"].orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        return mapOf("venues" to venues
            .filter { wanted.isEmpty() || it.interests.any { i -> i in wanted } }
            .map { it to meters(lat, lon, it.latitude, it.longitude) }
            .filter { it.second <= config.venueRadiusMeters }
            .sortedBy { it.second }.map { venueJson(it.first, base) })
    }

    private val startTime = System.currentTimeMillis()

    private fun venueJson(v: VenueData, base: String) = mapOf(
        "id" to v.id,
        "name" to v.name,
        "type" to v.type,
        "location" to mapOf("latitude" to v.latitude, "longitude" to v.longitude, "address" to v.address),
        "contacts" to v.contacts,
        "pictures" to v.pictures.map { mapOf("url" to abs(base, it), "size" to "large") },
        "place" to v.hours?.let { h -> mapOf("hours" to h.mapValues { timeSpan(it.value) }) },
        // Event dates are kept relative to the server's start, so they never go stale.
        "event" to v.startsInHours?.let { s ->
            val start = startTime / 3600000 * 3600000 + s * 3600000L
            mapOf("dateStart" to Date(start), "dateEnd" to Date(start + (v.durationHours ?: 2) * 3600000L))
        }
    )

    // The app's Venue.TimeSpan, with the numbers its own parser would derive from "HH:mm-HH:mm".
    private fun timeSpan(span: String): Map<String, Any> {
        val (from, to) = span.split('-').map { it.trim() }
        val (fh, fm) = from.split(':').map { it.toInt() }
        val (th, tm) = to.split(':').map { it.toInt() }
        return mapOf("timeFrom" to from, "timeTo" to to, "fromHours" to fh, "fromMinutes" to fm, "toHours" to th, "toMinutes" to tm, "valid" to true)
    }

    // ---- Placeholder pictures: a PNG of one colour picked from the name ----

    private fun png(name: String, size: Int = 64): ByteArray {
        val h = name.hashCode()
        val rgb = ((96 + (h and 0x7f)) shl 16) or ((96 + ((h shr 8) and 0x7f)) shl 8) or (96 + ((h shr 16) and 0x7f))
        val row = ByteArray(1 + size * 3).also { r -> for (x in 0 until size) { r[1 + x * 3] = (rgb shr 16).toByte(); r[2 + x * 3] = (rgb shr 8).toByte(); r[3 + x * 3] = rgb.toByte() } }
        val raw = ByteArrayOutputStream().apply { repeat(size) { write(row) } }.toByteArray()
        val deflater = Deflater().apply { setInput(raw); finish() }
        val idat = ByteArrayOutputStream().apply { val buf = ByteArray(4096); while (!deflater.finished()) write(buf, 0, deflater.deflate(buf)) }.toByteArray()
        val out = ByteArrayOutputStream()
        fun int(v: Int) = byteArrayOf((v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte())
        fun chunk(type: String, data: ByteArray) {
            out.write(int(data.size)); out.write(type.toByteArray()); out.write(data)
            out.write(int(CRC32().apply { update(type.toByteArray()); update(data) }.value.toInt()))
        }
        out.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        chunk("IHDR", int(size) + int(size) + byteArrayOf(8, 2, 0, 0, 0))
        chunk("IDAT", idat)
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val server = ApiServer()
            val port = server.start(System.getProperty("server.port", "8089").toInt())
            println("Server replacement listening on http://127.0.0.1:$port (data: ${server.dataDir.absolutePath})")
            CountDownLatch(1).await()
        }
    }
}
