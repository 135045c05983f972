package cn.ellatix.autolab;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.activity.ComponentActivity;

import com.google.android.accessibility.selecttospeak.SelectToSpeakService;
import com.garrinex.account.AutoLedger;
import com.garrinex.account.RecognitionPage;

import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Shows the recognition page and, while resumed, republishes the recognition state to the listener
 * once a second.
 */
public final class MainActivity extends ComponentActivity {
    public enum RecognitionState { PAUSED, PERMISSION_REQUIRED, CONNECTING, RUNNING }
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Consumer<RecognitionState> stateListener;
    private ComponentName recognitionService() {
        return new ComponentName(this, SelectToSpeakService.class);
    }
    private boolean hasRecognitionPermission() {
        AccessibilityManager manager = getSystemService(AccessibilityManager.class);
        if (manager == null) return false;
        for (AccessibilityServiceInfo service : manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK))
            if (recognitionService().equals(new ComponentName(service.getResolveInfo().serviceInfo.packageName, service.getResolveInfo().serviceInfo.name))) return true;
        return false;
    }
    /**
     * The order matters. The "enabled" preference overrides everything, and a live ScanService
     * means RUNNING. Only after that does the accessibility grant choose between CONNECTING and
     * PERMISSION_REQUIRED.
     */
    public RecognitionState getRecognitionState() {
        if (!Store.prefs(this).getBoolean("enabled", false)) return RecognitionState.PAUSED;
        if (ScanService.live != null) return RecognitionState.RUNNING;
        return hasRecognitionPermission() ? RecognitionState.CONNECTING : RecognitionState.PERMISSION_REQUIRED;
    }
    /**
     * The current state is published at once, so a new listener does not wait for the next refresh
     * tick.
     */
    public void setRecognitionStateListener(Consumer<RecognitionState> listener) { stateListener = listener; publishState(); }
    private void publishState() { if (stateListener != null) stateListener.accept(getRecognitionState()); }
    private final Runnable refresh = new Runnable() {
        // Reschedules itself every 1000 ms. Only removeCallbacks in onPause or onResume stops the
        // loop.
        @Override public void run() { publishState(); handler.postDelayed(this, 1000); }
    };

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(RecognitionPage.create(this));
    }

    @Override protected void onResume() {
        super.onResume();
        // Cancels any pending tick first, so resuming again never runs two polling loops.
        handler.removeCallbacks(refresh);
        refresh.run();
        // An id of -1 means no edit request. The extra is removed before opening the dialog, so a
        // later resume does not open it again.
        long record = getIntent().getLongExtra("edit", -1);
        if (record >= 0) {
            getIntent().removeExtra("edit");
            edit(record, getIntent().getStringExtra("category"));
        }
    }
    @Override protected void onPause() { handler.removeCallbacks(refresh); super.onPause(); }
    /**
     * Without setIntent, onResume would keep reading the old intent and miss an edit request
     * delivered here.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); }
    /**
     * RUNNING turns recognition off, and CONNECTING only reopens settings. PAUSED and
     * PERMISSION_REQUIRED both go through the consent dialog.
     */
    public void toggleRecognition() {
        RecognitionState state = getRecognitionState();
        if (state == RecognitionState.RUNNING) {
            // The flag is cleared before the service is disabled, so the next poll reports PAUSED
            // and not CONNECTING.
            Store.prefs(this).edit().putBoolean("enabled", false).apply();
            if (ScanService.live != null) { ScanService.live.pause(); ScanService.live.disableSelf(); }
            publishState();
            return;
        }
        if (state == RecognitionState.CONNECTING) {
            launchAccessibility();
            return;
        }
        boolean whiteSkin = getSharedPreferences("garrinex", MODE_PRIVATE).getBoolean("white_skin", false);
        int dialogTheme = whiteSkin ? android.R.style.Theme_Material_Light_Dialog_Alert : android.R.style.Theme_Material_Dialog_Alert;
        new AlertDialog.Builder(this, dialogTheme)
                .setTitle("开启自动识别")
                .setMessage("极账通过无障碍读取支持的支付页面，在本机判断收支并显示确认卡片。\n\n未授权时，请在系统设置开启「极账自动识别」。如系统限制后台运行，可在极账的应用信息中允许后台运行和自启动。")
                .setNegativeButton("取消", null)
                .setPositiveButton("同意并前往设置", (dialog, which) -> {
                    // The flag is stored before leaving for settings, so on return the state reads
                    // CONNECTING or RUNNING.
                    Store.prefs(this).edit().putBoolean("enabled", true).apply();
                    if (ScanService.live != null) ScanService.live.resume();
                    publishState();
                    launchAccessibility();
                })
                .show();
    }

    /**
     * Tries the per-service details screen and falls back to the general accessibility list if it
     * cannot be started.
     */
    private void launchAccessibility() {
        try {
            Intent intent = new Intent("android.settings.ACCESSIBILITY_DETAILS_SETTINGS");
            intent.putExtra(Intent.EXTRA_COMPONENT_NAME, recognitionService().flattenToString());
            startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException error) {
            startActivity(new Intent("android.settings.ACCESSIBILITY_SETTINGS"));
        }
    }

    /**
     * Opens a review dialog for a stored record. It does nothing if the record is missing, and
     * shows a toast on any failure.
     */
    void edit(final long id, final String category) {
        try {
            final JSONObject record = Store.get(this).record(id);
            if (record == null) return;
            LinearLayout body = new LinearLayout(this); body.setPadding(px(24), px(10), px(24), 0); body.setOrientation(LinearLayout.VERTICAL);
            final Spinner type = new Spinner(this); type.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"支出", "收入"})); type.setSelection(record.optString("type").equals("收入") ? 1 : 0); body.addView(type);
            final EditText amount = new EditText(this); amount.setHint("正确金额"); amount.setSingleLine(true); amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); amount.setText(record.optString("amount")); body.addView(amount);
            // The positive button gets a null listener here and is rebound in onShow, so a failed
            // amount check keeps the dialog open. The default handler would dismiss it.
            final AlertDialog dialog = new AlertDialog.Builder(this).setTitle("审核识别结果").setView(body).setPositiveButton("保存", null).setNeutralButton("误识别", new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface d, int w) { Store.get(MainActivity.this).feedback(id, "false_positive", record.optString("type"), record.optString("amount")); if (ScanService.live != null && ScanService.live.overlayId == id) ScanService.live.dismiss(); } }).setNegativeButton("取消", null).create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() { @Override public void onShow(DialogInterface d) { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                // A null result from normalize means the text is rejected as an amount.
                String normalized = Engine.normalize(amount.getText().toString());
                if (normalized == null) { amount.setError("请输入大于 0 的金额，最多两位小数"); return; }
                String chosenType = type.getSelectedItem().toString();
                // A changed expense/income type should not retain the old
                // category, even when the saved row already had one.
                String selected = chosenType.equals(record.optString("type")) && category != null ? category : BillCategory.record(record.optString("pkg"), chosenType, record.optString("parsed_json")); AutoLedger.save(MainActivity.this, id, chosenType, normalized, selected, new Runnable() { @Override public void run() { dialog.dismiss(); MainActivity.this.finish(); } });
            }});}});
            dialog.show();
        } catch (Exception e) { toast("无法打开记录"); }
    }
    /**
     * Converts dp to pixels; for example 24 dp at density 2.75 gives 66 px.
     */
    private int px(int dp) { return Math.round(dp * getResources().getDisplayMetrics().density); }
    private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }
}
