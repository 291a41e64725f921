/*
 * Lists the categories a curated channel may carry, each with a Spanish display label; channels
 * are matched by constant name, and some labels repeat.
 */
package com.velvilia.player.data

enum class CuratedCategory(val label: String) {
    ALL("Todos"),
    NATIONAL("Nacionales"),
    INTERIOR("Interior"),
    SPORTS("Deportes"),
    KIDS("Infantil"),
    /**
     * NEWS shares its label with NATIONAL, so labels cannot identify a category.
     */
    NEWS("Nacionales"),
    CINEMA("Cine"),
    ENTERTAINMENT("Series y entretenimiento"),
    MUSIC("Musica"),
    DOCUMENTARY("Documentales"),
    LIFESTYLE("Lifestyle"),
    INTERNATIONAL("Internacional"),
    ADULT("Adultos"),
    OTHER("Series y entretenimiento"),
    ACTION("Acción"),
    COMEDY("Comedia"),
    DRAMA("Drama"),
    ROMANCE("Romance"),
    THRILLER("Suspenso"),
    HORROR("Terror"),
}
