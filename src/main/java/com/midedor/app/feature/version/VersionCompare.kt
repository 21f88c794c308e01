package com.midedor.app.feature.version

/** Pure version parsing + comparison. No platform deps. */
object VersionCompare {
    /**
     * Verifica se [a] è STRETTAMENTE minore di [b]. I segmenti non numerici vengono
     * ignorati, quelli mancanti valgono 0.
     */
    fun lessThan(a: String, b: String): Boolean {
        // Non-numeric segments are dropped and later ones shift left: "1.x.2" compares as "1.2",
        // and "1.2" equals "1.2.0".
        val aParts = a.trim().split('.').mapNotNull { it.toIntOrNull() }
        val bParts = b.trim().split('.').mapNotNull { it.toIntOrNull() }
        val maxLen = maxOf(aParts.size, bParts.size)
        for (i in 0 until maxLen) {
            val ai = aParts.getOrElse(i) { 0 }
            val bi = bParts.getOrElse(i) { 0 }
            if (ai != bi) return ai < bi
        }
        return false // equal
    }
}
