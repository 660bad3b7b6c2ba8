package com.example.pitbox

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import java.util.concurrent.ConcurrentHashMap

// Texte des services Bluetooth annoncés (GATT et/ou SDP) : UUID et propriétés seulement, jamais d'adresse ni de
// valeur lue. Gardé en mémoire de session (jamais persisté), par type, pour l'affichage et l'export Tech.
object HwServices {
    // Plafonds : liste des services (text) et texte d'envoi (fit).
    const val MAX_LIST = 12000
    /**
     * fit() keeps max minus 60 characters, then appends a short notice; with 19000 at most 18940
     * original characters remain.
     */
    const val MAX_INFO = 19000

    // En minuscules et restreint aux caractères d'un UUID (36 au plus) : rien d'autre ne passe dans le texte.
    fun cleanUuid(u: String): String = u.lowercase().filter { it in "0123456789abcdef-" }.take(36)

    data class Svc(val uuid: String, val chars: List<Chr>)
    data class Chr(val uuid: String, val props: Int)

    // Propriétés annoncées SEULEMENT — aucune valeur lue.
    fun propsText(p: Int): String = listOfNotNull(
        "lecture".takeIf { p and BluetoothGattCharacteristic.PROPERTY_READ != 0 },
        "écriture".takeIf { p and (BluetoothGattCharacteristic.PROPERTY_WRITE or
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0 },
        "notification".takeIf { p and (BluetoothGattCharacteristic.PROPERTY_NOTIFY or
            BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0 }
    ).joinToString(", ").ifEmpty { "aucune" }

    // Texte PUR des services annoncés (GATT structuré et/ou SDP). Les lignes s'arrêtent avant de dépasser [max] ;
    // la coupure est annoncée en fin de texte.
    fun text(svcs: List<Svc>, sdp: List<String> = emptyList(), max: Int = MAX_LIST): String {
        // Nothing announced gives "", which note() ignores, so an earlier text for the same kind
        // is kept.
        if (svcs.isEmpty() && sdp.isEmpty()) return ""
        val lines = buildList {
            for (s in svcs) {
                add("  ${cleanUuid(s.uuid)}"); for (c in s.chars) add("    ${cleanUuid(c.uuid)} : ${propsText(c.props)}")
            }
            // Repeated SDP UUIDs appear once; GATT services are listed as given.
            for (u in sdp.distinct()) add("  ${cleanUuid(u)} (service annoncé)")
        }
        val sb = StringBuilder("Services Bluetooth annoncés (UUID et propriétés seulement ; jamais d'adresse ni de valeur lue) :")
        var n = 0
        // The first line that would pass max ends the loop, so later shorter lines are dropped
        // too; the header counts toward max.
        for (l in lines) { if (sb.length + l.length + 1 > max) break; sb.append('\n').append(l); n++ }
        // The notice is added after the check, so the result can exceed max by its length.
        if (n < lines.size) sb.append("\n[liste coupée : ").append(lines.size - n).append(" ligne(s) non montrée(s)]")
        return sb.toString()
    }

    // Garantit que [info] tient sous [max], sinon le texte est coupé avec une mention.
    fun fit(info: String, max: Int = MAX_INFO): String =
        if (info.length <= max) info
        else info.take(max - 60).trimEnd() + "\n[texte coupé : trop long pour l'envoi]"

    private val last = ConcurrentHashMap<String, String>()           // type → texte déjà formaté

    /**
     * runCatching turns any failure while reading services into a failed Result instead of
     * throwing.
     */
    fun noteGatt(kind: String, services: List<BluetoothGattService>): Result<Unit> = runCatching {
        val safe = services.map { s -> Svc(s.uuid.toString(), s.characteristics.map { c -> Chr(c.uuid.toString(), c.properties) }) }
        note(kind, text(safe))
    }
    // SDP : UUID seulement.
    fun noteSdp(kind: String, uuids: List<String>): Result<Unit> = runCatching { note(kind, text(emptyList(), uuids)) }

    // Mémorise un texte non blanc et signale le changement à TechShare.
    fun note(kind: String, text: String) { if (text.isNotBlank()) { last[kind] = text; TechShare.tick.intValue++ } }
    fun get(kind: String): String = last[kind].orEmpty()
    // Bloc prêt à insérer dans le blob Tech (vide → bloc omis), sauts de ligne en tête.
    fun block(kind: String): String = get(kind).let { if (it.isBlank()) "" else "\n\n$it" }
}
