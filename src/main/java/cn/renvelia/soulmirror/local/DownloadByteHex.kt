/*
 * Formats one byte as two lowercase hex digits, for joinToString-style use.
 */
package cn.renvelia.soulmirror.local

internal object DownloadByteHex : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
