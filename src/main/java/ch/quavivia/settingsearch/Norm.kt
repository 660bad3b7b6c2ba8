package ch.quavivia.settingsearch

import java.text.Normalizer

/**
 * Mise en forme du texte pour la recherche : tout replier au même alphabet.
 *
 * « Téléphone » et « Telephone » doivent se retrouver, idem « Etoile » et
 * « Étoile ». D'où le pliage en bas de casse sans accents.
 */
object Norm {

    /**
     * Déplie un caractère. Deux passes : quelques cas particuliers sont changés
     * à la main, puis les accents sont retirés par décomposition Unicode (NFD) en
     * gardant la lettre de base (« é » → « e », « ç » → « c », etc.). Un
     * caractère sans lettre de base est renvoyé tel quel, en bas de casse.
     */
    fun foldChar(c: Char): Char {
        // Les cas particuliers, changés à la main.
        val exo = when (c) {
            'ß' -> 's'
            'œ' -> 'o'
            'Œ' -> 'o'
            'æ' -> 'a'
            'Æ' -> 'a'
            '’', '‘' -> '\''
            '\u00A0' -> ' '   // espace insécable : compte comme une espace
            else -> c
        }
        // Les cas « lettre + accent » : on garde la lettre de base (NFD).
        val base = Normalizer.normalize(exo.toString(), Normalizer.Form.NFD).firstOrNull() ?: exo
        // On ne garde que des repères réels : jamais plusieurs caractères.
        return base.lowercaseChar()
    }

    fun fold(s: String): String {
        val sb = StringBuilder(s.length)
        for (c in s) sb.append(foldChar(c))
        return sb.toString()
    }

    /** Découpe la requête repliée en mots-clés non vides. */
    fun tokens(query: String): List<String> =
        fold(query).split(' ').map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * Le mot-clé se colle au début d'un mot du texte (« se » colle à « service »
     * mais pas à « base »).
     */
    fun wordStart(text: String, t: String): Boolean {
        var idx = text.indexOf(t)
        while (idx >= 0) {
            if (idx == 0 || !text[idx - 1].isLetterOrDigit()) return true
            idx = text.indexOf(t, idx + 1)
        }
        return false
    }
}
