/*
 * Splits a text length into near-equal slices no longer than maxSlice, and turns a title into a
 * file-name base.
 */
package cn.renvelia.soulmirror.local

/**
 * 把长度为 total 的文本按「每片不超过 maxSlice、均摊到足够少的片数」切开。
 */
object ShareSlices {

    /** 片数 = ceil(total/maxSlice)，再把 total 均摊到这些片上；返回 (起点, 长度) 列表。 */
    fun plan(total: Int, maxSlice: Int): List<Pair<Int, Int>> {
        if (total <= 0 || maxSlice <= 0) return emptyList()
        // For example, total 250 with maxSlice 100 gives count 3 and size 84, which yields slices
        // (0,84), (84,84) and (168,82).
        val count = (total + maxSlice - 1) / maxSlice
        val size = (total + count - 1) / count
        val out = ArrayList<Pair<Int, Int>>(count)
        var offset = 0
        while (offset < total) {
            val len = minOf(size, total - offset)
            out.add(offset to len)
            offset += len
        }
        return out
    }

    /** 清洗成安全文件名基名（去掉路径分隔/非法字符，压短）；空则兜底「灵镜文档」。 */
    fun fileBase(title: String): String {
        // Reserved and control characters become underscores, then edge spaces and dots are
        // trimmed.
        val cleaned = title.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").trim().trim('.')
        val cut = if (cleaned.length > 60) cleaned.substring(0, 60) else cleaned
        return cut.ifEmpty { "灵镜文档" }
    }
}
