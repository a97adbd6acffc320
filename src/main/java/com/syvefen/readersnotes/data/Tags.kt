package com.syvefen.readersnotes.data

/**
 * Étiquettes. Marqueur #. Identifiant interne = minuscules.
 */
object Tags {

    // Un tag : # suivi d'un mot de lettres/chiffres/tiret/underscore (y compris #273 et les #a/#b).
    private val TAG = Regex("""#([\p{L}\p{N}_-]+)""")

    // Lettres = heuristique anti faux positifs (273, 45) ; napoli est un vrai tag.
    private fun isTag(word: String) = word.any { it.isLetter() }

    // Tags d'un corps de citation, minuscules, dedoublonnes.
    fun of(text: String): List<String> =
        TAG.findAll(text).map { it.groupValues[1].trimEnd('-', '_') }
            .filter { isTag(it) }
            .map { it.lowercase() }
            .distinct()
            .toList()

    // Nom valide : minuscule, espaces -> tirets, symboles retires ("#Self Care!" -> self-care).
    // Comme of(), '-' et '_' en bout sont retires.
    fun clean(name: String): String? {
        val n = name.trim().trimStart('#', ' ')
            .replace(Regex("""\s+"""), "-")
            .replace(Regex("""[^\p{L}\p{N}_-]"""), "")
            .trimStart('-').trimEnd('-', '_')
            .lowercase()
        return n.takeIf { it.isNotEmpty() && isTag(it) }
    }

    // Ligne d'etiquettes : chaque mot commence par "#" suivi d'au moins un caractere.
    // "# ;" ne compte pas. Texte pur -> false.
    fun isTagLine(line: String): Boolean {
        val t = line.trim()
        return t.isNotEmpty() && t.split(Regex("""\s+"""))
            .all { it.startsWith("#") && it.length > 1 }
    }

    // Ajoute un tag en fin de citation. Fusionne dans la ligne d'etiquettes existante si
    // la fin en est une, sinon cree une ligne separee. Ne dupplique pas (comparaison
    // normalisee).
    fun add(text: String, tag: String): String {
        val clean = clean(tag) ?: return text
        if (clean in of(text)) return text
        val lines = text.trimEnd().split("\n")
        return when {
            text.isBlank() -> "#$clean"
            isTagLine(lines.last()) ->
                lines.dropLast(1).joinToString("\n") +
                    (if (lines.size > 1) "\n" else "") +
                    lines.last().trimEnd() + " #$clean"
            else -> text.trimEnd() + "\n\n#$clean"
        }
    }

    // Retire toutes les occurrences d'un tag (casse ignoree) avec les blancs qui les precedent ;
    // garde le texte et les autres tags. Un tag en debut de ligne emporte aussi les blancs
    // qui le suivent et le saut de ligne.
    fun remove(text: String, tag: String): String {
        val clean = clean(tag) ?: return text
        val builder = StringBuilder()
        var i = 0
        for (m in TAG.findAll(text)) {
            if (m.groupValues[1].trimEnd('-', '_').lowercase() == clean) {
                val range = m.range
                var first = range.first
                while (first > i) {
                    val prev = first - 1
                    if (text[prev] != ' ' && text[prev] != '\t') break
                    first--
                }
                builder.append(text, i, first)
                i = range.last + 1
                if (first == range.first && (first == 0 || text[first - 1] == '\n')) {
                    while (i < text.length && (text[i] == ' ' || text[i] == '\t')) i++
                    if (i < text.length && text[i] == '\n') i++
                }
            }
        }
        return builder.append(text, i, text.length).toString().trimEnd(' ', '\t', '\n')
    }

    // Occurrences de tags sur un ensemble de corps de texte, par nombre decroissant.
    fun count(texts: Sequence<String>): List<Pair<String, Int>> {
        val map = HashMap<String, Int>()
        for (t in texts) for (tag in of(t)) map[tag] = (map[tag] ?: 0) + 1
        return map.entries.sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }
            .thenBy { it.key }).map { it.key to it.value }
    }

    fun label(tags: List<String>): String = tags.joinToString(" ") { "#$it" }
}
