/*
 * Keeps the friends space on the site: it creates an anonymous account, publishes this phone's RSA
 * public key and nickname, and sends or fetches encrypted days. To send a day, seal encrypts the
 * file once with a random AES-GCM key and wraps that key for each chosen friend. To receive,
 * receive asks state for the inbox, downloads each unseen blob and hands it to open with the
 * private key kept in the Android Keystore. Every action is one JSON POST carrying the box id and
 * token from Prefs, so state must have registered the account before the other calls can succeed.
 */
package com.example.pitbox

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import java.io.ByteArrayInputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * L'espace des amis, sur le site : on envoie une journée à des amis précis, par
 * leur code ami.
 *
 * Tout part chiffré : le téléphone produit une clé AES au hasard, chiffre la
 * journée avec (AES-GCM), puis enveloppe cette clé avec la clé PUBLIQUE de chaque
 * ami (RSA-OAEP). Le fichier ne se rouvre qu'avec la clé PRIVÉE, gardée dans
 * l'Android Keystore.
 *
 * Un POST JSON par action, vers "api/amis.php".
 */
object FriendsOnline {

    const val KEEP_DAYS = 30

    /** Préfixe du code ami quand il est mis dans un QR. */
    const val QR_PREFIX = "pitbox-ami:"

    /**
     * 25 × 1024 × 1024 = 26,214,400 bytes; used as the default by percent and fits, and as the
     * fallback quota in parseState.
     */
    const val USER_QUOTA = 25L * 1024 * 1024

    /** L'adresse où l'on poste toutes les actions. */
    private fun api(): String = Site.url("api/amis.php")

    /** Code ami tapé : on récupère PB-7F3K-92 même si on a collé le préfixe QR ou des espaces. */
    fun parseCode(s: String?): String? {
        // The prefix is removed before uppercasing, so only the lowercase prefix is stripped; e.g.
        // " pitbox-ami:pb-7f3k 92" becomes "PB-7F3K-92", and null becomes "" and fails the match.
        val t = (s ?: "").trim().removePrefix(QR_PREFIX).uppercase().replace(" ", "")
        // Returns null unless the whole string is PB, four letters or digits, then two, all
        // uppercase.
        return Regex("^PB-[A-Z0-9]{4}-[A-Z0-9]{2}$").matchEntire(t)?.value
    }

    /** Pourcentage du quota occupé, borné à 0..100. */
    fun percent(used: Long, quota: Long = USER_QUOTA): Int =
        if (quota > 0) ((used * 100 + quota - 1) / quota).toInt().coerceIn(0, 100) else 0

    /** Cette journée tient-elle dans le quota restant. */
    fun fits(used: Long, add: Long, quota: Long = USER_QUOTA): Boolean =
        add > 0 && used + add <= quota

    // ─── données reçues ──────────────────────────────────────────────────────

    data class Friend(
        val box: String,     // 16 hex : le nom du coffre chez le site
        val pseudo: String,  // son pseudo, 40 caractères au plus
        val pub: String,     // sa clé publique RSA, base64 X.509
    )

    /**
     * One day waiting on the site for this phone; key is passed to open together with the
     * downloaded blob.
     */
    data class Inbox(
        val sid: String,
        val from: String,    // son coffre
        val pseudo: String,
        val size: Long,
        val created: Long,
        val key: String,     // la clé AES, enveloppée pour MA clé publique
    )

    /**
     * A day this phone sent; parseState always leaves label empty.
     */
    data class Mine(
        val sid: String,
        val to: List<String>,
        val size: Long,
        val created: Long,
        val label: String,
    )

    /**
     * quota is always positive after parseState.
     */
    data class State(
        val code: String,
        val friends: List<Friend>,
        val inbox: List<Inbox>,
        val mine: List<Mine>,
        val used: Long,
        val quota: Long = USER_QUOTA,
    )

    /**
     * Missing arrays read as empty, but an element that is not an object makes getJSONObject
     * throw; state and cachedFriends catch that.
     */
    fun parseState(o: JSONObject): State {
        fun arr(k: String) = o.optJSONArray(k) ?: JSONArray()
        /**
         * Friends without a 16-char lowercase hex box or with a blank key are dropped, so seal
         * never gets an empty key string from them.
         */
        val friends = arr("friends").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.map {
            Friend(it.optString("box"), it.optString("pseudo").take(40), it.optString("pub"))
        }.filter { it.box.matches(Regex("^[0-9a-f]{16}$")) && it.pub.isNotBlank() }
        /**
         * Inbox entries need a 20-char lowercase hex sid and a wrapped key, otherwise they are
         * skipped.
         */
        val inbox = arr("inbox").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.map {
            Inbox(it.optString("sid"), it.optString("from"), it.optString("pseudo").take(40),
                it.optLong("size"), it.optLong("created"), it.optString("key"))
        }.filter { it.sid.matches(Regex("^[0-9a-f]{20}$")) && it.key.isNotBlank() }
        /**
         * Sent entries are kept unfiltered; a missing "to" array becomes an empty list.
         */
        val mine = arr("mine").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.map {
            val to = it.optJSONArray("to")?.let { a -> (0 until a.length()).map { i -> a.optString(i) } }
            Mine(it.optString("sid"), to ?: emptyList(),
                it.optLong("size"), it.optLong("created"), "")
        }
        /**
         * A quota that is absent, zero or negative falls back to USER_QUOTA.
         */
        return State(o.optString("code"), friends, inbox, mine, o.optLong("used"),
            o.optLong("quota", USER_QUOTA).takeIf { it > 0 } ?: USER_QUOTA)
    }

    // ─── chiffrement ─────────────────────────────────────────────────────────

    private val OAEP = OAEPParameterSpec(
        "SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT)

    /** Chiffre UNE fois, puis enveloppe la clé pour chaque ami. */
    fun seal(plain: ByteArray, to: Map<String, PublicKey>): Pair<ByteArray, Map<String, String>> {
        // A fresh 32-byte key (AES-256) and 12-byte IV per call, shared by every recipient of this
        // one blob.
        val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val gcm = Cipher.getInstance("AES/GCM/NoPadding")
        gcm.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        // The blob is IV then ciphertext plus the 16-byte GCM tag, so its size is plain + 28
        // bytes; open splits it at byte 12.
        val blob = iv + gcm.doFinal(plain)
        // Keys stay indexed by friend box; each value is the same AES key, wrapped with that
        // friend's public key and base64-encoded. An empty map yields a blob with no keys.
        val keys = to.mapValues { (_, pub) ->
            val rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
            // The OAEP spec fixes SHA-256 for the main digest and SHA-1 for MGF1, so both ends
            // agree regardless of the provider defaults.
            rsa.init(Cipher.ENCRYPT_MODE, pub, OAEP)
            Base64.getEncoder().encodeToString(rsa.doFinal(key))
        }
        return blob to keys
    }

    /** L'inverse de seal, avec MA clé privée. */
    fun open(blob: ByteArray, key: String, priv: PrivateKey): ByteArray {
        val rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
        rsa.init(Cipher.DECRYPT_MODE, priv, OAEP)
        // Unwraps the AES key; a key wrapped for another public key makes doFinal throw.
        val aes = rsa.doFinal(Base64.getDecoder().decode(key))
        val gcm = Cipher.getInstance("AES/GCM/NoPadding")
        gcm.init(Cipher.DECRYPT_MODE, SecretKeySpec(aes, "AES"),
            GCMParameterSpec(128, blob.copyOfRange(0, 12)))
        // GCM checks the tag, so a changed blob or wrong key throws instead of returning bytes; a
        // blob shorter than 12 bytes throws in copyOfRange.
        return gcm.doFinal(blob.copyOfRange(12, blob.size))
    }

    /**
     * Expects base64 of an X.509 encoded RSA key, as sent by state; bad input throws.
     */
    fun publicKey(b64: String): PublicKey =
        KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(b64)))

    /**
     * The account exists once state has stored a box id.
     */
    val registered get() = Prefs.str("fo_box").isNotEmpty()
    private val box get() = Prefs.str("fo_box")
    private val token get() = Secrets.open(Prefs.str("fo_token"))

    /** Le pseudo montré aux amis ; à défaut, le pseudo de garage. */
    var pseudo: String
        get() = Prefs.str("fo_pseudo").ifBlank { Prefs.str("pbx_pseudo") }
        set(v) { Prefs.putStr("fo_pseudo", v.trim().take(40)) }

    /** Clé d'échange, dans l'Android Keystore : la privée ne sort jamais du téléphone. */
    private fun keyPair(): Pair<PublicKey, PrivateKey> {
        // load(null) is required before the Keystore can be read.
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val priv = ks.getKey(ALIAS, null) as? PrivateKey
        // A Keystore key pair keeps its certificate, so later calls reuse the same pair and
        // friends' wrapped keys stay openable.
        if (priv != null) return ks.getCertificate(ALIAS).publicKey to priv
        val g = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")
        // SHA-1 is listed next to SHA-256 because the OAEP spec uses SHA-1 for MGF1, and the key
        // only accepts digests declared here.
        g.initialize(KeyGenParameterSpec.Builder(ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setKeySize(2048)
            .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA1)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
            .build())
        val kp = g.generateKeyPair()
        return kp.public to kp.private
    }

    private const val ALIAS = "pitbox_friends"

    /**
     * Returns 2n lowercase hex chars; hex(8) gives the 16-char box that parseState's regex
     * accepts, hex(16) a 32-char token.
     */
    private fun hex(n: Int) = ByteArray(n).also { SecureRandom().nextBytes(it) }
        .joinToString("") { "%02x".format(it) }

    // ─── réseau ──────────────────────────────────────────────────────────────

    /** Un POST JSON ; renvoie le code HTTP et le corps, lu aussi en cas d'erreur. */
    private fun post(body: JSONObject): Pair<Int, ByteArray> {
        val conn = (URL(api()).openConnection() as HttpURLConnection).apply {
            // 15 s to connect, up to 2 minutes to read, to leave room for blob uploads and
            // downloads.
            connectTimeout = 15_000; readTimeout = 120_000; requestMethod = "POST"
            doOutput = true; useCaches = false
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-PitBox-Key", "YOUR_PITBOX_KEY")
        }
        return try {
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // Non-2xx replies are read from errorStream, which may be null and then gives an empty
            // body; network errors throw to the caller.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            code to (stream?.use { it.readBytes() } ?: ByteArray(0))
        } finally { conn.disconnect() }
    }

    private fun call(a: String, extra: JSONObject.() -> Unit = {}): JSONObject? {
        // Every action carries the box id and token; extra runs last and adds the action's own
        // fields.
        val body = JSONObject().put("a", a).put("id", box).put("token", token).apply(extra)
        val (code, bytes) = post(body)
        // Only HTTP 200 counts; anything else is logged and gives null.
        if (code != 200) { RunLog.w("amis", "Site des amis : $a → $code"); return null }
        // A body that is not JSON also gives null.
        return runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.getOrNull()
    }

    /** Incrémenté à chaque état reçu du site. */
    val tick: MutableIntState = mutableIntStateOf(0)

    /** Crée le compte (jamais de nom), garantit la clé, publie le pseudo, remonte l'état. */
    fun state(ctx: Context): State? = runCatching {
        // The first run picks a random box id and token; nothing personal is sent.
        if (!registered) {
            Prefs.putStr("fo_box", hex(8))
            Prefs.putStr("fo_token", Secrets.seal(hex(16)))
            RunLog.i("amis", "Espace des amis : compte créé (numéro au hasard, jamais de nom)")
        }
        val pub = Base64.getEncoder().encodeToString(keyPair().first.encoded)
        // Registers on every call, so the site always holds the current public key and nickname
        // before state is read.
        call("register") { put("pub", pub); put("pseudo", pseudo) } ?: return@runCatching null
        val s = call("state")?.let(::parseState) ?: return@runCatching null
        // Caches the friend code and friends so cachedFriends works offline.
        Prefs.putStr("fo_code", s.code)
        // Le carnet que le site connaît, gardé pour cachedFriends.
        Prefs.putStr("fo_friends", JSONArray(s.friends.map {
            JSONObject().put("box", it.box).put("pseudo", it.pseudo).put("pub", it.pub)
        }).toString())
        tick.intValue++
        s
    }.getOrElse { RunLog.w("amis", "Espace des amis pas joint : ${it.javaClass.simpleName}"); null }

    /** Le carnet, sans toucher au réseau. */
    fun cachedFriends(): List<Friend> = runCatching {
        // Wraps the cached array in a state object so parseState applies the same filters; a bad
        // cache gives an empty list.
        parseState(JSONObject().put("friends",
            JSONArray(Prefs.str("fo_friends").ifEmpty { "[]" }))).friends
    }.getOrDefault(emptyList())

    /** Demande un nouveau code ami au site. */
    fun newCode(): String? = runCatching { call("code_new")?.optString("code") }.getOrNull()

    /**
     * The nickname is saved locally first; a failed send is ignored and the local value is kept.
     */
    fun savePseudo(p: String) { pseudo = p; runCatching { call("pseudo") { put("pseudo", pseudo) } } }

    /** Ajoute un ami par son code ; renvoie son pseudo, ou null si le site refuse. */
    fun add(code: String): String? = runCatching {
        // No response, or a reply without ok = true, gives null; a missing pseudo gives "".
        val r = call("add") { put("code", code) } ?: return@runCatching null
        if (!r.optBoolean("ok")) return@runCatching null
        RunLog.i("amis", "Ami ajouté")
        r.optString("pseudo")
    }.getOrNull()

    /**
     * True whenever the site answers 200 with JSON, whatever that JSON says.
     */
    fun remove(friendBox: String): Boolean = runCatching {
        call("unfriend") { put("box", friendBox) } != null
    }.getOrDefault(false)

    fun unshare(sid: String): Boolean = runCatching {
        call("unshare") { put("sid", sid) } != null
    }.getOrDefault(false)

    /**
     * Chiffre la journée et l'envoie à plusieurs amis d'un coup ; renvoie la
     * réponse du site, ou "failed".
     */
    fun share(ctx: Context, pbx: File, friends: List<Friend>): String = runCatching {
        // The whole file is read into memory; a friend key that fails to parse aborts the share
        // with "failed".
        val plain = pbx.readBytes()
        val pubs = friends.associate { it.box to publicKey(it.pub) }
        val (blob, keys) = seal(plain, pubs)
        val r = call("send") {
            put("to", JSONArray(friends.map { it.box }))
            put("keys", JSONObject(keys))
            put("blob", Base64.getEncoder().encodeToString(blob))
        } ?: return@runCatching "failed"
        // A reply without "res" is reported as "failed".
        val res = r.optString("res", "failed")
        RunLog.i("amis", "Journée mise en ligne pour ${friends.size} ami(s) : $res (${blob.size / 1024} ko)")
        res
    }.getOrElse { RunLog.w("amis", "Partage en ligne impossible : ${it.javaClass.simpleName}"); "failed" }

    // ─── réception ───────────────────────────────────────────────────────────

    @Volatile
    private var lastCheck = 0L

    /**
     * Récupère et importe les journées reçues. Un sid déjà ouvert (parmi les 200
     * derniers) n'est pas téléchargé deux fois.
     */
    /** The sids of the days already received, oldest first (at most the last 200). */
    fun received(): MutableSet<String> = Prefs.str("fo_got").split(',').filter { it.isNotBlank() }.toMutableSet()

    fun receive(ctx: Context, force: Boolean = false): List<String> {
        if (!registered) return emptyList()
        val now = System.currentTimeMillis()
        // At most one check per 10 minutes unless forced; lastCheck is set before the network
        // call, so a failed attempt also waits.
        if (!force && now - lastCheck < 10 * 60_000L) return emptyList()
        lastCheck = now
        val s = state(ctx) ?: return emptyList()
        // A LinkedHashSet keeps insertion order, so takeLast(200) below keeps the most recently
        // opened sids.
        val seen = received()
        val gotOne = mutableListOf<String>()
        val priv = runCatching { keyPair().second }.getOrNull() ?: return emptyList()
        for (entry in s.inbox.filter { it.sid !in seen }) {
            runCatching {
                // Built by hand rather than through call, because the reply is the raw blob and
                // not JSON.
                val body = JSONObject().put("a", "get").put("id", box).put("token", token).put("sid", entry.sid)
                val (code, bytes) = post(body)
                // An error or empty reply leaves the sid unseen, so it is retried on the next
                // check.
                if (code != 200 || bytes.isEmpty()) return@runCatching
                val clear = open(bytes, entry.key, priv)   // AES-GCM : si ça ne s'ouvre pas, c'est illisible
                val journee = PbxImport.read(ByteArrayInputStream(clear)) ?: return@runCatching
                val from = FriendNames.show(FriendNames.all, entry.from, entry.pseudo)
                PbxImport.importFriend(ctx, journee, from.ifBlank { journee.pseudo })
                // Only marked seen after a successful import; an entry that fails to open or read
                // is tried again later.
                seen += entry.sid
                gotOne += entry.pseudo
            }.onFailure { RunLog.w("amis", "Journée reçue illisible : ${it.javaClass.simpleName}") }
        }
        // The list is capped at 200 so the stored string stays bounded.
        Prefs.putStr("fo_got", seen.toList().takeLast(200).joinToString(","))
        if (gotOne.isNotEmpty()) RunLog.i("amis", "${gotOne.size} journée(s) reçue(s) d'amis")
        // Returns the senders' nicknames, which may be blank.
        return gotOne
    }

    /** Relève en arrière-plan les journées d'amis et, s'il y en a, l'annonce par GommeSays. */
    fun checkSoon(ctx: Context) {
        if (!registered) return
        // The application context keeps the background job from holding an activity.
        val app = ctx.applicationContext
        // Network work runs on IO; the note is shown back on Main.
        PitBoxApp.scope.launch(Dispatchers.IO) {
            val got = receive(app, force = false)
            // Only the first sender is named; a blank nickname uses the fo_someone string.
            if (got.isNotEmpty()) withContext(Dispatchers.Main) {
                val g = AppLocale.wrap(app)
                GommeSays.say(GommeSays.Note(
                    "fo_${System.currentTimeMillis()}",
                    Mood.GIFT,
                    g.getString(R.string.fo_chip),
                    g.getString(R.string.fo_received, got.first().ifBlank { g.getString(R.string.fo_someone) }),
                    1, "days",
                ))
            }
        }
    }
}
