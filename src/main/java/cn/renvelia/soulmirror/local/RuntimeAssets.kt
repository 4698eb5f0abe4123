package cn.renvelia.soulmirror.local

/**
 * ABI → 运行时 asset 文件名映射：x86_64 用 x64 版本，其余（含 arm64-v8a）用 arm64 版本。
 */
object RuntimeAssets {
    const val ABI_ARM64 = "arm64-v8a"
    const val ABI_X86_64 = "x86_64"

    /** bootstrap zip asset 名 */
    fun bootstrap(abi: String): String = when (abi) {
        // Only the exact string "x86_64" selects x64 assets; every other value gets the arm64
        // names.
        ABI_X86_64 -> "bootstrap-x86_64.zip"
        else -> "bootstrap-aarch64.zip"   // 未知 abi 兜底 arm64
    }

    /** dsh runtime tgz asset 名 */
    fun dsh(abi: String): String = when (abi) {
        ABI_X86_64 -> "dsh-runtime-android-x64.tgz"
        else -> "dsh-runtime-android-arm64.tgz"
    }

    /** 架构展示名 */
    fun label(abi: String): String = when (abi) {
        // Labels follow the same rule, so they match the chosen assets.
        ABI_X86_64 -> "android-x64"
        else -> "android-arm64"
    }
}
