package com.zendelia.visx.sdk.util

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Objects
import java.util.UUID
import java.util.regex.Pattern

/**
 * Creates name-based (version 5) UUIDs.
 *
 * UUIDType5.kt
 */
internal object UUIDType5 {
    /**
     * Accepts the canonical 8-4-4-4-12 hex form, optionally wrapped in braces.
     */
    @JvmField
    val UUID_PATTERN: Pattern = Pattern.compile("^[{]?[0-9a-fA-F]{8}-([0-9a-fA-F]{4}-){3}[0-9a-fA-F]{12}[}]?$")
    @JvmField
    val CHARSET = StandardCharsets.UTF_8
    @JvmField
    val NAMESPACE: UUID = UUID.fromString("fc78ff86-5260-4ffa-9f29-4f3ce784d5bb")

    /**
     * The same namespace and name always produce the same UUID, as RFC 4122 requires for version
     * 5.
     */
    @JvmStatic
    fun createType5Uuid(namespace: UUID, name: String): UUID {
        // Get the bytes from the input name
        val nameBytes = name.toByteArray(CHARSET)
        val messageDigest: MessageDigest
        messageDigest = try {
            // Use SHA-1 hash algorithm
            MessageDigest.getInstance("SHA-1")
        } catch (e: NoSuchAlgorithmException) {
            // Converted to an unchecked error because every Java platform must provide SHA-1.
            throw InternalError("SHA-1 not supported")
        }

        // Convert the namespace UUID to a byte array and pass it to the message digest
        val namespaceBytes = ByteArray(16)
        val msb = namespace.mostSignificantBits
        val lsb = namespace.leastSignificantBits
        // Writes msb big-endian: i = 0 takes bits 63..56, i = 7 takes bits 7..0.
        for (i in 0..7) {
            namespaceBytes[i] = (msb shr 8 * (7 - i) and 0xFF).toByte()
        }
        for (i in 8..15) {
            namespaceBytes[i] = (lsb shr 8 * (15 - i) and 0xFF).toByte()
        }
        messageDigest.update(namespaceBytes)

        // Pass the name to the message digest
        Objects.requireNonNull(nameBytes, "name is null")
        messageDigest.update(nameBytes)

        // Use the first 16 bytes of the 20-byte result of the hash for the UUID
        val digest = messageDigest.digest()

        /*
         * Apply version and variant bits to form the final UUID.  Version is 5,
         * indicating a UUID constructed using the SHA-1 hash algorithm.  Variant
         * is the IETF variant identified by the two high bits being "10".
         */

        // Set the high nibble of time_hi_and_version to "5" to signify
        // a UUID based on SHA-1 hashing
        digest[6] = (digest[6].toInt() and 0x0F or 0x50).toByte()

        // Set the two high bits of clock_seq_hi_and_reserved to "10" to signify
        // the variant described in RFC 4122.
        digest[8] = (digest[8].toInt() and 0x3F or 0x80).toByte()

        // Use the first 8 of the 16 digest bytes to form the most significant
        // 64 bits of the UUID's two 64-bit components.
        var mostSigBits: Long = 0
        // Each byte is masked to 0..255, so a byte with the high bit set adds no sign-extended
        // ones; for example byte 0x80 adds 0x80, not 0xFFFFFFFFFFFFFF80.
        for (i in 0..7) {
            mostSigBits = mostSigBits shl 8 or (digest[i].toLong() and 0xFF)
        }
        // Use the latter 8 of the 16 digest bytes to form the least significant
        // bits of the UUID.
        var leastSigBits: Long = 0
        for (i in 8..15) {
            // Masked as above.
            leastSigBits = leastSigBits shl 8 or (digest[i].toLong() and 0xFF)
        }

        // Return a new UUID based on the 128 bits
        return UUID(mostSigBits, leastSigBits)
    }
}
