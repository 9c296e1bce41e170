/*
 * Parses a dotted version string from raw bytes and orders versions by major, then minor, then
 * patch.
 */
package de.dallevan.egret.ble.business.communication

data class Version(val major: Int, val minor: Int, val patch: Int) : Comparable<Version> {
    companion object {
        fun fromBytes(bytes: ByteArray): Version {
            val versionString = bytes.decodeToString()
            // Non-digits are stripped from each part and an empty part counts as zero, so "v1.2.x"
            // reads as 1.2.0.
            val parts = versionString.split(".").map { it.replace("[^0-9]".toRegex(), "") }
                .map { if (it.isEmpty()) "0" else it }
            // A string without exactly three parts, such as "1.2", yields 0.0.0.
            if (parts.size != 3) return Version(0, 0, 0)
            return Version(parts[0].toInt(), parts[1].toInt(), parts[2].toInt())
        }
    }

    override fun compareTo(other: Version): Int {
        if (this == other) {
            return 0
        }

        if (major < other.major) {
            return -1
        } else if (major == other.major) {
            if (minor < other.minor) {
                return -1
            } else if (minor == other.minor) {
                if (patch < other.patch) {
                    return -1
                } else if (patch == other.patch) {
                    return 0
                }
            }
        }

        // Reached when this version is greater at the first field that differs.
        return 1
    }

    override fun toString(): String {
        return "$major.$minor.$patch"
    }
}
