/*
 * Builds a rounded card for confirming or typing one bookkeeping entry: a header, an amount line
 * that is either fixed text or an editable field, a scrollable four-column category grid, a
 * scrollable account grid, and confirm and cancel buttons. The constructor keeps the chosen
 * category, the chosen account and the "user changed it" flags in small arrays shared by the grid
 * click handlers and the submit runnable. Submit reports through Actions when no ManualActions
 * listener is given, and through ManualActions otherwise. The static factories preview, manual and
 * captured pick the mode. A colored layer behind the content is either shown at once or grown in a
 * circular reveal that play requests and startWhenReady starts once the card is attached and laid
 * out.
 */
package cn.ellatix.autolab;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garrinex.account.AssetBalance;
import com.garrinex.account.AssetPortfolio;
import com.garrinex.account.R;

import java.util.ArrayList;
import java.util.List;

public final class ResultCard extends FrameLayout {
    /**
     * ORANGE fills income cards and RED fills expense cards; INK is the confirm button background
     * and the default button text color.
     */
    static final int ORANGE = 0xffe67a22;
    static final int RED = 0xffcf5056;
    static final int INK = 0xff242b29;

    /**
     * True only when the type string equals "收入"; it picks the fill color and where inside the
     * brand icon the reveal starts.
     */
    final boolean income;
    final int fill;
    /**
     * Full-size layer in the fill color, added before content so it draws underneath; it stays
     * INVISIBLE until the reveal starts or a factory shows it directly.
     */
    final View reveal;
    final LinearLayout content;
    /**
     * These two are created only when a ManualActions listener is passed and stay null otherwise,
     * which is why the public accessors check for null.
     */
    private EditText manualAmount;
    private TextView manualError;
    final ImageView brand;
    /**
     * Holds the running reveal animator so that detaching can cancel it; cleared when the
     * animation ends.
     */
    Animator motion;
    float originX, originY, startRadius, endRadius;
    /**
     * requested is set by play; started makes sure the reveal runs at most once per card.
     */
    boolean requested, started;

    /**
     * Confirmation mode: categories come from the common list for the type, the header says "待确认",
     * and results go to the Actions listener.
     */
    ResultCard(Context c, String app, String type, String amount, String category, String asset,
            String preferredAssetId, boolean refund, boolean useDefaultAccount, List<AssetBalance> accounts,
            Actions listener) {
        this(c, app, type, amount, category, asset, accounts, listener,
                CommonCategories.load(c, type.equals("收入")), false, null,
                refund, useDefaultAccount, preferredAssetId);
    }

    /**
     * preview only changes the header suffix; a non-null manual switches to the editable amount
     * field and routes submit to it, otherwise capture receives the result.
     */
    private ResultCard(Context c, String app, String type, String amount, String category, String asset,
            List<AssetBalance> accounts, Actions capture, List<String> categories, boolean preview,
            ManualActions manual, boolean refund, boolean useDefaultAccount, String preferredAssetId) {
        super(c);
        income = type.equals("收入");
        fill = income ? ORANGE : RED;
        // Clipping to the outline makes the reveal layer follow the 24dp rounded corners of the
        // white background.
        setClipToOutline(true);
        setBackground(shape(0xffffffff, 24));
        setElevation(dp(3));

        reveal = new View(c);
        reveal.setBackground(shape(fill, 24));
        reveal.setVisibility(View.INVISIBLE);
        addView(reveal, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        content = new LinearLayout(c);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(14), dp(20), dp(12));
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout top = new LinearLayout(c);
        top.setGravity(Gravity.CENTER_VERTICAL);
        brand = new ImageView(c);
        brand.setImageResource(R.drawable.ellatix_brand);
        brand.setScaleType(ImageView.ScaleType.FIT_CENTER);
        brand.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        top.addView(brand, new LinearLayout.LayoutParams(dp(36), dp(36)));
        LinearLayout.LayoutParams topText = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        topText.setMarginStart(dp(10));
        top.addView(label("极账 · " + app + (preview ? " / 示例" : " / 待确认"), 13), topText);
        content.addView(top);

        space(14);
        if (manual != null) {
            LinearLayout amountRow = new LinearLayout(c);
            amountRow.setGravity(Gravity.CENTER_VERTICAL);
            amountRow.addView(label(type + " ¥", 30));
            manualAmount = new EditText(c);
            manualAmount.setSingleLine();
            manualAmount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            manualAmount.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // Only the number of characters is capped here; whether the text is a valid amount is
            // decided at submit time.
            manualAmount.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
            manualAmount.setTextSize(30);
            manualAmount.setTextColor(0xff080808);
            manualAmount.setHintTextColor(0x99080808);
            manualAmount.setHint("0.00");
            manualAmount.setContentDescription("金额");
            manualAmount.setBackground(null);
            manualAmount.setPadding(dp(3), 0, 0, 0);
            amountRow.addView(manualAmount, new LinearLayout.LayoutParams(0, dp(42), 1));
            content.addView(amountRow);
        } else {
            // In refund mode the heading says "退款" instead of the type, and the hint names the
            // refund destination or asks for the real account when asset is null or empty.
            content.addView(label((refund ? "退款" : type) + " ¥" + amount, 30));
            if (refund) {
                space(5);
                String hint = asset == null || asset.isEmpty()
                        ? "到账账户待核对，请选择实际收款账户"
                        : "退款去向 · " + asset;
                content.addView(label(hint, 12));
            }
        }

        space(12);
        // The categories are copied so that inserting "退款" or "提现" at the front never changes the
        // caller's list.
        List<String> categoryChoices = new ArrayList<>(categories);
        if (refund && !categoryChoices.contains("退款")) categoryChoices.add(0, "退款");
        if ("提现".equals(category) && !categoryChoices.contains(category)) {
            categoryChoices.add(0, category);
        }
        // The incoming category is preselected only if it is one of the choices; otherwise the
        // first choice is used, so the list must hold at least one entry.
        String defaultCategory = categoryChoices.contains(category)
                ? category : categoryChoices.get(0);
        // Single-element arrays let the click lambdas change this state; userChose[0] is for the
        // category and userChose[1] for the account, and each is set only when a click picks a
        // value different from the current one.
        String[] selectedCategory = {defaultCategory};
        boolean[] userChose = {false, false};
        List<TextView> categoryViews = new ArrayList<>();
        LinearLayout categoryGrid = new LinearLayout(c);
        categoryGrid.setOrientation(LinearLayout.VERTICAL);
        // Choices are laid out four per row; missing cells in the last row are filled with empty
        // weighted views so every button keeps the same width, e.g. 6 choices give a second row of
        // 2 buttons and 2 blanks.
        for (int row = 0; row < categoryChoices.size(); row += 4) {
            LinearLayout line = new LinearLayout(c);
            for (int col = 0; col < 4; col += 1) {
                int index = row + col;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(40), 1);
                if (col < 3) params.setMarginEnd(dp(4));
                if (index >= categoryChoices.size()) {
                    line.addView(new View(c), params);
                    continue;
                }
                String name = categoryChoices.get(index);
                TextView button = label(name, 14);
                button.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                button.setGravity(Gravity.CENTER);
                button.setPadding(dp(4), dp(4), dp(4), dp(4));
                button.setMaxLines(1);
                button.setAutoSizeTextTypeUniformWithConfiguration(
                        12, 14, 1, TypedValue.COMPLEX_UNIT_SP);
                button.setEllipsize(TextUtils.TruncateAt.END);
                button.setContentDescription(name);
                button.setOnClickListener(v -> {
                    if (!name.equals(selectedCategory[0])) userChose[0] = true;
                    selectedCategory[0] = name;
                    // categoryViews lines up with categoryChoices index for index, because every
                    // entry gets exactly one view, in order.
                    for (int i = 0; i < categoryViews.size(); i += 1) {
                        styleChoice(categoryViews.get(i), categoryChoices.get(i).equals(name));
                    }
                });
                styleChoice(button, name.equals(defaultCategory));
                categoryViews.add(button);
                line.addView(button, params);
            }
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            if (row > 0) rowParams.topMargin = dp(6);
            categoryGrid.addView(line, rowParams);
        }
        ScrollView categoryScroll = new ScrollView(c);
        categoryScroll.setFillViewport(false);
        categoryScroll.addView(categoryGrid);
        // Rows round up, e.g. 5 choices give (5+3)/4 = 2 rows and 2*40 + 1*6 = 86dp; at most 3
        // rows (132dp) are shown before scrolling, and the height is also capped at a quarter of
        // the screen but kept at least 40dp.
        int categoryRows = (categoryChoices.size() + 3) / 4;
        int visibleCategoryRows = Math.min(categoryRows, 3);
        int categoryHeight = dp(visibleCategoryRows * 40 + (visibleCategoryRows - 1) * 6);
        int availableHeight = Math.max(dp(40), getResources().getDisplayMetrics().heightPixels / 4);
        content.addView(categoryScroll, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                Math.min(categoryHeight, availableHeight)));

        space(4);

        // An empty string means no account is chosen; the confirm button stays disabled until one
        // is.
        String[] selectedAsset = {""};
        Button[] confirmButton = new Button[1];
        if (!accounts.isEmpty()) {
            // Preselection order: preferredAssetId if some account has that id, else the detected
            // suggestion, else the default payment account unless this is a refund or
            // useDefaultAccount is false, else none.
            String detected = AssetPortfolio.INSTANCE.suggestedId(asset, accounts);
            String fallback = refund || !useDefaultAccount ? null
                    : AssetPortfolio.INSTANCE.defaultPaymentId(accounts);
            selectedAsset[0] = accounts.stream()
                    .anyMatch(record -> record.getId().equals(preferredAssetId))
                    ? preferredAssetId : detected != null ? detected
                    : fallback == null ? "" : fallback;
            // The detected account is moved to the front of the shown list when the card list
            // lacks it, so the preselected suggestion is visible as a button.
            List<AssetBalance> assets = new ArrayList<>(AssetPortfolio.cardAccounts(c, accounts));
            for (AssetBalance item : accounts) {
                if (item.getId().equals(detected) && !assets.contains(item)) assets.add(0, item);
            }
            LinearLayout assetGrid = new LinearLayout(c);
            assetGrid.setOrientation(LinearLayout.VERTICAL);
            List<TextView> assetViews = new ArrayList<>();
            for (int row = 0; row < assets.size(); row += 4) {
                LinearLayout line = new LinearLayout(c);
                for (int col = 0; col < 4; col += 1) {
                    int index = row + col;
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(40), 1);
                    if (col < 3) params.setMarginEnd(dp(4));
                    if (index >= assets.size()) {
                        line.addView(new View(c), params);
                        continue;
                    }
                    AssetBalance item = assets.get(index);
                    String value = item.getId();
                    String name = item.getName();
                    TextView button = label(name, 14);
                    button.setGravity(Gravity.CENTER);
                    button.setMaxLines(1);
                    button.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                    button.setAutoSizeTextTypeUniformWithConfiguration(
                            10, 14, 1, TypedValue.COMPLEX_UNIT_SP);
                    button.setContentDescription(name);
                    button.setTooltipText(name);
                    button.setOnClickListener(v -> {
                        // Picking an account enables confirm and restyles every account button so
                        // only the clicked id shows as selected.
                        if (!value.equals(selectedAsset[0])) userChose[1] = true;
                        selectedAsset[0] = value;
                        if (confirmButton[0] != null) confirmButton[0].setEnabled(true);
                        for (int i = 0; i < assetViews.size(); i += 1) {
                            AssetBalance candidate = assets.get(i);
                            styleChoice(assetViews.get(i),
                                    candidate.getId().equals(value));
                        }
                    });
                    styleChoice(button, value.equals(selectedAsset[0]));
                    assetViews.add(button);
                    line.addView(button, params);
                }
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                if (row > 0) rowParams.topMargin = dp(6);
                assetGrid.addView(line, rowParams);
            }
            ScrollView assetScroll = new ScrollView(c);
            assetScroll.addView(assetGrid);
            // Up to two rows are shown, e.g. 6 accounts give (6+3)/4 = 2 rows and 2*40 + 6 = 86dp;
            // more rows scroll.
            int assetRows = (assets.size() + 3) / 4;
            int assetHeight = dp(Math.min(assetRows, 2) * 40
                    + (Math.min(assetRows, 2) - 1) * 6);
            content.addView(assetScroll, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, assetHeight));
        } else {
            // With no accounts the card only shows this hint, and confirm stays disabled because
            // no account can be picked.
            content.addView(label("请先在统计 · 资产中添加资金账户", 12));
        }

        if (manual != null) {
            manualError = label("", 12);
            manualError.setVisibility(GONE);
            manualError.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            content.addView(manualError);
        }
        space(5);
        // Without a manual listener the current selections and change flags are passed on as they
        // are; in manual mode the text must parse to a positive number of cents and an account
        // must be chosen, otherwise an inline error is shown instead.
        Runnable submit = () -> {
            if (manual == null) {
                capture.accept(
                        selectedCategory[0], selectedAsset[0], userChose[0], userChose[1]);
                return;
            }
            Long cents = AssetPortfolio.INSTANCE.parseCents(
                    manualAmount.getText().toString());
            if (cents != null && cents > 0) {
                if (selectedAsset[0].isEmpty()) {
                    setManualError("请先选择资金账户");
                    return;
                }
                // The cents are turned back into yuan, e.g. 1250 becomes 12.5.
                manual.accept(cents / 100.0, selectedCategory[0], selectedAsset[0]);
            } else {
                setManualError("请输入有效金额，最多两位小数");
            }
        };
        if (manual != null) {
            // Only the Done action is handled; returning false for any other action leaves it to
            // the default handling.
            manualAmount.setOnEditorActionListener((view, id, event) -> {
                if (id != EditorInfo.IME_ACTION_DONE) return false;
                // Captured entries only dismiss the keyboard; other cards submit directly.
                if ("采集补账".equals(app)) {
                    InputMethodManager input = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (input != null) input.hideSoftInputFromWindow(view.getWindowToken(), 0);
                } else {
                    submit.run();
                }
                return true;
            });
        }

        LinearLayout actions = new LinearLayout(c);
        String[] buttonLabels = {"确认", "取消"};
        // Index 0 is confirm and index 1 is cancel; cancel goes to whichever listener is set for
        // the mode.
        for (int index = 0; index < buttonLabels.length; index += 1) {
            final int action = index;
            Button button = button(buttonLabels[index], new Runnable() {
                @Override
                public void run() {
                    if (action == 0) submit.run();
                    else if (manual != null) manual.cancel();
                    else capture.cancel();
                }
            });
            if (index == 0) {
                button.setBackground(shape(INK, 12));
                button.setTextColor(0xffffffff);
            }
            if (index == 0) {
                confirmButton[0] = button;
                // Confirm starts disabled when nothing was preselected; an account click enables
                // it.
                button.setEnabled(!selectedAsset[0].isEmpty());
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(48), 1);
            if (index == 0) params.setMarginEnd(dp(12));
            actions.addView(button, params);
        }
        content.addView(actions);
    }

    /**
     * Each call gives a fresh transparent drawable with 8dp corners, adding a 1dp black stroke
     * only when selected; setSelected also updates the view's selected state.
     */
    void styleChoice(View button, boolean selected) {
        button.setSelected(selected);
        GradientDrawable background = shape(0, 8);
        if (selected) background.setStroke(dp(1), 0xff000000);
        button.setBackground(background);
    }

    /**
     * Previews against the stored account balances.
     */
    public static View preview(Context context, boolean income, List<String> categories) {
        return preview(context, income, categories, AssetPortfolio.load(context));
    }

    /**
     * Falls back to the default categories when the list is empty and preselects the first one;
     * the listener ignores clicks and the reveal layer is shown at once with no animation.
     */
    public static View preview(Context context, boolean income, List<String> categories,
            List<AssetBalance> balances) {
        List<String> preview = categories.isEmpty()
                ? CommonCategories.defaults(income) : categories;
        ResultCard card = new ResultCard(context, "预览", income ? "收入" : "支出",
                income ? "200.00" : "88.00", preview.get(0), "",
                balances, new Actions() {
                    public void accept(
                            String category, String asset, boolean choseCategory, boolean choseAsset) {}
                    public void cancel() {}
                }, preview, true, null, false, true, "");
        card.reveal.setVisibility(View.VISIBLE);
        return card;
    }

    /**
     * The amount and category are empty, so the first loaded category is preselected along with
     * the default payment account; making the card clickable keeps taps on blank areas from
     * reaching views behind it, and play requests the reveal.
     */
    public static ResultCard manual(Context context, boolean income, List<AssetBalance> accounts,
            ManualActions listener) {
        String type = income ? "收入" : "支出";
        ResultCard card = new ResultCard(context, "手动", type, "", "", "", accounts, null,
                CommonCategories.load(context, income), false, listener,
                false, true, "");
        card.setClickable(true);
        card.play();
        return card;
    }

    /**
     * Income choices get "退款" appended; useDefaultAccount is false, so only a detected or matching
     * account is preselected, and the reveal is shown statically rather than animated.
     */
    public static ResultCard captured(Context context, boolean income, String amount, String category,
            String asset, List<AssetBalance> accounts, ManualActions listener) {
        List<String> choices = new ArrayList<>(
                CommonCategories.load(context, income));
        if (income && !choices.contains("退款")) choices.add("退款");
        ResultCard card = new ResultCard(context, "采集补账", income ? "收入" : "支出", "",
                category, asset, accounts, null, choices, false, listener,
                false, false, "");
        // The captured amount is prefilled with the cursor at its end; in this mode Done on the
        // keyboard only hides it, so the user must press confirm.
        card.manualAmount.setText(amount);
        card.manualAmount.setSelection(card.manualAmount.length());
        card.setClickable(true);
        card.reveal.setVisibility(View.VISIBLE);
        return card;
    }

    public String manualAmountText() {
        return manualAmount == null ? "" : manualAmount.getText().toString();
    }

    /**
     * Focus is taken at once, while the keyboard request is posted to run on a later pass of the
     * view's message queue.
     */
    public void focusManualAmount() {
        if (manualAmount == null) return;
        manualAmount.requestFocus();
        manualAmount.post(() -> {
            InputMethodManager input = (InputMethodManager)
                    getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (input != null) input.showSoftInput(manualAmount, InputMethodManager.SHOW_IMPLICIT);
        });
    }

    /**
     * An empty message hides the error line; before the error view exists (non-manual cards) this
     * does nothing.
     */
    public void setManualError(String value) {
        if (manualError == null) return;
        manualError.setText(value);
        manualError.setVisibility(value.isEmpty() ? GONE : VISIBLE);
    }

    /**
     * Rounds to the nearest pixel, e.g. 3dp at density 2.75 is 8.25 + 0.5 = 8.75, truncated to 8.
     */
    int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    GradientDrawable shape(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    TextView label(String value, int size) {
        TextView text = new TextView(getContext());
        text.setText(value);
        text.setTextSize(size);
        text.setTextColor(0xff080808);
        text.setIncludeFontPadding(false);
        return text;
    }

    Button button(String value, final Runnable action) {
        Button button = new Button(getContext());
        button.setText(value);
        button.setTextSize(14);
        button.setAllCaps(false);
        button.setTextColor(INK);
        button.setBackground(shape(0xffedf2ef, 12));
        button.setPadding(dp(8), 0, dp(8), 0);
        button.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                action.run();
            }
        });
        return button;
    }

    /**
     * Appends a 1px-wide spacer of the given height to content, so it can only be called after
     * content is created.
     */
    void space(int height) {
        content.addView(new View(getContext()), new LinearLayout.LayoutParams(1, dp(height)));
    }

    /**
     * The card is sized from content alone, then the reveal layer is measured to exactly that size
     * so the colored layer covers the whole card.
     */
    protected void onMeasure(int width, int height) {
        measureChildWithMargins(content, width, 0, height, 0);
        setMeasuredDimension(
                resolveSize(content.getMeasuredWidth(), width),
                resolveSize(content.getMeasuredHeight(), height));
        reveal.measure(
                MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
    }

    void play() {
        requested = true;
        startWhenReady();
    }

    /**
     * Posting lets layout finish first, so the card and brand icon have real widths when
     * startWhenReady checks them.
     */
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(new Runnable() {
            public void run() {
                startWhenReady();
            }
        });
    }

    /**
     * A reveal that was requested but could not start for lack of size is retried after the size
     * changes.
     */
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (requested && !started) post(new Runnable() {
            public void run() {
                startWhenReady();
            }
        });
    }

    /**
     * Returns early unless play was called, the reveal has not run, the card is attached and both
     * the card and the brand icon have a width.
     */
    void startWhenReady() {
        if (!requested || started || !isAttachedToWindow()
                || getWidth() == 0 || brand.getWidth() == 0) return;
        started = true;
        Rect source = new Rect();
        brand.getDrawingRect(source);
        offsetDescendantRectToMyCoords(brand, source);
        // The reveal grows from a point inside the brand icon until it covers the whole card.
        float x = income ? 0.25f : 0.75f;
        originX = source.left + source.width() * x;
        originY = source.top + source.height() * x;
        startRadius = source.width() / 6f;
        // The end radius is the distance to the farthest card corner, e.g. origin (87, 87) on a
        // 900x600 card gives hypot(813, 513) ≈ 961.3, so the circle covers the whole card.
        endRadius = (float) Math.max(
                Math.max(Math.hypot(originX, originY), Math.hypot(getWidth() - originX, originY)),
                Math.max(Math.hypot(originX, getHeight() - originY),
                        Math.hypot(getWidth() - originX, getHeight() - originY)));
        reveal.setVisibility(View.VISIBLE);
        motion = ViewAnimationUtils.createCircularReveal(reveal, Math.round(originX),
                Math.round(originY), startRadius, endRadius);
        motion.setDuration(1040);
        motion.setInterpolator(new DecelerateInterpolator());
        motion.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                motion = null;
            }
        });
        motion.start();
    }

    /**
     * The listeners are removed before cancel so the end callback does not run; started stays
     * true, so reattaching does not replay the reveal.
     */
    protected void onDetachedFromWindow() {
        if (motion != null) {
            Animator running = motion;
            motion = null;
            running.removeAllListeners();
            running.cancel();
        }
        super.onDetachedFromWindow();
    }

    /**
     * The two flags report whether the user changed the preselected category or account.
     */
    interface Actions {
        void accept(String category, String asset, boolean choseCategory, boolean choseAsset);
        void cancel();
    }

    public interface ManualActions {
        void accept(double amount, String category, String asset);
        void cancel();
    }
}
