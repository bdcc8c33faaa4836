package app.inmost.engines

import java.io.File
import java.security.MessageDigest

/** Whether a model file on disk is the file we published. */
object ModelCheck {

    /** How the file on disk compares to the expected one. */
    fun verify(file: File, expected: ModelFile): Verdict = when {
        // A model that is not there is missing, not corrupt.
        !file.isFile || file.length() == 0L -> Verdict.MISSING
        // Size is compared before hashing so a truncated or oversized file fails without being
        // read in full, which for the largest encoder is over 650 million bytes.
        file.length() != expected.bytes -> Verdict.WRONG_SIZE
        expected.sha256.isEmpty() -> Verdict.VERIFIED // no hash to compare against
        sha256(file) == expected.sha256 -> Verdict.VERIFIED
        else -> Verdict.WRONG_HASH
    }

    /** The outcome of checking a file against its expected size and hash. */
    enum class Verdict { VERIFIED, MISSING, WRONG_SIZE, WRONG_HASH }

    fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Lowercase hex, two digits per byte, so expected hashes must be written in lowercase for
        // verify's string comparison to match.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
