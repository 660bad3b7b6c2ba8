package ch.quavivia.nassync.ui

import ch.quavivia.nassync.NasLog
import ch.quavivia.nassync.R
import ch.quavivia.nassync.net.NasClient
import ch.quavivia.nassync.net.NasConfig
import ch.quavivia.nassync.net.NasException
import ch.quavivia.nassync.net.NasResult

object ConnectionTest {
    /**
     * @param skipProbe true = ne pas sonder les adresses : toutes comptent comme atteignables.
     */
    fun run(cfg: NasConfig, labels: List<Int>, skipProbe: Boolean = false, marker: String? = null): TestOutcome {
        val messages = mutableListOf<Msg>()
        if (cfg.urls.isEmpty()) {
            return TestOutcome(
                ok = false,
                messages = listOf(Msg(Msg.Kind.ERR, R.string.ns_t_no_address)),
            )
        }
        val probe = NasClient(cfg)
        val reachableUrls = mutableListOf<String>()
        cfg.urls.forEachIndexed { i, u ->
            val label = labels.getOrElse(i) { R.string.ns_addr_main }
            val r = if (skipProbe) NasResult.Ok else probe.probeOne(u)
            when {
                r == NasResult.Ok || r is NasResult.AuthRefused -> {
                    // Auth refusée à la sonde : le serveur répond, l'adresse compte comme atteignable.
                    reachableUrls.add(u)
                    messages += Msg(Msg.Kind.OK, R.string.ns_t_addr_ok, listOf(Res(label)))
                }
                // Certificat inconnu/changé → on s'arrête. On distingue le nouveau certificat
                // du changement (potentiellement une attaque man-in-the-middle).
                r is NasResult.CertUnknown -> {
                    val resId = if (r.changed) R.string.ns_t_cert_changed else R.string.ns_t_cert_new
                    return TestOutcome(
                        ok = false,
                        messages = messages + Msg(Msg.Kind.ERR, resId, listOf(Res(label))),
                        unknownCert = r,
                    )
                }
                // Injoignable = cette URL ne passe pas (autre adresse de secours possible).
                r is NasResult.Unreachable ->
                    messages += Msg(Msg.Kind.WARN, R.string.ns_t_addr_unreachable, listOf(Res(label)))
                // HTTP en clair refusé (code -2) : message dédié.
                r is NasResult.Failed && r.code == -2 ->
                    messages += Msg(Msg.Kind.ERR, R.string.ns_t_http_refused, listOf(Res(label)))
                // Réponse 405/501 : joignable, mais pas un WebDAV.
                r is NasResult.Failed && (r.code == 405 || r.code == 501) ->
                    messages += Msg(Msg.Kind.ERR, R.string.ns_t_not_webdav, listOf(Res(label)))
                // Autre échec : erreur avec son détail, sans compter l'adresse comme injoignable.
                else -> messages += Msg(
                    Msg.Kind.ERR,
                    R.string.ns_t_addr_failed,
                    listOf(Res(label), (r as? NasResult.Failed)?.detail ?: r.key),
                )
            }
        }
        val loginUrl = reachableUrls.firstOrNull()
            ?: return TestOutcome(
                ok = false,
                messages = messages + Msg(Msg.Kind.WARN, R.string.ns_t_none_reachable),
            )
        return try {
            probe.useUrl(loginUrl)
            // Vérification de la casse du dossier ; sans effet si la résolution échoue.
            var adoptedBase: String? = null
            runCatching { probe.resolveFolderCase(cfg.base, marker) }.getOrNull()
                ?.takeIf { it.changed }?.let {
                    adoptedBase = it.folder.trim(*charArrayOf())
                    messages += Msg(Msg.Kind.INFO, R.string.ns_t_folder_case, listOf(it.folder))
                }
            val checkCfg = cfg.copy(base = adoptedBase ?: cfg.base)
            val client = NasClient(checkCfg.copy(urls = listOf(loginUrl)))
            when (val a = client.testOne(loginUrl)) {
                NasResult.Ok ->
                    TestOutcome(
                        ok = true,
                        messages = messages + Msg(Msg.Kind.OK, R.string.ns_t_login_ok),
                        // Certificats vus par le login et par la sonde.
                        pins = client.pinsSeen() + probe.pinsSeen(),
                        adoptedBase = adoptedBase,
                    )
                is NasResult.AuthRefused ->
                    // 403 = accès interdit ; sinon identifiants refusés.
                    TestOutcome(false, messages + Msg(Msg.Kind.ERR, if (a.code == 403) R.string.ns_t_forbidden else R.string.ns_t_auth))
                // Cert changé depuis la sonde (improbable entre deux requêtes ; garde robuste).
                is NasResult.CertUnknown ->
                    TestOutcome(
                        ok = false,
                        messages = messages + Msg(Msg.Kind.ERR, R.string.ns_t_cert_changed, listOf(Res(R.string.ns_addr_main))),
                        unknownCert = a,
                    )
                // Injoignable après passage de la sonde (très inhabituel) → avertissement soft.
                is NasResult.Unreachable ->
                    TestOutcome(false, messages + Msg(Msg.Kind.WARN, R.string.ns_t_addr_unreachable, listOf(Res(R.string.ns_addr_main))))
                // 404 au login : le dossier manque ; on tente de le créer.
                is NasResult.Failed -> if (a.code == 404) {
                    val creat = runCatching {
                        client.useUrl(loginUrl)
                        client.ensureDirs(NasClient.segments(checkCfg.base))
                    }
                    if (creat.isSuccess) {
                        TestOutcome(
                            ok = true,
                            messages = messages + Msg(Msg.Kind.INFO, R.string.ns_t_folder_created, listOf("/${checkCfg.base.trim(*charArrayOf())}/")),
                            pins = client.pinsSeen() + probe.pinsSeen(),
                            adoptedBase = adoptedBase,
                        )
                    } else {
                        TestOutcome(
                            false,
                            messages + Msg(Msg.Kind.ERR, R.string.ns_t_folder_missing, listOf("/${checkCfg.base.trim(*charArrayOf())}/")),
                        )
                    }
                } else {
                    TestOutcome(false, messages + Msg(Msg.Kind.ERR, R.string.ns_t_addr_failed, listOf(Res(R.string.ns_addr_main), a.detail)))
                }
            }
        } catch (e: NasException) {
            NasLog.w("test", "Test interrompu : ${e.result.key}")
            TestOutcome(false, messages + Msg(Msg.Kind.ERR, R.string.ns_t_addr_failed, listOf(Res(R.string.ns_addr_main), e.result.key)))
        }
    }
}
