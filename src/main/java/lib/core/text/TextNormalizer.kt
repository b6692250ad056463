package lib.core.text

import java.text.Normalizer

object TextNormalizer {
    /**
     * Lower case without accents: "Café" gives "cafe".
     */
    fun normalize(text: String): String =
        Normalizer.normalize(text.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "")
}
