/*
 * Picks a drawable for an asset from its display name and kind. A brand match on the name comes
 * first, then an icon chosen by the explicit kind, and finally a second name scan used only for
 * kind "其它". That scan turns name keywords into kind keys and resolves them through forKind.
 * Anything still unmatched falls back to the generic brand icon.
 */
package com.garrinex.account.widget

import com.garrinex.account.AssetBalance
import com.garrinex.account.R

/**
 * Maps assets/liabilities to logo resources.
 */
object AssetBrandIcons {
    fun forAccount(account: AssetBalance): Int {
        // The "中国" prefix is stripped so that full and short forms of a bank name match the same
        // keyword.
        val name = account.name.removePrefix("中国")
        val bank: Int? = when {
            name.contains("建设银行") -> R.drawable.asset_brand_ccb
            name.contains("交通银行") -> R.drawable.asset_brand_bocom
            name.contains("工商银行") -> R.drawable.asset_brand_icbc
            name.contains("农业银行") -> R.drawable.asset_brand_abc
            name.contains("招商银行") -> R.drawable.asset_brand_cmb
            name.contains("浦发银行") || name.contains("上海浦东发展银行") -> R.drawable.asset_brand_spdb
            name.contains("中信银行") -> R.drawable.asset_brand_citic
            // This check uses the raw name because stripping the prefix would remove "中国" from
            // "中国邮政".
            name.contains("邮政储蓄银行") || account.name.contains("中国邮政") -> R.drawable.asset_brand_psbc
            name.contains("平安银行") -> R.drawable.asset_brand_pingan
            name.contains("广发银行") -> R.drawable.asset_brand_gdb
            name.contains("民生银行") -> R.drawable.asset_brand_cmbc
            name.contains("光大银行") -> R.drawable.asset_brand_ceb
            name.contains("兴业银行") -> R.drawable.asset_brand_cib
            name.contains("华夏银行") -> R.drawable.asset_brand_hxb
            name.contains("北京银行") -> R.drawable.asset_brand_bjb
            // This check also uses the raw name, and it comes last among the banks. After
            // stripping, "中国银行" would become just "银行", which the bank keywords above do not
            // catch.
            account.name.contains("中国银行") -> R.drawable.asset_brand_boc
            else -> null
        }
        if (bank != null) return bank
        // A kind other than "其它" decides the icon on its own, and an unknown kind gives the
        // generic icon through forKind's else branch.
        if (account.kind != "其它") return forKind(account.kind)
        // Order matters here because several names contain another keyword. For example, "微信零钱通"
        // matches the first branch and gets the 零钱通 icon instead of the plain 微信 one.
        return when {
            name.contains("零钱通") -> forKind("微信零钱通")
            // The bare name "分付" has to match exactly, while longer names need the full "微信分付"
            // keyword.
            name.contains("微信分付") || name == "分付" -> forKind("微信分付")
            name.contains("微信") -> forKind("微信")
            name.contains("余额宝") -> forKind("余额宝")
            name.contains("花呗") -> forKind("花呗")
            name.contains("借呗") -> forKind("借呗")
            name.contains("京东白条") -> forKind("京东白条")
            name.contains("京东金融") -> forKind("京东金融")
            name.contains("华为钱包") -> forKind("华为钱包")
            name.contains("多多钱包") -> forKind("多多钱包")
            name.contains("石化钱包") -> forKind("石化钱包")
            name.contains("支付宝") -> forKind("支付宝")
            // This is the only case-insensitive match, and it maps to the key spelled "Paypal"
            // that forKind expects.
            name.contains("PayPal", ignoreCase = true) -> forKind("Paypal")
            // Any remaining name containing "银行" is treated as a generic bank card.
            name.contains("银行") -> forKind("银行卡")
            else -> R.drawable.asset_brand_generic
        }
    }

    /**
     * Wraps the name in a placeholder balance with zero cents so bank names run through the same
     * matching rules as accounts.
     */
    fun forBankName(name: String): Int = forAccount(AssetBalance("", "资金账户", "银行卡", name, 0L))

    /**
     * Several kinds share one drawable, for example both bus-card kinds and both credit kinds. Any
     * kind not listed gets the generic brand icon.
     */
    fun forKind(kind: String): Int = when (kind) {
        "微信" -> R.drawable.asset_brand_wechat
        "微信零钱通" -> R.drawable.asset_brand_lingqiantong
        "零钱通" -> R.drawable.asset_brand_lingqiantong
        "微信分付" -> R.drawable.asset_brand_fenfu
        "余额宝" -> R.drawable.asset_brand_yuebao
        "花呗" -> R.drawable.asset_brand_huabei
        "借呗" -> R.drawable.asset_brand_jiebei
        "京东白条" -> R.drawable.asset_brand_jd
        "京东金融" -> R.drawable.asset_brand_jd
        "华为钱包" -> R.drawable.asset_brand_huawei_wallet
        "多多钱包" -> R.drawable.asset_brand_duoduo_wallet
        "石化钱包" -> R.drawable.asset_brand_sinopec_wallet
        "美团月付" -> R.drawable.asset_brand_meituan
        "抖音月付" -> R.drawable.asset_brand_douyin
        "QQ钱包" -> R.drawable.asset_brand_qq
        "现金" -> R.drawable.asset_kind_cash
        "余利宝" -> R.drawable.asset_kind_savings
        "存款" -> R.drawable.asset_kind_savings
        "公积金" -> R.drawable.asset_kind_home
        "医保" -> R.drawable.asset_kind_health
        "Apple" -> R.drawable.asset_brand_apple
        "银行卡" -> R.drawable.asset_kind_bank_card
        "信用卡" -> R.drawable.asset_kind_credit
        "其它信用卡" -> R.drawable.asset_kind_credit
        "期货" -> R.drawable.asset_kind_chart
        "基金" -> R.drawable.asset_kind_growth
        "股票" -> R.drawable.asset_kind_chart
        "饭卡" -> R.drawable.asset_kind_food
        "交通卡" -> R.drawable.asset_kind_bus
        "公交卡" -> R.drawable.asset_kind_bus
        "云闪付" -> R.drawable.asset_brand_unionpay
        "Paypal" -> R.drawable.asset_brand_paypal
        "加密货币" -> R.drawable.asset_kind_crypto
        "债券" -> R.drawable.asset_kind_document
        "固定收益" -> R.drawable.asset_kind_document
        "加油卡" -> R.drawable.asset_kind_fuel
        "话费" -> R.drawable.asset_kind_phone
        "水电" -> R.drawable.asset_kind_bolt
        "其它充值卡" -> R.drawable.asset_kind_bank_card
        "其它理财" -> R.drawable.asset_kind_growth
        "会员卡" -> R.drawable.asset_kind_star
        "数字人民币" -> R.drawable.asset_brand_yuan
        "黄金" -> R.drawable.asset_kind_gold
        "外汇" -> R.drawable.asset_kind_exchange
        "小荷包" -> R.drawable.asset_kind_wallet
        "支付宝" -> R.drawable.asset_brand_alipay_round
        "借出" -> R.drawable.asset_kind_out
        "借入" -> R.drawable.asset_kind_in
        else -> R.drawable.asset_brand_generic
    }
}
