/*
 * Shows a bottom-anchored editor for reviewing one captured transaction, identified by the
 * capture_id extra. onCreate loads the record, its parsed JSON and the asset accounts on the IO
 * dispatcher. It then builds expense and income buttons above a host frame, and renderEditor fills
 * that frame with a fresh card whenever the direction changes. CaptureEditorActions reads and
 * writes the shared income, card and saving fields; while saving is true, outside taps, back and
 * the direction buttons do nothing. The direction and the typed amount survive recreation through
 * the saved instance state.
 */
package com.garrinex.account

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.lifecycleScope
import cn.ellatix.autolab.ResultCard
import cn.ellatix.autolab.Store
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class CaptureReviewActivity : ComponentActivity() {
    internal var income = false
    internal var card: ResultCard? = null
    internal var saving = false
    /**
     * Requests focus for the amount field; it is cleared once focus has been given, so this
     * happens at most once per request.
     */
    private var focusAmount = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val id = intent.getLongExtra("capture_id", -1L)
        // The default of -1 stands for a missing extra, so any negative id closes the screen at
        // once.
        if (id < 0L) { finish(); return }
        window.statusBarColor = Color.TRANSPARENT
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        // Taps outside the panel reach this listener and close the screen; the panel itself is
        // clickable, so taps on it stop there.
        val root = FrameLayout(this).apply { setOnClickListener { if (!saving) finish() } }
        setContentView(root)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { if (!saving) finish() }
        })

        lifecycleScope.launch {
            // Load the capture record and the asset accounts off the main thread; any failure yields null
            val draft = withContext(Dispatchers.IO) { runCatching {
                val store = Store.get(applicationContext)
                val captureRow = store.record(id) ?: return@runCatching null
                val captureEvent = JSONObject(captureRow.optString("parsed_json", "{}"))
                // A record not flagged for review and a capture that is already booked both end as
                // null, and so get the same toast.
                if (!captureEvent.optBoolean("captureReview") || store.capturedAlreadyBooked(applicationContext, id)) return@runCatching null
                Triple(captureRow, captureEvent, AssetPortfolio.load(applicationContext))
            }.getOrNull() }
            if (draft == null) {
                Toast.makeText(this@CaptureReviewActivity, "采集记录不可用或该笔交易已入账", Toast.LENGTH_SHORT).show()
                finish(); return@launch
            }
            val (row, parsed, accounts) = draft
            if (accounts.isEmpty()) Toast.makeText(this@CaptureReviewActivity, "请先在极账添加一个资金账户", Toast.LENGTH_LONG).show()
            // A pending row carries its own original type and amount; otherwise the parser's local
            // candidates serve as the hint.
            val hasHint = row.optString("status") == "pending"
            val hintType = if (hasHint) row.optString("original_type") else parsed.optString("localCandidateType")
            val hintAmount = if (hasHint) row.optString("original_amount") else parsed.optString("localCandidateAmount")
            // Only the two direction labels count as known; any other hint starts as expense with
            // an empty amount.
            val knownDirection = hintType in listOf("收入", "支出")
            // Saved state wins over the hint, so a rotation keeps the direction the user picked.
            income = if (savedInstanceState != null) savedInstanceState.getBoolean("income") else knownDirection && hintType == "收入"
            // A shared mutable holder lets both click listeners and renderEditor read and update
            // the same amount text.
            val amount = Ref.ObjectRef<String>().apply {
                element = savedInstanceState?.getString("amount") ?: if (knownDirection) hintAmount else ""
            }

            val panel = LinearLayout(this@CaptureReviewActivity).apply {
                orientation = LinearLayout.VERTICAL
                isClickable = true
            }
            val direction = LinearLayout(this@CaptureReviewActivity)
            val expense = Button(this@CaptureReviewActivity).apply { text = "支出" }
            // This local shadows the income field, which is why the field is reached through the
            // qualified this below.
            val income = Button(this@CaptureReviewActivity).apply { text = "收入" }
            direction.addView(expense, LinearLayout.LayoutParams(0, dp(46), 1f))
            direction.addView(income, LinearLayout.LayoutParams(0, dp(46), 1f))
            panel.addView(direction)
            // Any quality other than "readable" adds a banner asking for manual entry.
            if (parsed.optString("captureQuality") != "readable") panel.addView(TextView(this@CaptureReviewActivity).apply {
                text = "页面文字不完整 · 请手动填写"
                setTextColor(Color.WHITE)
                setBackgroundColor(0xFF242B29.toInt())
                setPadding(dp(12), dp(8), dp(12), dp(8))
            })
            val editorHost = FrameLayout(this@CaptureReviewActivity)
            panel.addView(editorHost)

            // Captures the typed amount before the card is rebuilt, because renderEditor replaces
            // the old card and its input.
            expense.setOnClickListener { if (!saving && this@CaptureReviewActivity.income) {
                amount.element = card?.manualAmountText() ?: ""
                this@CaptureReviewActivity.income = false
                renderEditor(expense, income, editorHost, parsed, accounts, id, knownDirection, hintType, amount)
            } }
            income.setOnClickListener { if (!saving && !this@CaptureReviewActivity.income) {
                amount.element = card?.manualAmountText() ?: ""
                this@CaptureReviewActivity.income = true
                renderEditor(expense, income, editorHost, parsed, accounts, id, knownDirection, hintType, amount)
            } }

            val scroll = ScrollView(this@CaptureReviewActivity).apply { isVerticalScrollBarEnabled = false; addView(panel) }
            root.addView(scroll, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM).apply {
                setMargins(dp(18), dp(12), dp(18), dp(12))
            })
            renderEditor(expense, income, editorHost, parsed, accounts, id, knownDirection, hintType, amount)
            // If the window is not focused yet, onWindowFocusChanged gives focus later.
            if (amount.element.isNullOrEmpty()) { focusAmount = true; focusAmountIfReady() }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("income", income)
        // Before loading finishes the card is null, so null is stored and the restore falls back
        // to the hint amount.
        outState.putString("amount", card?.manualAmountText())
        super.onSaveInstanceState(outState)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) { super.onWindowFocusChanged(hasFocus); if (hasFocus) focusAmountIfReady() }
    private fun focusAmountIfReady() { if (focusAmount && hasWindowFocus()) { card?.focusManualAmount(); focusAmount = false } }

    /**
     * For example, 46 at density 2.75 gives 126.5 + 0.5, which truncates to 127 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + .5f).toInt()

    private fun renderEditor(
        expense: Button,
        income: Button,
        host: FrameLayout,
        parsed: JSONObject,
        accounts: List<AssetBalance>,
        id: Long,
        hasHint: Boolean,
        hintType: String,
        amount: Ref.ObjectRef<String>
    ) {
        // Only the button for the other direction stays enabled, so a click always switches
        // direction.
        expense.isEnabled = this@CaptureReviewActivity.income
        income.isEnabled = !this@CaptureReviewActivity.income
        // Category and account are prefilled only when the hint's direction matches the one shown;
        // switching to the other direction leaves them empty.
        val hintMatchesDirection = hintType == if (this@CaptureReviewActivity.income) "收入" else "支出"
        val editor = ResultCard.captured(
            this@CaptureReviewActivity,
            this@CaptureReviewActivity.income,
            amount.element,
            if (hasHint && hintMatchesDirection) parsed.optString("category") else "",
            if (hasHint && hintMatchesDirection) parsed.optString("account") else "",
            accounts,
            CaptureEditorActions(this@CaptureReviewActivity, id)
        )
        // From here on, card points to the new editor, so later amount reads and error messages
        // reach the card on screen.
        card = editor
        host.removeAllViews(); host.addView(editor)
    }
}
