/*
 * Sorts catalog entries into curated categories by substring matching keyword lists against one
 * normalized string made from the provider's category and the entry name. classify normalizes
 * once, and the adult words override everything else. Live entries then go to the ordered live
 * rules and every other kind to a fixed VOD priority list, each with its own fallback. Live
 * entries also get a stream quality read from the same text. categories gives the category lists
 * offered per kind, led by ALL, which classify itself never returns.
 */
package com.velvilia.player.data

import java.text.Normalizer
import java.util.Locale

object LibraryTaxonomy {
    /**
     * Checked before any kind-specific rule and against the text with no padding, so a hit
     * anywhere, even inside another word, makes the entry ADULT for live and VOD alike.
     */
    private val adultWords = listOf(
        "adult", "xxx", "porn", "porno", "erotic", "erotico", "18+", "onlyfans",
        "playboy", "sex", "sexy"
    )

    /**
     * The iteration order of this linked map is the match priority, and the first category with
     * any hit wins. "Canal 9 Mendoza" normalizes to "canal 9 mendoza", hits "mendoza" under
     * INTERIOR and never reaches the "canal 9" term under NATIONAL.
     */
    private val liveRules = linkedMapOf(
        CuratedCategory.INTERIOR to listOf(
            "televida", "mendoza", "cordoba", "córdoba", "san luis", "la rioja", "jujuy",
            "neuquen", "neuquén", "salta", "litoral", "santa fe", "misiones", "posadas",
            "chaco", "rtn", "rio negro", "río negro", "morteros", "resistencia", "formosa",
            "la pampa", "san juan", "ushuaia", "tucuman", "tucumán", "mar del plata"
        ),
        CuratedCategory.NATIONAL to listOf(
            "argentina", " ar ", "telefe", "eltrece", "el trece", "canal 9", "america tv",
            "tv publica", "net tv", "a24", "c5n", " tn ", "cronica", "la nacion", "ln+"
        ),
        CuratedCategory.SPORTS to listOf(
            "sport", "deporte", "futbol", "football", "soccer", "nba", "nfl", "mlb", "nhl", "tennis",
            "tenis", "golf", "racing", "formula 1", "ufc", "boxeo", "boxing", "espn",
            "fox sport", "tyc sport", "bein sport", "dazn", "gol tv", "tnt sport",
            "directv sport"
        ),
        CuratedCategory.KIDS to listOf(
            "kids", "infantil", "ninos", "niños", "child", "cartoon", "disney", "nickelodeon",
            "nick jr", "cartoon network", "boomerang", "discovery kids", "baby tv", "tooncast"
        ),
        CuratedCategory.CINEMA to listOf(
            "cine", "cinema", "movie", "pelicula", "película", "film", "hbo", "cinemax", "star channel",
            "space", "tnt", "universal", "paramount", "golden", "sony movies", "fx", "amc"
        ),
        CuratedCategory.ENTERTAINMENT to listOf(
            "serie", "series", "entertainment", "entretenimiento", "comedy", "warner", "sony", "e!", "axn",
            "studio universal"
        ),
        CuratedCategory.LIFESTYLE to listOf(
            "lifestyle", "home", "health", "h&h", "h h", "tlc", "lifetime", "food", "cocina",
            "cooking", "travel", "viajar", "mas chic", "más chic", "hgtv", "decasa", "el gourmet"
        ),
        CuratedCategory.MUSIC to listOf("musica", "música", "music", "mtv", "vh1", "htv", "quello"),
        CuratedCategory.DOCUMENTARY to listOf(
            "documental", "documentary", "discovery", "history", "nat geo", "national geographic",
            "animal planet", "science"
        ),
        CuratedCategory.INTERNATIONAL to listOf(
            "internacional", "international", "world", "latino", "latam", "mexico", "colombia",
            "chile", "peru", "uruguay", "brasil", "brazil", "usa", "united states", "canada",
            "france", "italy", "italia", "germany", "alemania", "uk", "reino unido", "portugal"
        )
    )

    /**
     * Only read by matchVod, whose list sets the order. Every category in that list needs an entry
     * here or getValue throws. "biografia" and "biography" sit under both DOCUMENTARY and DRAMA,
     * and DOCUMENTARY is tried first, so those entries land there.
     */
    private val vodRules = linkedMapOf(
        CuratedCategory.KIDS to listOf("kids", "infantil", "niños", "ninos", "family", "familia", "animation", "animacion", "animación", "disney", "pixar"),
        CuratedCategory.DOCUMENTARY to listOf("documental", "documentary", "biography", "biografia"),
        CuratedCategory.COMEDY to listOf("comedia", "comedy", "humor"),
        CuratedCategory.ACTION to listOf("accion", "acción", "action", "aventura", "adventure", "superheroe", "war", "guerra", "western", "crimen", "crime"),
        CuratedCategory.DRAMA to listOf("drama", "biografia", "biography", "historico", "history"),
        CuratedCategory.ROMANCE to listOf("romance", "romantica", "romántica", "romantic", "amor", "love"),
        CuratedCategory.THRILLER to listOf("suspenso", "thriller", "misterio", "mystery", "intriga"),
        CuratedCategory.HORROR to listOf("terror", "horror", "miedo", "slasher", "zombie")
    )

    fun classify(kind: CatalogKind, name: String, providerCategory: String): Classification {
        // Both strings are searched as one, so a keyword in either counts. The joining space also
        // lets " hd" match a name starting with "HD": "Movies" plus "HD Film" gives "movies hd
        // film".
        val text = normalize("$providerCategory $name")
        val category = when {
            adultWords.any { it in text } -> CuratedCategory.ADULT
            // Live entries with no hit fall back to ENTERTAINMENT and all other kinds to DRAMA.
            kind == CatalogKind.LIVE -> match(text, liveRules) ?: CuratedCategory.ENTERTAINMENT
            else -> matchVod(text) ?: CuratedCategory.DRAMA
        }
        // Quality is computed only for LIVE; any other kind gets null.
        return Classification(category, if (kind == CatalogKind.LIVE) quality(text) else null)
    }

    /**
     * These are fixed display lists per kind. The live list puts NATIONAL before INTERIOR although
     * classify tests INTERIOR first, so list order says nothing about match priority.
     */
    fun categories(kind: CatalogKind): List<CuratedCategory> =
        if (kind == CatalogKind.LIVE) {
            listOf(
                CuratedCategory.ALL, CuratedCategory.NATIONAL, CuratedCategory.INTERIOR,
                CuratedCategory.SPORTS, CuratedCategory.CINEMA, CuratedCategory.ENTERTAINMENT,
                CuratedCategory.LIFESTYLE, CuratedCategory.KIDS, CuratedCategory.INTERNATIONAL,
                CuratedCategory.DOCUMENTARY, CuratedCategory.MUSIC, CuratedCategory.ADULT
            )
        } else {
            listOf(
                CuratedCategory.ALL, CuratedCategory.ACTION, CuratedCategory.COMEDY, CuratedCategory.DRAMA,
                CuratedCategory.ROMANCE, CuratedCategory.THRILLER, CuratedCategory.HORROR,
                CuratedCategory.KIDS, CuratedCategory.DOCUMENTARY, CuratedCategory.ADULT
            )
        }

    // The leading space lets " ar " match a word at the start without matching the end of "star".
    private fun match(text: String, rules: Map<CuratedCategory, List<String>>): CuratedCategory? =
        rules.entries.firstOrNull { (_, terms) -> terms.any(" $text"::contains) }?.key

    // VOD categories are checked in priority order, independent of the rule map order.
    private fun matchVod(text: String): CuratedCategory? =
        listOf(
            CuratedCategory.KIDS,
            CuratedCategory.HORROR,
            CuratedCategory.THRILLER,
            CuratedCategory.COMEDY,
            CuratedCategory.ROMANCE,
            CuratedCategory.ACTION,
            CuratedCategory.DOCUMENTARY,
            CuratedCategory.DRAMA
        ).firstOrNull { vodRules.getValue(it).any(text::contains) }

    /**
     * Tiers are checked top-down, so "uhd" and "fhd" are caught as FHD before the HD test, where
     * "hd " would also match "fhd ". There is no tier above FHD, so 2160 and 4k report FHD.
     * Example: "Deportes | Canal 720" normalizes to "deportes canal 720" and gets HD.
     */
    private fun quality(text: String): StreamQuality = when {
        listOf("2160", "4k", "uhd", "fhd", "full hd", "1080").any(text::contains) -> StreamQuality.FHD
        listOf(" hd", "hd ", "720").any(text::contains) -> StreamQuality.HD
        else -> StreamQuality.SD
    }

    /**
     * Accents are stripped, so accented terms in the rule lists can never match; their unaccented
     * twins do the work. Brackets, pipes, hyphens and similar become single spaces, e.g. "[AR]
     * TN|HD" becomes "ar tn hd", which lets " ar " and " hd" match; "+" stays for "18+" and "ln+".
     */
    private fun normalize(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace("\\p{M}+".toRegex(), "")
            .lowercase(Locale.ROOT)
            .replace("[\\[\\]{}()_|:;,/\\\\-]+".toRegex(), " ")
            .replace("\\s+".toRegex(), " ")
            .trim()
}
