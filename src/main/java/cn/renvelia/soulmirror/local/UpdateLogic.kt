/*
 * Turns a remote update manifest or a daemon check reply into a Lookup, the latest version plus an
 * APK release only when its link, hash and size pass apkOf, and decides whether one version string
 * is newer than another. Both reply shapes end in apkOf, so they accept the same link, hash and
 * size. Version comparison first maps each string to a Ver record through parse, and isNewer then
 * compares those records field by field.
 */
package cn.renvelia.soulmirror.local

/**
 * App 内更新的**纯逻辑**（无网络 / 无 Android 依赖）。
 *
 * 版本比较：数字点段逐段比；同段缺省补 0；**正式版一律新于任何预发**；预发 `alpha<beta<rc`、
 * 同阶内比末尾序号（缺省为 0）；同底时无标签新于有标签；`dev*` 当未发布 → 不可知（拒绝更新，不盲撞）。
 * SemVer：忽略 `+build`；版本号可带 `v`/`V` 前缀。
 *
 * 两条清单形态：远端清单 `skills.soulmirror.versions/latest` 与 daemon 回包
 * `candidate`+`desktop`。
 *
 * Android 端只收**公开 Android APK**：清单 `versions/<v>/desktop/android` 直链 + sha256 +
 * size；**任一字段缺失/不合法 → release 为 null，只报版本号**。
 */
object UpdateLogic {

    /** 公开 Android apk。 */
    data class ApkRelease(val version: String, val url: String, val sha256: String, val size: Long)

    /** 一次"查到的最新版"：[version] 为最新版本号；[release] 仅当 Android apk 就绪才有。 */
    data class Lookup(val version: String, val release: ApkRelease?)

    /** 解析远端清单 `skills.soulmirror`：`latest` + `versions/<latest>` 里的 `desktop/android`。 */
    fun parseManifest(text: String): ApkRelease? {
        /**
         * A missing skills, soulmirror or latest throws IllegalArgumentException, so callers must
         * catch it.
         */
        val skills = MiniJson.parseObject(text)["skills"] as? Map<*, *>
            ?: throw IllegalArgumentException("manifest 缺 skills")
        val sm = skills["soulmirror"] as? Map<*, *>
            ?: throw IllegalArgumentException("manifest 缺 soulmirror")
        val latest = (sm["latest"] as? String)?.trim().orEmpty()
        require(latest.isNotEmpty()) { "manifest 缺 latest" }
        /**
         * Missing nodes below latest give null instead of an exception, so lookupFromManifest can
         * still report the version.
         */
        val ver = sm["versions"] as? Map<*, *> ?: return null
        val node = ver[latest] as? Map<*, *> ?: return null
        val desktop = node["desktop"] as? Map<*, *> ?: return null
        val apk = desktop["android"] as? Map<*, *> ?: return null
        return apkOf(latest, apk["url"], apk["sha256"], apk["size"])
    }

    /** 解析远端清单并返回"最新版本 + 可选 Android APK"。 */
    fun lookupFromManifest(text: String): Lookup {
        // Any structural error throws here first, so versionRaw only matters when the manifest is
        // well formed but has no valid APK; the text is parsed twice.
        val release = parseManifest(text)
        val root = MiniJson.parseObject(text)
        val skills = root["skills"] as? Map<*, *>
        val sm = skills?.get("soulmirror") as? Map<*, *>
        val versionRaw = (sm?.get("latest") as? String)?.trim()
        return Lookup(release?.version ?: versionRaw.orEmpty(), release)
    }

    /** 解析 daemon `check_update` 回包：`candidate` + `desktop`（available 为 true 时取直链/sha256/size）。 */
    fun parseDaemonCheck(text: String): Lookup {
        val root = MiniJson.parseObject(text)
        val candidate = (root["candidate"] as? String)?.trim().orEmpty()
        require(candidate.isNotEmpty()) { "daemon 回包缺 candidate" }
        val desktop = root["desktop"] as? Map<*, *>
        // Only a boolean true enables the release; the string "true" does not.
        val release = if (desktop != null && desktop["available"] == true) {
            apkOf(candidate, desktop["url"], desktop["sha256"], desktop["size"])
        } else {
            null
        }
        return Lookup(candidate, release)
    }

    /** 三字段合法（https 直链 + 64 位 sha256（转小写）+ size>0）才返回；否则 null（两种形态共用）。 */
    private fun apkOf(version: String, url: Any?, sha: Any?, size: Any?): ApkRelease? {
        val u = (url as? String)?.trim().orEmpty()
        val s = (sha as? String)?.trim()?.lowercase().orEmpty()
        // A non-number gives 0, which fails the sz > 0 check; a fractional number is truncated by
        // toLong.
        val sz = (size as? Number)?.toLong() ?: 0L
        return if (u.startsWith("https://") && s.length == 64 && sz > 0) ApkRelease(version, u, s, sz) else null
    }

    /**
     * pre is 1 for alpha, 2 for beta, 3 for rc and 4 for a release; preN is the stage number;
     * labeled marks an extra suffix.
     */
    private data class Ver(val nums: List<Int>, val pre: Int, val preN: Int, val labeled: Boolean)

    /**
     * "rc.2-hotfix" gives groups rc, 2 and hotfix; "beta3" gives beta, 3 and an empty third group.
     */
    private val PRE = Regex("^(alpha|beta|rc)(?:[.-]?(\\d+))?(?:[.-](.+))?$")

    private fun parse(v: String): Ver? {
        val core = v.trim().removePrefix("v").removePrefix("V").substringBefore('+') // 忽略 build metadata
        val dash = core.indexOf('-')
        val numPart = if (dash < 0) core else core.substring(0, dash)
        var pre = 4; var preN = 0; var labeled = false
        if (dash >= 0) {
            val pl = core.substring(dash + 1).lowercase()
            // && binds tighter than ||, so the last test is startsWith("dev") && pl[3].isDigit();
            // pl[3] is reached only when pl is longer than "dev". "dev3" gives null, but "devel"
            // falls through.
            if (pl == "dev" || pl.startsWith("dev.") || pl.startsWith("dev-") || pl.startsWith("dev") && pl[3].isDigit()) return null // 未发布=不可知
            val m = PRE.matchEntire(pl)
            if (m != null) {
                pre = when (m.groupValues[1]) { "alpha" -> 1; "beta" -> 2; else -> 3 }
                preN = m.groupValues[2].toIntOrNull() ?: 0
                labeled = m.groupValues[3].isNotEmpty()
            } else labeled = pl.isNotEmpty()               // 不识别 → 末段打标（该预发<该正式版）
        }
        val segs = numPart.split('.')
        /**
         * At most four numeric segments are accepted; an empty number part splits into one empty
         * segment, which toIntOrNull rejects.
         */
        if (segs.isEmpty() || segs.size > 4) return null
        val nums = ArrayList<Int>(segs.size)
        for (s in segs) {
            val n = s.toIntOrNull() ?: return null         // 拒非数字段
            if (n < 0) return null
            nums.add(n)
        }
        return Ver(nums, pre, preN, labeled)
    }

    /** 解析成数字段；未知预发后缀仍返回其数字段。含非法/dev → null。 */
    fun parseVersion(v: String): List<Int>? = parse(v)?.nums

    /** latest 是否严格新于 current（不可解析=不可知→false，拒更新不盲撞）。 */
    fun isNewer(current: String, latest: String): Boolean {
        val a = parse(current) ?: return false
        val b = parse(latest) ?: return false
        // Shorter versions are padded with 0: "1.2" against "1.2.1" compares 0 with 1 at the third
        // segment and returns true.
        val len = maxOf(a.nums.size, b.nums.size)
        for (i in 0 until len) {
            val x = a.nums.getOrElse(i) { 0 }; val y = b.nums.getOrElse(i) { 0 }
            if (x != y) return y > x
        }
        // "1.0-rc.1" against "1.0" has pre 3 against 4, so the release counts as newer.
        if (a.pre != b.pre) return b.pre > a.pre           // 正式(4) > 预发
        if (a.preN != b.preN) return b.preN > a.preN       // 同阶内序号大者更新
        // "1.0-beta.2-x" against "1.0-beta.2" returns true; identical versions return false.
        return a.labeled && !b.labeled                     // 同底时无标签新于有标签
    }
}
