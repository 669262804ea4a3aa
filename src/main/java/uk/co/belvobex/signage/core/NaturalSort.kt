package uk.co.belvobex.signage.core

/**
 * Orders file names as people read them: runs of digits compare by value and letters ignore case,
 * so `2.jpg` comes before `10.jpg`.
 */
object NaturalSort : Comparator<String> {
    private val chunk = Regex("\\d+|\\D+")

    override fun compare(a: String, b: String): Int {
        val x = chunk.findAll(a).map { it.value }.toList()
        val y = chunk.findAll(b).map { it.value }.toList()
        for (i in 0 until minOf(x.size, y.size)) {
            val p = x[i]
            val q = y[i]
            val c = if (p[0] in '0'..'9' && q[0] in '0'..'9') {
                p.toBigInteger().compareTo(q.toBigInteger())
            } else {
                p.compareTo(q, ignoreCase = true)
            }
            if (c != 0) return c
        }
        return x.size.compareTo(y.size).takeIf { it != 0 } ?: a.compareTo(b)
    }
}
