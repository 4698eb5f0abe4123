/*
 * Has the same predicate shape as PermissionChecker but never inspects its argument.
 */
package cn.renvelia.soulmirror.local

// Accepts every requested resource.
private object AllowAllPermissions : (String) -> Boolean {
    override fun invoke(it: String): Boolean = true
}
