/*
 * Supplies the link's base address, read fresh on every call.
 */
package cn.renvelia.soulmirror.local

internal class LinkBaseProvider(private val link: CenterLink) : () -> String {
    override fun invoke(): String = link.base
}
