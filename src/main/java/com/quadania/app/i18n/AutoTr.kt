/*
 * Loads a raw dictionary once into two exact-match maps and a list of regex templates, then
 * translates strings through them on demand. translate tries an exact match, then a trimmed match
 * that keeps the surrounding whitespace, then the first matching template, then a line-by-line
 * pass for multi-line text. Results, including misses, go into a bounded cache. Nothing is
 * translated until init has read the whole file.
 */
package com.quadania.app.i18n

import android.content.Context
import com.quadania.app.R
import java.util.concurrent.ConcurrentHashMap

/**
 * res/raw/i18n_dict lug'ati bo'yicha matnni runtime tarjima qiladi.
 * Mos kelmasa — null qaytaradi (xato/crash bo'lmaydi).
 */
object AutoTr {
    @Volatile private var ready = false
    private val ru = HashMap<String, String>(900)
    private val en = HashMap<String, String>(900)
    // Regex shablonlar: lug'atda "~" bilan boshlanadigan qatorlar
    private class Tpl(val rx: Regex, val ru: String, val en: String)
    private val tpls = ArrayList<Tpl>()
    private val cache = ConcurrentHashMap<String, String>()

    fun init(ctx: Context) {
        // ready is set only after every line is read, so a load aborted by an exception leaves it
        // false and a later init reads the file again.
        if (ready) return
        runCatching {
            ctx.resources.openRawResource(R.raw.i18n_dict).bufferedReader(Charsets.UTF_8).use { r ->
                r.lineSequence().forEach { line ->
                    val p = line.split(*charArrayOf())
                    // Lines with fewer than three fields are skipped; field 1 goes to the ru map
                    // and field 2 to the en map.
                    if (p.size >= 3) {
                        if (p[0].startsWith("~")) {
                            // An invalid pattern throws here, and runCatching turns that into an
                            // aborted load.
                            val rx = Regex(p[0].substring(1))
                            tpls.add(Tpl(rx, p[1], p[2]))
                        } else { ru[p[0]] = p[1]; en[p[0]] = p[2] }
                    }
                }
            }
            ready = true
        }
    }

    fun translate(s: String, lang: String): String? {
        if (!ready || s.isBlank() || (lang != "" && lang != "")) return null
        val key = lang + "" + s
        // Misses are cached as EMPTY and mapped back to null, so repeated misses skip every
        // lookup.
        cache[key]?.let { return if (it == EMPTY) null else it }
        val map = if (lang == "") ru else en
        val t = map[s] ?: run {
            // Trim bilan mos kelsa: satr chetidagi bo'sh joy saqlanib, matn tarjima qilinadi.
            val core = s.trim()
            map[core]?.let { c ->
                val lead = s.takeWhile { it.isWhitespace() }
                // For "  Salom " with an entry for "Salom", the result is the two leading spaces,
                // the translation, then one trailing space.
                val tail = s.takeLastWhile { it.isWhitespace() }
                lead + c + tail
            }
        } ?: run {
            val core = s.trim()
            // Only the first template in file order whose regex occurs anywhere in the trimmed
            // text is used; all of its matches are replaced.
            tpls.firstOrNull { it.rx.containsMatchIn(core) }?.let { tp ->
                core.replace(tp.rx, if (lang == "") tp.ru else tp.en)
            }
        } ?: run {
            // Bir necha qatorli matn — har qatorni alohida.
            if ('\n' in s) {
                val parts = s.split(*charArrayOf()).map { line ->
                    if (line.isEmpty()) line else (translate(line, lang) ?: line)
                }
                val joined = parts.joinToString("\n")
                // A null result when no line changed lets the miss be cached.
                if (joined != s) joined else null
            } else null
        }
        // Once the cache holds 4000 keys it stops growing; existing entries stay.
        if (cache.size < 4000) cache[key] = t ?: EMPTY
        return t
    }

    private const val EMPTY = ""
}
