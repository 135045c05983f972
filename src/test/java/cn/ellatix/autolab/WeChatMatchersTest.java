package cn.ellatix.autolab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** WeChat pages read as node texts through Engine.match, the way the scan service hands them over. */
@RunWith(RobolectricTestRunner.class)
public class WeChatMatchersTest {
    // The scan service's own engine, with the built-in rules it ships.
    private static Engine.Result match(String... nodes) {
        return ScanService.builtIn().match("com.tencent.mm", Arrays.asList(nodes));
    }

    @Test
    public void receivedTransferIsIncomeIdentifiedByItsTransferNumber() {
        Engine.Result r = match("已收款", "¥100.00", "已存入零钱", "转账时间", "2026年12月16日 10:00:00",
                "收款时间", "2026年12月16日 10:01:00", "转账单号", "1000050001202612160012345678");
        assertEquals("matched", r.status);
        assertEquals("compat:wechat:transfer-received", r.rule);
        assertEquals("收入", r.type);
        assertEquals("100.00", r.amount);
        assertEquals("wechat-transfer:1000050001202612160012345678", r.fields.get("billIdentity"));
    }

    @Test
    public void groupRedPacketBooksTheTotalSentNotTheClaimedPart() {
        Engine.Result r = match("张三发出的红包", "恭喜发财，大吉大利", "已领取2/5个，共3.00/10.00元",
                "李四", "1.20元", "王五", "1.80元");
        assertEquals("matched", r.status);
        assertEquals("compat:wechat:red-packet-group-sent", r.rule);
        assertEquals("支出", r.type);
        assertEquals("10.00", r.amount);
    }

    @Test
    public void receiverOfAGroupPacketBooksOnlyWhatWasStored() {
        // The summary below would read as a sent packet if the stored amount were not looked for first.
        Engine.Result r = match("张三发出的红包", "恭喜发财，大吉大利", "8.88", "元", "已存入零钱，可直接提现",
                "5个红包共10.00元，1分钟被抢光");
        assertEquals("compat:wechat:red-packet-received", r.rule);
        assertEquals("收入", r.type);
        assertEquals("8.88", r.amount);
    }

    @Test
    public void transferWaitingForTheOtherSideIsExcludedWithoutAmount() {
        Engine.Result r = match("待对方收款", "¥50.00", "1天内对方未收款，将退还给你。提醒对方收款",
                "转账时间", "2026年12月16日 10:00:00", "转账单号", "1000050001202612160012345679");
        assertEquals("excluded", r.status);
        assertEquals("compat:wechat:transfer-sent", r.rule);
        assertEquals("", r.amount);
    }

    @Test
    public void transferBillDetailIsLeftToTheDetailStateMachine() {
        // Here the status follows a "当前状态" label, not the amount: no outcome rule may claim it.
        Engine.Result r = match("转账-转给张三", "-100.00", "当前状态", "对方已收款", "转账时间",
                "2026年12月16日 10:00:00", "转账单号", "1000050001202612160012345678");
        assertEquals("", r.rule);
    }

    @Test
    public void billDetailKeepsTheCaptureTimeWhenItsPayTimeDoesNotParseAndReadsSpokenDecimals() {
        long before = System.currentTimeMillis();
        Engine.Result r = match("便利店", "-12.50", "当前状态", "支付成功", "支付时间", "2026.12.16 10:00:00",
                "支付方式", "零钱");
        assertEquals("original:detail-state-machine", r.rule);
        assertTrue(r.transactionTime >= before);
        assertEquals("12.50", OriginalPipeline.cleanMoney("12点50"));
    }

    @Test
    public void receiptCardAmountIsNotTheDailyTotal() {
        Engine.Result r = match("微信收款助手", "10:05", "收款到账通知", "收款金额", "￥12.00", "汇总",
                "今日第3笔收款，共计￥45.00", "备注", "收款成功，已存入零钱。点击可查看详情");
        assertEquals("matched", r.status);
        assertEquals("compat:wechat:qr-receipt-card", r.rule);
        assertEquals("收入", r.type);
        assertEquals("12.00", r.amount);
    }

    @Test
    public void payLaterSpendingIsBookedOnThePayLaterAccount() {
        Engine.Result r = match("微信支付", "10:00", "分付消费提醒", "消费金额", "¥25.80", "商户名称", "便利店",
                "消费时间", "2026年12月16日 09:59:30", "查看详情");
        assertEquals("matched", r.status);
        assertEquals("compat:wechat:pay-later", r.rule);
        assertEquals("支出", r.type);
        assertEquals("25.80", r.amount);
        assertEquals("微信分付", r.fields.get("account"));
        assertEquals("便利店", r.fields.get("remark"));
    }

    @Test
    public void payLaterRepaymentIsNotBooked() {
        Engine.Result r = match("10:00", "分付还款成功通知", "还款金额", "¥300.00", "还款方式", "零钱");
        assertEquals("excluded", r.status);
        assertEquals("compat:wechat:pay-later", r.rule);
    }

    @Test
    public void newerRenewalBelowAPayLaterNoticeIsTheCardRead() {
        Engine.Result r = match("10:00", "分付还款提醒", "本期应还", "¥300.00", "最后还款日", "12月20日",
                "视频平台", "通过零钱自动续费¥15.00", "续费项目", "视频会员连续包月", "账单详情");
        assertEquals("matched", r.status);
        assertEquals("compat:wechat:auto-renewal", r.rule);
        assertEquals("15.00", r.amount);
        // The pay-later heading ends the renewal's walk upward, so the older notice's clock is not taken.
        assertNull(r.fields.get("payTime"));
    }
}
