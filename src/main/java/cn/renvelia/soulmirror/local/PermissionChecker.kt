/*
 * Answers permission queries by passing each permission name to the activity's hasPerm.
 */
package cn.renvelia.soulmirror.local

internal class PermissionChecker(private val activity: MainActivity) : (String) -> Boolean {
    override fun invoke(it: String): Boolean = activity.hasPerm(it)
}
