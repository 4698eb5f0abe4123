package cn.renvelia.soulmirror.local

/**
 * bootstrap zip 条目的落地权限。纯函数，零 Android 依赖。
 */
object BootstrapRules {

    /** 按包内相对路径定权限：`bin/`、`libexec/` 下为可执行 0700，其余 0600。 */
    fun modeFor(rel: String): Int =
        if (rel.startsWith("bin/") || rel.startsWith("libexec/")) 448 else 384
}
