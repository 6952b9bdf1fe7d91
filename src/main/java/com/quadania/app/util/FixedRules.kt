package com.quadania.app.util

/**
 * Фиксированные правила — общий набор строк с ключевыми словами для сопоставления.
 */
object FixedRules {
    val all: List<FixedRule> by lazy { listOf(
        FixedRule("Oila bilan", listOf("oila", "family"), RuleGlyphs.family),
        FixedRule("Ayollar", listOf("ayol", "women"), RuleGlyphs.woman),
        FixedRule("Erkaklar", listOf("erkak", "men only"), RuleGlyphs.man),
        FixedRule("Kompaniya", listOf("kompaniya", "korporativ", "corporate", "guruh"), RuleGlyphs.group),
        FixedRule("Spirtli ichimlik", listOf("spirtli", "alkogol", "alcohol"), RuleGlyphs.bottle),
    )}

    /**
     * Возвращает true ("ha") или false ("yo'q"): сначала запреты, затем разрешения,
     * затем указанные типы гостей.
     */
    fun state(
        r: FixedRule,
        allowed: List<String>,
        banned: List<String>,
        guestTypes: String? = null,
    ): Boolean {
        // Lines are lowercased and matched where a word starts, so keys must stay lowercase and
        // "women only" does not hit "men only".
        fun has(list: List<String>): Boolean = list.any { line ->
            val low = line.lowercase(); r.keys.any { k -> Regex("(?<!\\p{L})" + Regex.escape(k)).containsMatchIn(low) }
        }
        // Простое совпадение ключевых слов в текстах запретов/разрешений.
        if (has(banned)) return false
        // Reached only when no banned line matched, so a ban always wins over a permission.
        if (has(allowed)) return true
        val types = (guestTypes ?: "").split(",").map { it.trim().lowercase() }.filter { it.isNotEmpty() }
        // The alcohol default depends on this exact label, and renaming it turns alcohol into
        // "ha".
        val alcohol = r.label == "Spirtli ichimlik"
        // Если типы гостей указаны, строка разрешена только при совпадении с ними (кроме спиртного).
        // Без явного упоминания спиртное — "yo'q", остальные пункты — "ha".
        if (types.isNotEmpty() && !alcohol) return types.any { t -> r.keys.any { k -> t.contains(k) } }
        return !alcohol
    }

    /** Относится ли подпись к фиксированным правилам или к доп. пунктам (животные, ночь, шум)? */
    fun isCurrent(label: String): Boolean {
        val l = label.lowercase()
        if (all.any { r -> r.keys.any { l.contains(it) } }) return true
        return l.contains("hayvon") || l.contains("tungi") || l.contains("tovush")
    }
}
