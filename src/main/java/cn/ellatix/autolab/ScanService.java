/*
 * Turns accessibility events into bookkeeping captures. Page events from supported apps are
 * debounced through the gate and read as visible node text; inside a WebView the text is narrowed
 * to the event's branch. That text then goes through several flow observers and the rule engine.
 * Bank SMS notifications from the default SMS app are matched directly. A usable result reaches
 * offer, which looks for a repeat among recent stored captures, stores a new pending capture and
 * shows one bottom overlay card. The card's accept and cancel callbacks book or release that
 * capture, with card and overlayId tracking the card that shows.
 */
package cn.ellatix.autolab;

import android.accessibilityservice.AccessibilityButtonController;
import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;

import com.garrinex.account.AssetPortfolio;
import com.garrinex.account.AutoLedger;
import com.garrinex.account.CaptureReviewActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads supported payment pages and bank SMS notifications, matches them and offers each new
 * result on a confirm card. Everything runs on the main thread.
 */
public class ScanService extends AccessibilityService {
    /** The connected service, null while unbound; MainActivity reports RUNNING from it. */
    public static volatile ScanService live;
    /** The capture row shown on the card, -1 when no card shows. */
    public volatile long overlayId = -1;

    // A burst of events is read once, this long after its first event.
    static final long DEBOUNCE_MS = 300;
    /**
     * Cap on nodes TextTreeReader visits per read; when it is reached tree.limited is set, and an
     * explicit capture that fails to match is then stored as "partial" rather than "readable".
     */
    static final int NODE_LIMIT = 1200;
    // How far back earlier captures are looked at for repeats.
    static final long REPEAT_MS = 24 * 60 * 60 * 1000L;
    /**
     * Compared with each node's class name; the first node of this class met during a read becomes
     * the host whose branch replaces the page text.
     */
    private static final String EMBEDDED_HOST = "android.webkit.WebView";

    /**
     * pass and capture are both posted here, so removeCallbacksAndMessages(null) in pause and
     * onDestroy drops any scheduled read of either kind.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * event() says whether an event should schedule a pass; begin, manual and finish bracket each
     * read, and a true finish schedules one more pass.
     */
    private final ScanGate gate = new ScanGate();
    /**
     * request marks a manual capture as pending, take consumes it, and pending reports it without
     * consuming.
     */
    private final ManualReadRequest manual = new ManualReadRequest();
    private final EventSnapshot snapshot = new EventSnapshot();
    private final FlowCapture flow = new FlowCapture();
    private final ReviewSession review = new ReviewSession();
    private final PaymentSession payment = new PaymentSession();
    private final CheckoutContext checkout = new CheckoutContext();
    private final AlipayRedPacketFlow redPacket = new AlipayRedPacketFlow();
    private final WeChatFundingSourceFlow funding = new WeChatFundingSourceFlow();
    /**
     * Kept as one instance so handler.removeCallbacks(pass) in capture matches the posted
     * runnable; a new method reference per post would not be found.
     */
    private final Runnable pass = this::pass;
    /**
     * Pressing the system accessibility button runs the same explicit capture as requestCapture.
     */
    private final AccessibilityButtonController.AccessibilityButtonCallback button =
            new AccessibilityButtonController.AccessibilityButtonCallback() {
                @Override
                public void onClicked(AccessibilityButtonController controller) {
                    requestCapture();
                }
            };
    private Engine engine;
    /**
     * Also read by the tree reader's continue condition, so pausing stops a read that is under
     * way.
     */
    private boolean paused;
    /**
     * Package of the latest event from a supported app, handed to CaptureSource.resolve when the
     * active window's package is chosen.
     */
    private String eventPackage = "";
    /**
     * Node of the latest event, owned here: it is released before being replaced, and read takes
     * it over when an embedded host is found.
     */
    private AccessibilityNodeInfo eventSource;
    // The window that last gave a capture; it is not read again unless its app changes text in place.
    private String readWindow = "";
    /**
     * Root hash of readWindow, masked non-negative; -1 means none.
     */
    private int readHash = -1;
    /**
     * Advanced once per read; show passes the read's own number beside the current one to
     * ReviewDisplayPolicy, so a result from an older read can be told apart.
     */
    private int captureNumber;
    ResultCard card;

    @Override
    public void onCreate() {
        super.onCreate();
        // builtIn throws IllegalStateException when rules.json cannot be read, which fails service
        // creation.
        engine = builtIn();
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        live = this;
        // The callback is registered on connection only.
        getAccessibilityButtonController().registerAccessibilityButtonCallback(button);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Cleared only when it still points at this instance, so a newer connected instance is not
        // dropped.
        if (live == this) live = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        if (live == this) live = null;
        // Scheduled passes and captures go before the card is removed, so none runs after
        // teardown.
        handler.removeCallbacksAndMessages(null);
        dismiss();
        super.onDestroy();
    }

    @Override
    public void onInterrupt() {
    }

    /** Stops processing until resume, removing the card and forgetting the review state. */
    public void pause() {
        paused = true;
        // Pending reads are dropped and the gate cancelled first, so nothing scheduled before the
        // pause can show a new card after dismiss.
        handler.removeCallbacksAndMessages(null);
        gate.cancel();
        manual.clear();
        dismiss();
        review.reset();
    }

    public void resume() {
        // Nothing is rescheduled here; the next event starts the next pass.
        paused = false;
    }

    /** Removes the card, if one shows, and frees its item. */
    public void dismiss() {
        if (card != null) {
            ResultCard shown = card;
            card = null;
            getSystemService(WindowManager.class).removeViewImmediate(shown);
        }
        // Runs even when no card shows, in which case overlayId is -1.
        review.release(overlayId);
        overlayId = -1;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // "enabled" defaults to false, so nothing is processed until it has been set.
        if (paused || !Store.prefs(this).getBoolean("enabled", false)) return;
        String pkg = event.getPackageName() == null ? "" : event.getPackageName().toString();
        long now = System.currentTimeMillis();
        if (event.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
            // Only the default SMS app's notifications are matched; all other notifications stop
            // here and never reach the page path.
            if (pkg.equals(Telephony.Sms.getDefaultSmsPackage(this))) sms(pkg, event, now);
            return;
        }
        // Apps Engine does not map to a supported app are ignored before any state changes.
        if (Engine.appFor(pkg).isEmpty()) return;
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED) {
            // Clicks are passed to funding with the event's joined text and its content
            // description.
            funding.clicked(pkg, OriginalPipeline.nodeText(join(event.getText()),
                    text(event.getContentDescription())), now);
        }
        eventPackage = pkg;
        if (eventSource != null) release(eventSource);
        eventSource = event.getSource();
        // Only a true gate.event() posts a pass, DEBOUNCE_MS later; the rest of the burst just
        // updates eventPackage and eventSource for that pass.
        if (gate.event()) handler.postDelayed(pass, DEBOUNCE_MS);
    }

    /** Asks for an explicit capture of the current page, e.g. from the accessibility button. */
    void requestCapture() {
        manual.request();
        // Posted rather than run, so it happens after the handler's current work.
        handler.post(this::capture);
    }

    private void pass() {
        gate.begin();
        try {
            read(false);
        } finally {
            // In finally so the gate is released even when read throws.
            finish();
        }
    }

    private void capture() {
        // Taken first, so a request made while paused or off does not fire later.
        if (!manual.take() || paused || !Store.prefs(this).getBoolean("enabled", false)) return;
        // A running pass goes first; the request stays pending and is taken when it finishes.
        if (!gate.manual()) {
            manual.request();
            return;
        }
        // The explicit read covers the page, so a scheduled automatic pass is dropped.
        handler.removeCallbacks(pass);
        try {
            read(true);
        } finally {
            finish();
        }
    }

    private void finish() {
        if (gate.finish()) handler.postDelayed(pass, DEBOUNCE_MS);
        // A manual request deferred during a pass is picked up here.
        if (manual.pending()) handler.post(this::capture);
    }

    private void read(boolean explicit) {
        long now = System.currentTimeMillis();
        // Taken before any early return, so every read advances the count.
        int number = ++captureNumber;
        AccessibilityNodeInfo root = getRootInActiveWindow();
        String active = root == null ? "" : text(root.getPackageName());
        String pkg = CaptureSource.resolve(active, eventPackage, explicit);
        if (root == null || pkg.isEmpty()) {
            if (explicit) {
                gate.cancel();
                // Only explicit reads tell the user why nothing was read; automatic ones return
                // silently.
                Toast.makeText(this, CaptureSource.failure(active), Toast.LENGTH_LONG).show();
            }
            return;
        }
        int window = root.getWindowId();
        // Package and window id together, e.g. "com.tencent.mm:12".
        String windowId = pkg + ":" + window;
        // Masking clears the sign bit, so the hash is never negative and cannot equal the -1
        // sentinel; -5 becomes 2147483643.
        int hash = root.hashCode() & Integer.MAX_VALUE;
        review.observeWindow(pkg, window);
        // Automatic reads skip the window that last gave a capture unless the app changes text in
        // place; explicit reads never skip it.
        if (!explicit && ReadWindowPolicy.sameWindow(readWindow, readHash, windowId, hash)
                && !ReadWindowPolicy.textChanges(pkg)) return;
        // Forgotten before reading, so a read that yields nothing usable leaves the window open to
        // the next pass.
        readWindow = "";
        readHash = -1;

        List<String> texts = new ArrayList<>();
        // One-element array so the anonymous adapter can hand back the host it found.
        AccessibilityNodeInfo[] host = {null};
        TextTreeReader.Result tree = readTree(root, texts, host);
        // Inside an embedded host only the branch holding the event's node is the page.
        AccessibilityNodeInfo hit = eventSource;
        if (host[0] != null && hit != null) {
            // Cleared so the next event does not release the node passed to EmbeddedBranch.find.
            eventSource = null;
            AccessibilityNodeInfo branch = EmbeddedBranch.find(hit, host[0], branchAdapter());
            if (branch != null) {
                texts.clear();
                // The branch's read replaces the texts and the limited flag; its host array is
                // thrown away, so a nested host is not tracked.
                tree = readTree(branch, texts, new AccessibilityNodeInfo[1]);
                release(branch);
            }
        }
        // The host is the copy obtained in visit and is released once here.
        if (host[0] != null) release(host[0]);
        snapshot.offer(pkg, window, texts, tree.visited);
        // From here on nodes, as returned by the snapshot for this window, is used instead of
        // texts.
        List<String> nodes = snapshot.take(pkg, window);
        if (flow.ready(pkg, now)) {
            String fingerprint = Engine.key(pkg, nodes.toString());
            String session = flow.accept(pkg, fingerprint, now);
            // Accepted flow fingerprints are written to the diagnostics log with their session.
            if (session != null) ServiceDiagnostics.note(this, "flow_capture", session + " " + fingerprint);
        }
        // Started after the check, so the explicit read that starts a flow is not itself
        // fingerprinted.
        if (explicit) flow.start(pkg, now);

        // Every observer sees every read, even when an earlier one already produced a result.
        String token = payment.observe(nodes);
        Engine.Result checkoutResult = checkout.observe(pkg, nodes, now);
        Engine.Result packet = redPacket.observe(pkg, nodes, now);
        funding.observe(pkg, nodes, now);
        // Precedence: a checkout result, then a red packet, then the rule engine.
        Engine.Result result = checkoutResult != null ? checkoutResult
                : packet != null ? packet : engine.match(pkg, nodes);
        if (!TaobaoRecency.allow(pkg, result, nodes, now)) return;
        LocalLearning.Candidate candidate = LocalLearning.read(pkg, nodes, now);
        if (candidate != null) {
            // A trusted learned template stands in only when the parser failed; otherwise the
            // candidate is attached to the result's fields.
            if (LocalLearning.parserFailed(result.status)
                    && Store.get(this).isTrustedTemplate(pkg, candidate.template)) {
                result = LocalLearning.result(pkg, candidate);
            } else {
                candidate.attach(result.fields);
            }
        }
        redPacket.linkDetail(result, now);
        funding.attach(pkg, result, now);
        // Both land in parsed_json through insertCapture.
        result.fields.put("paymentSession", token);
        result.fields.put("paymentWindow", String.valueOf(window));

        boolean usable = "matched".equals(result.status) || "special".equals(result.status);
        if (explicit && !usable) {
            // Quality is "readable" only when the node limit was not hit and no pause stopped the
            // read.
            review(pkg, result, !tree.limited && !paused);
            return;
        }
        if (!usable) return;
        // The window is remembered only for usable results.
        readWindow = windowId;
        readHash = hash;
        offer(pkg, result, number, explicit, true, now);
    }

    private TextTreeReader.Result readTree(AccessibilityNodeInfo root, final List<String> texts,
            final AccessibilityNodeInfo[] host) {
        // The supplier stops the walk as soon as the service is paused.
        return TextTreeReader.read(root, NODE_LIMIT, new TextTreeReader.Adapter<AccessibilityNodeInfo>() {
            @Override
            public boolean visit(AccessibilityNodeInfo node) {
                // Invisible nodes add no text but still return true, so their children are walked.
                if (node.isVisibleToUser()) {
                    String value = OriginalPipeline.nodeText(text(node.getText()),
                            text(node.getContentDescription()));
                    if (!value.isEmpty()) texts.add(value);
                }
                if (host[0] == null && EMBEDDED_HOST.equals(text(node.getClassName()))) {
                    // A copy is obtained because the reader releases every node it visits.
                    host[0] = AccessibilityNodeInfo.obtain(node);
                }
                return true;
            }

            @Override
            public int children(AccessibilityNodeInfo node) {
                return node.getChildCount();
            }

            @Override
            public AccessibilityNodeInfo child(AccessibilityNodeInfo node, int index) {
                return node.getChild(index);
            }

            @Override
            public void release(AccessibilityNodeInfo node) {
                ScanService.release(node);
            }
        }, () -> !paused);
    }

    private static EmbeddedBranch.Adapter<AccessibilityNodeInfo> branchAdapter() {
        return new EmbeddedBranch.Adapter<AccessibilityNodeInfo>() {
            @Override
            public AccessibilityNodeInfo parent(AccessibilityNodeInfo node) {
                return node.getParent();
            }

            @Override
            public boolean same(AccessibilityNodeInfo a, AccessibilityNodeInfo b) {
                // Nodes are matched by equals, not identity.
                return a.equals(b);
            }

            @Override
            public boolean allowed(AccessibilityNodeInfo node) {
                return node.isVisibleToUser();
            }

            @Override
            public void release(AccessibilityNodeInfo node) {
                ScanService.release(node);
            }
        };
    }

    // Recycling is a no-op from API 33 on, and a recycled node must not be touched again.
    @SuppressWarnings("deprecation")
    private static void release(AccessibilityNodeInfo node) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) node.recycle();
    }

    private void sms(String pkg, AccessibilityEvent event, long now) {
        if (!(event.getParcelableData() instanceof Notification)) return;
        Bundle extras = ((Notification) event.getParcelableData()).extras;
        // Expanded text is preferred; the plain text is used when the notification has none.
        CharSequence body = extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
        if (body == null) body = extras.getCharSequence(Notification.EXTRA_TEXT);
        Engine.Result result = BankSmsReceipt.match(
                text(extras.getCharSequence(Notification.EXTRA_TITLE)), text(body), now);
        // SMS results reuse the current capture number and pass page false, so the display policy
        // is not applied to them.
        if (result != null) offer(pkg, result, captureNumber, false, false, now);
    }

    private void offer(String pkg, Engine.Result result, int number, boolean explicit,
            boolean page, long now) {
        // While a card's item is held, automatic results wait; explicit and flow captures go on.
        if (review.deferAutomatic(explicit, flow.ready(pkg, now))) return;
        // Refunds that are not recent are dropped.
        if (RefundReceipt.isRefund(result) && !RefundReceipt.isRecent(result, now)) return;
        Store store = Store.get(this);
        JSONObject earlier = earlier(store, pkg, result, now);
        if (earlier != null) {
            long id = earlier.optLong("id");
            // A repeat of a capture still awaiting the user is offered again unless cancelled.
            if ("matched".equals(result.status) && "pending".equals(earlier.optString("status"))
                    && pkg.equals(earlier.optString("pkg")) && !review.blocks(id)
                    && !AutoLedger.contains(this, id)) {
                JSONObject parsed = parsed(earlier);
                show(id, pkg, earlier.optString("type"), earlier.optString("amount"),
                        parsed.optString("category"), parsed.optString("account"),
                        "true".equals(parsed.optString("refund")), number, explicit, page);
            }
            return;
        }
        // A result already in the ledger with the same type, amount, time and remark is not stored
        // again.
        if (AutoLedger.containsResult(this, result.type, result.amount, result.transactionTime,
                ReviewIdentity.value(result.fields, "remark"))) return;
        String category = BillCategory.resolve(pkg, result.type, result.fields);
        long id;
        try {
            id = store.insertCapture(pkg, result, "pending", new JSONObject()
                    .put("category", category)
                    .put("localProfile", LocalLearning.profile(pkg, result))
                    .put("localProfileType", result.type));
        } catch (JSONException e) {
            // JSONObject.put throws only for a null key or a non-finite number, so this is treated
            // as an error in the code.
            throw new IllegalStateException(e);
        }
        // No card for a transfer; MainActivity opens with the new capture id as the "edit" extra.
        if ("special".equals(result.status)) {
            // A transfer needs the user to say what it was.
            startActivity(new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("edit", id).putExtra("category", category));
            return;
        }
        show(id, pkg, result.type, result.amount, category, result.fields.get("account"),
                RefundReceipt.isRefund(result), number, explicit, page);
    }

    // The earlier capture this result repeats, or null.
    private JSONObject earlier(Store store, String pkg, Engine.Result r, long now) {
        // An empty key means the result has no payment session and is never matched by key.
        String key = PaymentSession.key(pkg, r);
        // At most 50 captures stored within the last day, newest first, so the newest repeat wins.
        for (JSONObject row : store.recentCaptures(now - REPEAT_MS)) {
            String rowPkg = row.optString("pkg");
            Map<String, String> fields = fields(parsed(row));
            Engine.Result prev = new Engine.Result();
            prev.status = ReviewIdentity.value(fields, "status");
            prev.rule = row.optString("rule");
            // original_type and original_amount are used, so a user's correction does not hide a
            // repeat.
            prev.type = row.optString("original_type");
            prev.amount = row.optString("original_amount");
            prev.signature = ReviewIdentity.value(fields, "signature");
            prev.transactionTime = row.optLong("transaction_time");
            prev.fields.putAll(fields);
            boolean samePackage = rowPkg.equals(pkg)
                    && (ReviewIdentity.sameWindow(pkg, r, prev.rule, prev.type, prev.amount, fields)
                    || !key.isEmpty() && key.equals(PaymentSession.key(pkg, prev))
                    || PaymentSession.sameLegacyReceipt(r.rule, r.signature, prev.rule, prev.signature)
                    || RefundReceipt.isRefund(r) && RefundReceipt.sameRefund(r.fields, fields));
            boolean crossSource = CrossSourceReceipt.same(pkg, r.rule, r.type, r.amount,
                    r.transactionTime, rowPkg, prev.rule, row.optString("type"),
                    row.optString("amount"), prev.transactionTime, row.optString("status"))
                    || CrossSourceReceipt.isMeituanWechatReturn(pkg, r) && "com.tencent.mm".equals(rowPkg)
                    && CrossSourceReceipt.sameWechatMeituanReturn(r, prev.transactionTime,
                    ReviewIdentity.value(fields, "remark"), ReviewIdentity.value(fields, "paymentSession"),
                    ReviewIdentity.value(fields, "orderNumber"))
                    || sameBankRecord(r, prev) || sameBankRecord(prev, r);
            if (samePackage || crossSource) return row;
        }
        return null;
    }

    // A bank SMS and WeChat's record of the same card, amount and time are one payment.
    private static boolean sameBankRecord(Engine.Result sms, Engine.Result other) {
        // An empty tail means the other result carries no bank card tail and cannot match.
        String tail = CrossSourceReceipt.wechatBankCreditTail(other.rule, other.fields::get);
        if (!BankSmsReceipt.RULE.equals(sms.rule) || tail.isEmpty()
                || !tail.equals(sms.fields.get("cardTail")) || !sms.type.equals(other.type)) return false;
        try {
            // Amounts compare numerically, so "12.5" equals "12.50"; an amount that does not parse
            // gives false.
            return new BigDecimal(sms.amount).compareTo(new BigDecimal(other.amount)) == 0
                    && BankSmsReceipt.sameBankTime(sms.transactionTime, other.transactionTime,
                    "true".equals(sms.fields.get("bankSmsMinute")));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private void show(long id, String pkg, String type, String amount, String category,
            String account, boolean refund, int number, boolean secure, boolean page) {
        // One card at a time; a second result finds a card showing and is not shown.
        if (card != null) return;
        if (page && !ReviewDisplayPolicy.allow(pkg, number, activePackage(), captureNumber, secure)) return;
        // reserve must succeed before the card is built, so two cards never hold one capture.
        if (!review.reserve(id)) return;
        final ResultCard view = new ResultCard(this, Engine.label(pkg), type, amount, category,
                account, "", refund, true, AssetPortfolio.load(this), new ResultCard.Actions() {
                    @Override
                    public void accept(String chosen, String asset, boolean choseCategory,
                            boolean choseAsset) {
                        // Saved before AutoLedger.save, which reads userChoseCategory and
                        // userChoseAsset.
                        Store.get(ScanService.this).saveUserChoices(id, choseCategory, choseAsset);
                        AutoLedger.save(ScanService.this, id, type, amount, chosen, asset, () -> {
                            // Dismisses only if the card still shows this capture.
                            if (overlayId == id) dismiss();
                            review.release(id);
                        });
                    }

                    @Override
                    public void cancel() {
                        review.cancel(id);
                        if (overlayId == id) dismiss();
                    }
                });
        // Played the way ResultCard.manual plays its card.
        view.setClickable(true);
        view.play();
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM;
        getSystemService(WindowManager.class).addView(view, params);
        card = view;
        // Set only after addView succeeds, so a failed add leaves no card recorded.
        overlayId = id;
    }

    // An explicit capture that read poorly is kept for the user to fill in.
    private void review(String pkg, Engine.Result result, boolean whole) {
        long id;
        try {
            // Stored with status "review", not "pending", so offer's repeat path does not re-show
            // it.
            id = Store.get(this).insertCapture(pkg, result, "review", new JSONObject()
                    .put("captureReview", true)
                    .put("captureQuality", whole ? "readable" : "partial"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        startActivity(new Intent(this, CaptureReviewActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("capture_id", id));
    }

    private String activePackage() {
        // Read fresh, since the active window may have changed since the read.
        AccessibilityNodeInfo root = getRootInActiveWindow();
        return root == null ? "" : text(root.getPackageName());
    }

    /** The built-in rules shipped beside this class; entries that fail to compile count as invalid. */
    static Engine builtIn() {
        List<Engine.Rule> rules = new ArrayList<>();
        int invalid = 0;
        JSONArray entries;
        try (InputStream in = ScanService.class.getResourceAsStream("rules.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies the stream until read returns -1.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            entries = new JSONArray(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("built-in rules unreadable", e);
        }
        for (int i = 0; i < entries.length(); i++) {
            try {
                JSONObject o = entries.getJSONObject(i);
                // Any missing required key throws and the entry is counted as invalid instead of
                // failing all rules.
                Engine.Rule rule = new Engine.Rule(o.getString("id"), o.getString("app"),
                        o.getString("name"), o.getString("category"), o.getString("regex"),
                        o.getInt("moneyGroup"), o.getInt("priority"), o.getInt("ordinal"));
                // Optional keys keep the constructor's defaults when absent.
                rule.prefix = o.optString("prefix", rule.prefix);
                rule.dateFormat = o.optString("dateFormat", rule.dateFormat);
                rule.remarkGroup = o.optInt("remarkGroup", rule.remarkGroup);
                rule.dateGroup = o.optInt("dateGroup", rule.dateGroup);
                rule.originalPriceIndex = o.optInt("originalPriceIndex", rule.originalPriceIndex);
                rule.discountPriceIndex = o.optInt("discountPriceIndex", rule.discountPriceIndex);
                rule.discountPriceIndex2 = o.optInt("discountPriceIndex2", rule.discountPriceIndex2);
                rule.handFeeIndex = o.optInt("handFeeIndex", rule.handFeeIndex);
                rule.assetsAccountIndex = o.optInt("assetsAccountIndex", rule.assetsAccountIndex);
                rule.toAssetsAccountIndex = o.optInt("toAssetsAccountIndex", rule.toAssetsAccountIndex);
                rule.descIndex = o.optInt("descIndex", rule.descIndex);
                rule.ignoreAutoBack = o.optBoolean("ignoreAutoBack", rule.ignoreAutoBack);
                rule.external = o.optBoolean("external", rule.external);
                rules.add(rule);
            } catch (JSONException | RuntimeException e) {
                invalid++;
            }
        }
        return new Engine(rules, invalid);
    }

    private static JSONObject parsed(JSONObject row) {
        try {
            // A missing or malformed parsed_json gives an empty object, so callers see no fields.
            return new JSONObject(row.optString("parsed_json", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static Map<String, String> fields(JSONObject parsed) {
        Map<String, String> fields = new HashMap<>();
        for (Iterator<String> keys = parsed.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Every value becomes a string; a stored number 5 becomes "5".
            fields.put(key, parsed.optString(key));
        }
        return fields;
    }

    private static String join(List<CharSequence> parts) {
        StringBuilder out = new StringBuilder();
        // Null parts are skipped; no separator is added.
        for (CharSequence part : parts) if (part != null) out.append(part);
        return out.toString();
    }

    private static String text(CharSequence value) {
        return value == null ? "" : value.toString();
    }
}
