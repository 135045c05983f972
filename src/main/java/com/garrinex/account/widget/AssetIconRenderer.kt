package com.garrinex.account.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import com.garrinex.account.AssetBalance
import java.util.concurrent.ConcurrentHashMap

/**
 * 给桌面小部件用的「品牌图标位图」：品牌色圆底 + 白色字形 / 形状。
 *
 * 先按银行名称、支付关键字识别品牌，再按 kind 匹配，最后按 group 给兜底色 + 首字。
 * 画好的位图按 (品牌, 颜色, 字形, 像素尺寸) 缓存。
 */
internal object AssetIconRenderer {

    /**
     * Resolved style for one account. key names the brand or fallback category, and color fills
     * the disc. glyph is either text drawn centered, or one of the tokens "wechat" and "CCB" that
     * render draws as shapes instead.
     */
    private data class Mark(val key: String, val color: Int, val glyph: String)

    /**
     * Shared by all callers and threads. Keys include the pixel size, so the same account at two
     * densities or diameters gets two bitmaps. Entries are never removed.
     */
    private val cache = ConcurrentHashMap<String, Bitmap>()

    /** 把一笔账户用 (group, kind, name) 三元组先识别成品牌或兜底样式。 */
    private fun mark(group: String, kind: String, name: String): Mark {
        /**
         * Stripping a leading 中国 lets names like 中国建设银行 match the short bank names in the table
         * below by substring.
         */
        val n = name.removePrefix("中国")
        /**
         * Branches are tried in order. A name-based brand match wins over kind, and group only
         * picks the fallback color when no kind branch matches.
         */
        return when {
            name.startsWith("中国银行") -> Mark("中国银行", 0xFFB91F30.toInt(), "中")
            // Any card kind, or a name containing 银行, enters this branch. The first table entry
            // whose name appears in n wins: name 中国工商银行 becomes n 工商银行 and matches 工商银行 with glyph
            // 工. With no match, a credit card gets the credit-card mark and any other the generic
            // card mark.
            kind == "银行卡" || kind == "信用卡" || n.contains("银行") -> {
                val bank = listOf(
                    Triple("建设银行", 0xFF1462B5.toInt(), "CCB"),
                    Triple("交通银行", 0xFF203E91.toInt(), "交"),
                    Triple("工商银行", 0xFFC0242E.toInt(), "工"),
                    Triple("农业银行", 0xFF079C7E.toInt(), "农"),
                    Triple("中国银行", 0xFFB91F30.toInt(), "中"),
                    Triple("招商银行", 0xFFC71942.toInt(), "招"),
                    Triple("浦发银行", 0xFF14558E.toInt(), "浦"),
                    Triple("广发银行", 0xFFB81935.toInt(), "广"),
                    Triple("邮政储蓄银行", 0xFF14884B.toInt(), "邮"),
                    Triple("平安银行", 0xFFED6637.toInt(), "平"),
                    Triple("中信银行", 0xFFB92332.toInt(), "信"),
                    Triple("农村信用社", 0xFF0E9D62.toInt(), "农"),
                ).firstOrNull { n.contains(it.first) }
                if (bank != null) Mark(bank.first, bank.second, bank.third)
                else if (kind == "信用卡") Mark("信用卡", 0xFFF46B4C.toInt(), "▰")
                else Mark("银行卡", 0xFF378FE9.toInt(), "▰")
            }
            kind == "微信零钱通" || n.contains("零钱通") -> Mark("零钱通", 0xFFFFCA0A.toInt(), "◇")
            kind == "微信" || n.contains("微信") -> Mark("微信", 0xFF09C55F.toInt(), "wechat")
            kind == "支付宝" || n.contains("支付宝") -> Mark("支付宝", 0xFF1684EE.toInt(), "支")
            kind == "现金" -> Mark("现金", 0xFF5474F2.toInt(), "¥")
            kind == "余额宝" -> Mark("余额宝", 0xFFFF541E.toInt(), "¥")
            kind == "余利宝" -> Mark("余利宝", 0xFF1687ED.toInt(), "余")
            kind == "小荷包" -> Mark("小荷包", 0xFFFF9B31.toInt(), "荷")
            kind == "医保" -> Mark("医保", 0xFF6C78EB.toInt(), "医")
            kind == "多多钱包" -> Mark("多多钱包", 0xFFDC2C1A.toInt(), "多")
            kind == "云闪付" -> Mark("云闪付", 0xFFD9334C.toInt(), "闪")
            kind == "公积金" -> Mark("公积金", 0xFF8052EB.toInt(), "房")
            kind == "QQ钱包" -> Mark("QQ钱包", 0xFF17B6D7.toInt(), "Q")
            kind == "京东金融" || kind == "京东白条" -> Mark("京东", 0xFFED2E37.toInt(), "JD")
            kind == "数字人民币" -> Mark("数字人民币", 0xFFC91F20.toInt(), "¥")
            kind == "华为钱包" -> Mark("华为", 0xFFE9474A.toInt(), "H")
            kind.equals("Paypal", ignoreCase = true) -> Mark("Paypal", 0xFF186DAD.toInt(), "P")
            kind == "花呗" -> Mark("花呗", 0xFF3F9AF5.toInt(), "花")
            kind == "借呗" -> Mark("借呗", 0xFF3287E9.toInt(), "借")
            kind == "美团月付" -> Mark("美团", 0xFFFFC500.toInt(), "美")
            kind == "抖音月付" -> Mark("抖音", 0xFF12C7C6.toInt(), "♪")
            kind == "微信分付" -> Mark("分付", 0xFF24B985.toInt(), "分")
            kind == "信用卡" -> Mark("信用卡", 0xFFF46B4C.toInt(), "▰")
            kind == "话费" -> Mark("话费", 0xFFFF6B20.toInt(), "☎")
            kind == "交通卡" || kind == "公交卡" -> Mark("公交卡", 0xFF56899D.toInt(), "交")
            kind == "押金" -> Mark("押金", 0xFF2682DF.toInt(), "押")
            kind == "加油卡" -> Mark("加油卡", 0xFF8052E4.toInt(), "油")
            kind == "石化钱包" -> Mark("石化钱包", 0xFFD92835.toInt(), "石")
            kind == "Apple" -> Mark("Apple", 0xFF2588DC.toInt(), "A")
            kind == "饭卡" -> Mark("饭卡", 0xFFFF8617.toInt(), "饭")
            kind == "水电" -> Mark("水电", 0xFF439C96.toInt(), "水")
            kind == "股票" -> Mark("股票", 0xFFFF8019.toInt(), "股")
            kind == "基金" -> Mark("基金", 0xFFFF8A17.toInt(), "基")
            kind == "黄金" -> Mark("黄金", 0xFFFFC500.toInt(), "金")
            kind == "外汇" -> Mark("外汇", 0xFF3488D4.toInt(), "汇")
            kind == "期货" -> Mark("期货", 0xFFF56C30.toInt(), "期")
            kind == "债券" -> Mark("债券", 0xFF4F8ADD.toInt(), "债")
            kind == "加密货币" -> Mark("加密货币", 0xFFEC8B14.toInt(), "₿")
            kind == "借出" -> Mark("借出", 0xFFE65566.toInt(), "↑")
            kind == "借入" -> Mark("借入", 0xFF1D77BB.toInt(), "↓")
            // Fallbacks use kind as the key and its first character as the glyph. An empty kind
            // gives an empty glyph, so only the disc shows.
            group == "投资理财账户" -> Mark(kind, 0xFFF6A21B.toInt(), kind.take(1))
            group == "充值账户" -> Mark(kind, 0xFF8C60E8.toInt(), kind.take(1))
            group == "信用卡账户" -> Mark(kind, 0xFF8261E8.toInt(), kind.take(1))
            else -> Mark(kind, 0xFF7B62E6.toInt(), kind.take(1))
        }
    }

    /**
     * @param diameterDp 要画成的圆直径，dp（会自动按 density 转成 px）。
     */
    fun render(context: Context, account: AssetBalance, diameterDp: Int = 28): Bitmap =
        render(context, account.group, account.kind, account.name, diameterDp)

    /**
     * Resolves the mark and converts dp to px. Returns the cached bitmap when the key matches;
     * otherwise draws a disc plus a white glyph and stores the result.
     */
    fun render(
        context: Context,
        group: String,
        kind: String,
        name: String,
        diameterDp: Int = 28,
    ): Bitmap {
        val mark = mark(group, kind, name)
        val density = context.resources.displayMetrics.density
        // Rounds to the nearest pixel: 28 dp at density 2.75 gives 77.0 + 0.5, truncated to 77 px.
        // The floor of 1 keeps createBitmap from receiving a zero size.
        val sizePx = (diameterDp * density + 0.5f).toInt().coerceAtLeast(1)
        // Color and glyph are part of the key, not just mark.key. Fallback marks share one key per
        // kind but take their color from group, so they can differ.
        val cacheKey = "${mark.key}:${mark.color}:${mark.glyph}:$sizePx"
        cache[cacheKey]?.let { return it }
        val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val cx = sizePx / 2f
        val cy = sizePx / 2f

        // 圆底
        paint.color = mark.color
        // Radius is 48% of the side, leaving a thin transparent margin around the antialiased
        // edge.
        canvas.drawCircle(cx, cy, sizePx * 0.96f * 0.5f, paint)

        // 白色字形
        paint.color = Color.WHITE
        when (mark.glyph) {
            "wechat" -> {
                // Two overlapping white ovals form the bubbles. The four dots are then painted in
                // the brand color to cut eyes into them, so the color switch must come after both
                // ovals.
                val left = RectF(sizePx * 0.17f, sizePx * 0.25f, sizePx * 0.70f, sizePx * 0.65f)
                canvas.drawOval(left, paint)
                val right = RectF(sizePx * 0.42f, sizePx * 0.44f, sizePx * 0.84f, sizePx * 0.77f)
                canvas.drawOval(right, paint)
                paint.color = mark.color
                val dot = sizePx * 0.025f
                canvas.drawCircle(sizePx * 0.34f, sizePx * 0.43f, dot, paint)
                canvas.drawCircle(sizePx * 0.51f, sizePx * 0.43f, dot, paint)
                canvas.drawCircle(sizePx * 0.56f, sizePx * 0.60f, dot, paint)
                canvas.drawCircle(sizePx * 0.70f, sizePx * 0.60f, dot, paint)
            }
            "CCB" -> {
                // A thick open arc starting at 40° and spanning 280° leaves a gap on the right.
                // Style goes back to FILL before the diamond path so the path is filled rather
                // than outlined.
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = sizePx * 0.105f
                paint.strokeCap = Paint.Cap.SQUARE
                val arc = RectF(sizePx * 0.22f, sizePx * 0.22f, sizePx * 0.77f, sizePx * 0.78f)
                canvas.drawArc(arc, 40f, 280f, false, paint)
                paint.style = Paint.Style.FILL
                val path = Path().apply {
                    moveTo(sizePx * 0.54f, sizePx * 0.30f)
                    lineTo(sizePx * 0.73f, sizePx * 0.48f)
                    lineTo(sizePx * 0.54f, sizePx * 0.66f)
                    lineTo(sizePx * 0.40f, sizePx * 0.48f)
                    close()
                }
                canvas.drawPath(path, paint)
            }
            else -> {
                paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                paint.textAlign = Paint.Align.CENTER
                // Longer glyphs get smaller text so they fit the circle. At 77 px this gives about
                // 47 px for one character, 35 px for two such as JD, and 24 px for three or more.
                paint.textSize = sizePx * when {
                    mark.glyph.length > 2 -> 0.31f
                    mark.glyph.length == 2 -> 0.46f
                    else -> 0.61f
                }
                // ascent is negative and descent positive, so half their sum is the offset from
                // the baseline to the text's vertical middle. Subtracting it from cy centers the
                // glyph vertically.
                val baseline = cy - (paint.ascent() + paint.descent()) / 2f
                canvas.drawText(mark.glyph, cx, baseline, paint)
            }
        }

        // If another thread stored a bitmap for this key in the meantime, putIfAbsent keeps that
        // one and the lookup returns it, so callers share one instance per key. The local bitmap
        // is returned only if the entry is missing.
        cache.putIfAbsent(cacheKey, bmp)
        return cache[cacheKey] ?: bmp
    }
}
