package com.example.pitbox

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * État (`UI`) du formulaire de la sauvegarde : NAS ou service en ligne.
 *
 * @param cloud vrai pour le service « en ligne » (clé distincte [Prefs.cloudUrl]…).
 * @param forceNas vrai pour forcer le mode NAS.
 */
class NasFormState(
    val cloud: Boolean = false,
    val forceNas: Boolean = false,
) {
    /** Le service « en ligne » est déjà la sauvegarde PRINCIPALE : il en partage les clés. */
    private val fromPrimary = cloud && Prefs.nasKind == "webdav"

    /** Vrai quand on pilote le service « en ligne » (clé de préférences distincte). */
    private val cloudKeys = cloud && !fromPrimary

    /**
     * The cloud flag wins over forceNas, so the online service is always edited as WebDAV.
     */
    private val kindInit = when {
        cloud -> "webdav"
        forceNas -> "nas"
        else -> Prefs.nasKind
    }
    /**
     * When the online service is already the primary backup, its address is read from the primary
     * keys rather than cloudUrl.
     */
    private val urlInit = if (cloudKeys) Prefs.cloudUrl else Prefs.nasUrl1
    var createdBase = false

    var kind by mutableStateOf(kindInit)

    // Service en ligne (fournisseur, identifiant kDrive, URL « autre ») relu de l'adresse enregistrée.
    private val davInit = if (kindInit == "webdav") DavProvider.parse(urlInit)
    else Triple("koofr", "", "")

    var provider by mutableStateOf(davInit.first)
    var kdriveId by mutableStateOf(davInit.second)
    var otherUrl by mutableStateOf(davInit.third)

    private val primaryIsNas = Prefs.nasKind == "nas"

    // Adresses NAS : pré-remplies seulement hors service en ligne, et quand la
    // sauvegarde principale est déjà un NAS.
    val a1 = AddrState(if (kindInit != "webdav" && primaryIsNas) Prefs.nasUrl1 else "")
    val a2 = AddrState(if (kindInit != "webdav" && primaryIsNas) Prefs.nasUrl2 else "")

    // En mode NAS forcé, les réglages NAS enregistrés ne valent que si la principale est un NAS.
    private val nasFieldsOk = !forceNas || primaryIsNas

    /**
     * In forced NAS mode with a non-NAS primary, saved values belong to another backup, so neutral
     * defaults are used.
     */
    var base by mutableStateOf(
        if (cloudKeys) Prefs.cloudBase else if (nasFieldsOk) Prefs.nasBase else "home"
    )
    var user by mutableStateOf(
        if (cloudKeys) Prefs.cloudUser else if (nasFieldsOk) Prefs.nasUser else ""
    )
    var pass by mutableStateOf(
        if (cloudKeys) Prefs.cloudPass else if (nasFieldsOk) Prefs.nasPass else ""
    )

    val roots = mutableStateListOf<String>()

    // Étape du formulaire : 1 au départ, ramenée à 1 quand l'adresse change.
    var stage by mutableIntStateOf(1)

    var testing by mutableStateOf(false)
    val msgs = mutableStateListOf<FormMsg>()

    /** Certificat non reconnu, en attente de la décision de l'utilisateur. */
    var pendingCert: NasResult.CertUnknown? by mutableStateOf(null)

    /**
     * The pinned fingerprint follows the same key family as the login fields, so a certificate
     * never crosses between backups.
     */
    var pinned by mutableStateOf(
        if (cloudKeys) Prefs.cloudCert else if (nasFieldsOk) Prefs.nasCertSha256 else ""
    )

    /** L'adresse WebDAV (service connu remplissant le reste, ou « autre » saisi). */
    fun davUrl() = DavProvider.url(provider, kdriveId, otherUrl)

    /** Épingle l'empreinte de certificat [fp]. */
    fun setCert(fp: String) {
        pinned = fp
    }

    /** Arme/libère la pause de la sauvegarde PILOTÉE par cet écran. */
    fun setPause(until: Long) {
        // Pauses the cloud keys only when the online service is not the primary, otherwise the
        // primary pause.
        if (cloudKeys) Prefs.cloudPauseUntil = until else Prefs.nasPauseUntil = until
    }

    /** Adresse modifiée : tout ce qui venait de l'ancienne adresse devient caduc. */
    fun addressChanged() {
        stage = 1
        msgs.clear()
        pendingCert = null
    }

    /** Login modifié : à l'étape 2, les messages tombent ; on ne touche PAS à
     *  [pendingCert]. */
    fun loginChanged() {
        // The pending certificate depends on the address, not the login, so it survives login
        // edits.
        if (stage == 2) msgs.clear()
    }

    fun defaultBase() = if (kind == "webdav") "PitBox" else "home"

    /** Bascule le type de sauvegarde ; un dossier par défaut suit le nouveau type. */
    fun switchKind(k: String) {
        if (k == kind) return
        // A custom folder survives the switch, but a blank or default one follows the new kind.
        // Switching to webdav turns "home" into "PitBox", while "docs" stays.
        val keepBase = base.isNotBlank() && base != defaultBase()
        kind = k
        if (!keepBase) base = defaultBase()
        // The address fields differ per kind, so the previous stage and messages no longer apply.
        addressChanged()
    }

    /** Adresses tapées non vides, dans l'ordre. */
    fun urls() = if (kind == "webdav") listOf(davUrl())
        .filter { it.isNotEmpty() } else listOf(a1.url(), a2.url()).filter { it.isNotEmpty() }

    /**
     * The folder is trimmed of spaces and slashes, so " /PitBox/ " becomes "PitBox" and "/" falls
     * back to the default.
     */
    fun config() = NasConfig(
        urls(),
        base.trim().trim('/').ifEmpty { defaultBase() }, user.trim(), pass, pinned
    )

    /** Enregistre la sauvegarde affichée. */
    fun save() = saveTo(!cloudKeys)

    /** Enregistre vers la sauvegarde PRINCIPALE ([primary]) ou le service en ligne. */
    fun saveTo(primary: Boolean) {
        if (primary) {
            // Enregistrer libère la pause de la bonne famille.
            Prefs.nasCertSha256 = pinned
            Prefs.nasKind = kind
            Prefs.nasPauseUntil = 0L
            if (kind == "webdav") {
                // A WebDAV primary has one address, so a stale second NAS address is cleared.
                Prefs.nasUrl1 = davUrl()
                Prefs.nasUrl2 = ""
            } else {
                Prefs.nasUrl1 = a1.url()
                Prefs.nasUrl2 = a2.url()
            }
            Prefs.nasBase = base.ifBlank { defaultBase() }
            Prefs.nasUser = user
            Prefs.nasPass = pass
            RunLog.i("nas", "Réglages de la sauvegarde enregistrés : " +
                    (if (kind == "webdav") "service " + provider else "NAS") +
                    " (" + NasClient.hostOf(Prefs.nasUrl1) + ")")
        } else {
            Prefs.cloudPauseUntil = 0L
            Prefs.cloudUrl = davUrl()
            Prefs.cloudBase = base.ifBlank { defaultBase() }
            Prefs.cloudUser = user
            Prefs.cloudPass = pass
            Prefs.cloudCert = pinned
            RunLog.i("nas", "Service en ligne en complément enregistré : " +
                    provider + " (" + NasClient.hostOf(Prefs.cloudUrl) + ")")
        }
    }

    /** Mood de l'avatar : 2 = erreur, 1 = avertissement, 0 = succès. */
    fun mood(): Mood = when {
        // Order gives priority: a running test first, then error over warning over success.
        testing -> Mood.WORK
        msgs.any { it.kind == 2 } -> Mood.ERROR
        msgs.any { it.kind == 1 } -> Mood.IMPATIENT
        msgs.any { it.kind == 0 } -> Mood.HAPPY
        else -> Mood.CALM
    }
}
