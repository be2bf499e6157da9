/*
 * Runs a treadmill settings screen for display language, units, screen brightness, sound volume,
 * two persisted toggles, Android's Bluetooth, Wi-Fi and Ethernet settings pages, and app update.
 * Choices are saved through StorageParam. Brightness is applied to the system live while dragging,
 * but stored only when a drag ends, at creation and on quit. An idle message, MSG_PROC_BACK_TIMER,
 * is re-armed by touches, clicks, resume and nonzero command events. When it fires while this
 * activity is current and MachineManager reports curRpm of 0, the screen quits through
 * releaseQuitProc. Some device command codes and some errors also quit the screen.
 */
package com.galronor.treadmill.settingActivity;

import android.app.backup.BackupManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galronor.treadmill.BaseActivity;
import com.galronor.treadmill.R;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.dotars.DbSharedPre;
import com.galronor.treadmill.floatWindow.FloatWindowManager;
import com.galronor.treadmill.manager.ErrorProcManager;
import com.galronor.treadmill.manager.MachineManager;
import com.galronor.treadmill.manager.SelfAudioManager;
import com.galronor.treadmill.manager.SystemBrightManager;
import com.galronor.treadmill.settingActivity.appUpDate.AppUpDateActivity;
import com.galronor.treadmill.util.IntentUtils;
import com.galronor.treadmill.util.StorageParam;
import com.galronor.treadmill.util.Support;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

public class SystemSettingActivity extends BaseActivity
        implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {
    private Locale locale;
    private View ly_setting_system;
    private View ly_setting_language;
    private boolean settingMetric;
    private RadioButton btn_en;
    private RadioButton btn_esp;
    private RadioButton btn_fr;
    private RadioButton btn_cn;
    private RadioGroup rg_unit;
    private SeekBar sb_brightness;
    private SeekBar sb_sounds;
    /**
     * The brightness bar runs from 0 to maxBright, which is 185, and is offset by minBright.
     * Progress 0 gives system brightness 70 and progress 185 gives 255, so the screen can never be
     * dimmed below 70 from here.
     */
    private int minBright = 70;
    private int maxBright = 255 - minBright;
    private TextView txt_machno;
    /**
     * The Settings package and the activity class names below are passed to
     * Support.doStartApplicationWithPackageName to open that exact settings page.
     */
    private final String androidSetting = "com.android.settings";
    private final String androidBT =
            "com.android.settings.bluetooth.BluetoothSettings";
    private final String androidWIFI =
            "com.android.settings.wifi.WifiSettings";
    private final String androidRJ45 =
            "com.android.settings.ethernet.EthernetSettings";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_system);
        locale = getResources().getConfiguration().locale;
        // Starts from the inherited isMetric value; the unit radio buttons update it afterwards.
        settingMetric = isMetric;

        Intent intent = getIntent();
        if (intent != null) {
            boolean isBackToSetting = intent
                    .getBooleanExtra("isBackToSetting", true);
            if (!isBackToSetting) {
                releaseQuitProc(true, 0);
            }
        }

        // Syncs storage with the current system brightness before init, because init positions the
        // brightness bar from the stored value.
        StorageParam.setBrightness(mContext,
                SystemBrightManager.getBrightness(SystemSettingActivity.this));
        init();
    }

    @Override
    public void onCmdEvent(Message msg) {
        // E1200 devices quit on command code 6 and all other device types on code 98, each with a
        // 1000 buzz.
        if (MachineManager
                .getInstance().deviceType == CTConstant.Device.E1200
                        .ordinal()) {
            if (msg.arg1 == 6) {
                Support.buzzerRingLong(1000);
                releaseQuitProc(true, 0);
            }
        } else {
            if (msg.arg1 == 98) {
                Support.buzzerRingLong(1000);
                releaseQuitProc(true, 0);
            }

        }
        // Any nonzero command restarts the idle timer, even after a quit was just requested above.
        if (msg.arg1 != 0) {
            if (mMsgHandler != null) {
                mMsgHandler.removeMessages(CTConstant.MSG_PROC_BACK_TIMER);
                mMsgHandler.sendEmptyMessageDelayed(CTConstant.MSG_PROC_BACK_TIMER, CTConstant.mDelayTimerBack);
            }
        }
    }

    @Override
    public void errorEventPro(int errorValue) {
        // On DC400 fold machines every error value quits, including 0. Otherwise only nonzero
        // errors that ErrorProcManager does not classify as level errors quit.
        if (MachineManager.getInstance().isDC400Fold) {
            releaseQuitProc(false, errorValue);
            return;
        } else {
            if (errorValue != 0) {
                if (!ErrorProcManager.getInstance().isLevelError(errorValue)) {
                    releaseQuitProc(false, errorValue);
                    return;
                }
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both volume keys are consumed, so hardware keys cannot change volume here; only the
        // sounds bar does.
        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    private void init() {
        ly_setting_system = findViewById(R.id.ly_setting_system);
        ly_setting_language = findViewById(R.id.ly_setting_language);
        // The system panel shows first; rg_setting_option switches between the two panels.
        ly_setting_language.setVisibility(View.GONE);

        btn_en = findViewById(R.id.btn_en);
        btn_esp = findViewById(R.id.btn_esp);
        btn_fr = findViewById(R.id.btn_fr);
        btn_cn = findViewById(R.id.btn_cn);

        findViewById(R.id.btn_home).setOnClickListener(this);
        findViewById(R.id.btn_app_update).setOnClickListener(this);

        btn_en.setOnClickListener(this);
        btn_esp.setOnClickListener(this);
        btn_fr.setOnClickListener(this);
        btn_cn.setOnClickListener(this);

        // Matches on the end of the language code. For example, "de" matches none of these and
        // falls back to the English button.
        if (locale.getLanguage().endsWith("zh")) {
            btn_cn.setChecked(true);
        } else if (locale.getLanguage().endsWith("en")) {
            btn_en.setChecked(true);
        } else if (locale.getLanguage().endsWith("fr")) {
            btn_fr.setChecked(true);
        } else if (locale.getLanguage().endsWith("es")) {
            btn_esp.setChecked(true);
        } else {
            btn_en.setChecked(true);
        }

        findViewById(R.id.btn_setting_bluetooth).setOnClickListener(this);
        findViewById(R.id.btn_setting_wireless).setOnClickListener(this);
        findViewById(R.id.btn_setting_ethernet).setOnClickListener(this);

        rg_unit = findViewById(R.id.rg_unit);
        // The initial check is made before the listener is attached, so it neither buzzes nor
        // writes the unit back to storage.
        if (isMetric) {
            ((RadioButton) findViewById(R.id.btn_unit_metric)).setChecked(true);
        } else {
            ((RadioButton) findViewById(R.id.btn_unit_en)).setChecked(true);
        }
        rg_unit.setOnCheckedChangeListener(this);

        RadioGroup rg_setting_option = findViewById(R.id.rg_setting_option);
        rg_setting_option.setOnCheckedChangeListener(this);

        sb_brightness = findViewById(R.id.sb_brightness);

        // Both toggles are set before their listeners are attached below, so restoring them does
        // not buzz or re-save.
        boolean isChecked = StorageParam.getUnmannedMode(mContext);
        ((ToggleButton) findViewById(R.id.toggle_20s_step)).setChecked(isChecked);

        isChecked = StorageParam.getSafetyMode(mContext);
        ((ToggleButton) findViewById(R.id.toggle_safety)).setChecked(isChecked);

        sb_brightness.setMax(maxBright);

        // Converts stored brightness to bar progress and clamps at 0. Stored 200 gives progress
        // 130; stored 50 gives -20, which becomes 0.
        int brigntness = StorageParam.getBrightness(mContext) - minBright;
        if (brigntness <= 0) {
            brigntness = 0;
        }
        // Set before the listener is attached, so this does not push brightness back to the
        // system.
        sb_brightness.setProgress(brigntness);
        sb_brightness.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        // Applies brightness on every progress change so the screen updates while
                        // dragging, without writing storage each step.
                        int bright = minBright + progress;
                        SystemBrightManager.setBrightness(SystemSettingActivity.this, bright);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Reads the value back from the system rather than using progress, so
                        // storage holds what the system actually applied.
                        StorageParam.setBrightness(mContext,
                                SystemBrightManager.getBrightness(
                                        SystemSettingActivity.this));
                    }
                });

        sb_sounds = findViewById(R.id.sb_sounds);
        // The current volume is scaled by the manager to this bar's maximum.
        sb_sounds.setProgress(
                SelfAudioManager.getInstance(mContext).getCurrentPro(
                        sb_sounds.getMax()));
        sb_sounds.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        // Passes null here; the manager was obtained above with mContext.
                        SelfAudioManager.getInstance(null).setAudioVolume(progress, seekBar.getMax());
                    }
                });

        ((ToggleButton) findViewById(R.id.toggle_20s_step))
                .setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(
                                    CompoundButton buttonView, boolean isChecked) {
                                // Each flip buzzes and saves immediately; there is no confirm
                                // step.
                                Support.buzzerRingOnce();
                                StorageParam.setUnmannedMode(mContext, isChecked);
                            }
                        });
        ((ToggleButton) findViewById(R.id.toggle_safety))
                .setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(
                                    CompoundButton buttonView, boolean isChecked) {
                                Support.buzzerRingOnce();
                                StorageParam.setSafetyMode(mContext, isChecked);
                            }
                        });
        findViewById(R.id.btn_app_update).setOnClickListener(this);
        txt_machno = findViewById(R.id.txt_machno);
        // Shows the label followed by the machine number from DbSharedPre.
        txt_machno.setText(getResources().getString(R.string.string_mach_no)
                + DbSharedPre.getMachNo(mContext));
    }

    // Switches the system-wide locale through hidden ActivityManager APIs, then closes this screen;
    // if the switch fails, the screen stays open with the current language selected.
    private void changeSystemLanguage60(Locale locale) {
        // A null locale only closes the screen and leaves the language unchanged.
        if (locale == null) {
            finish();
            return;
        }
        try {
            // Reads the global Configuration through ActivityManagerNative.getDefault and
            // IActivityManager. It sets the new locale and the userSetLocale flag, then pushes the
            // result back with updateConfiguration. Then it reports a data change for the settings
            // provider to BackupManager.
            Class<?> iActManagerClass = Class
                    .forName("android.app.ActivityManagerNative");
            Method getDefault = iActManagerClass.getDeclaredMethod("getDefault");
            Object iActManager = getDefault.invoke(iActManagerClass);
            Class<?> iActManagerObject = Class
                    .forName("android.app.IActivityManager");
            Method getConfiguration = iActManagerObject
                    .getDeclaredMethod("getConfiguration");
            Configuration config = (Configuration) getConfiguration
                    .invoke(iActManager);
            config.setLocale(locale);
            Class<?> clzConfig = Class.forName("android.content.res.Configuration");
            Field userSetLocale = clzConfig.getField("userSetLocale");
            userSetLocale.set(config, true);
            Class<?>[] clzParams = { Configuration.class };
            Method updateConfiguration = iActManagerObject
                    .getDeclaredMethod("updateConfiguration", clzParams);
            updateConfiguration.invoke(iActManager, config);
            BackupManager.dataChanged("com.android.providers.settings");
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as a missing hidden method or a denied permission, lands here. The
            // radio buttons are restored from the locale captured at creation, not from the
            // requested one, and the screen stays open.
            String lang = this.locale.getLanguage();
            btn_cn.setChecked(lang.endsWith("zh"));
            btn_fr.setChecked(lang.endsWith("fr"));
            btn_esp.setChecked(lang.endsWith("es"));
            btn_en.setChecked(!btn_cn.isChecked() && !btn_fr.isChecked() && !btn_esp.isChecked());
            return;
        }
        // Reached only when the update succeeded.
        finish();
    }

    /**
     * Hides both panels and restarts the floating back window by stopping it first, so only one is
     * left running. Then it opens the requested Android settings page.
     */
    private synchronized void enterAndroidSetting(String className) {
        ly_setting_language.setVisibility(View.GONE);
        ly_setting_system.setVisibility(View.GONE);
        FloatWindowManager.getInstance(this).stopOtherBackFloatWindow();
        FloatWindowManager.getInstance(this).startOtherBackFloatWindow();
        Support.doStartApplicationWithPackageName(this, 
                androidSetting, className);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Every radio change buzzes, tab switches as well as unit changes.
        Support.buzzerRingOnce();
        switch (checkedId) {
        case R.id.btn_setting_language:
            ly_setting_language.setVisibility(View.VISIBLE);
            ly_setting_system.setVisibility(View.GONE);
            break;
        case R.id.btn_setting_system:
            ly_setting_language.setVisibility(View.GONE);
            ly_setting_system.setVisibility(View.VISIBLE);
            break;
        case R.id.btn_unit_en:
            settingMetric = false;
            // The unit is saved as soon as the user picks it; no other step is needed to keep it.
            StorageParam.setUnit(mContext, settingMetric);
            break;
        case R.id.btn_unit_metric:
            settingMetric = true;
            StorageParam.setUnit(mContext, settingMetric);
            break;
        default:
            break;
        }
    }

    @Override
    public void onClick(View v) {
        Support.buzzerRingOnce();
        // Every click restarts the idle timer before it is handled.
        mMsgHandler.removeMessages(CTConstant.MSG_PROC_BACK_TIMER);
        mMsgHandler.sendEmptyMessageDelayed(CTConstant.MSG_PROC_BACK_TIMER, CTConstant.mDelayTimerBack);
        // btn_cn is unchecked on every other click unless Chinese is the active language.
        if (v.getId() != R.id.btn_cn && !locale.getLanguage().endsWith("zh")) {
            if (btn_cn.isChecked()) {
                btn_cn.setChecked(false);
            }
        }
        switch (v.getId()) {
        case R.id.btn_app_update:
            Intent intent = new Intent(mContext, AppUpDateActivity.class);
            IntentUtils.leftAnimStartActivityForResult(this, intent, false);
            break;
        case R.id.btn_fr:
            // Tapping the language already in use does nothing. Otherwise only the tapped button
            // is checked, and the language change either finishes the screen or restores the
            // buttons.
            if (!locale.getLanguage().endsWith("fr")) {
                btn_en.setChecked(false);
                btn_esp.setChecked(false);
                btn_fr.setChecked(true);
                btn_cn.setChecked(false);
                changeSystemLanguage60(Locale.FRENCH);
            }
            break;
        case R.id.btn_en:
            if (!locale.getLanguage().endsWith("en")) {
                btn_en.setChecked(true);
                btn_esp.setChecked(false);
                btn_fr.setChecked(false);
                btn_cn.setChecked(false);
                changeSystemLanguage60(Locale.ENGLISH);
            }
            break;
        case R.id.btn_esp:
            if (!locale.getLanguage().endsWith("es")) {
                btn_en.setChecked(false);
                btn_esp.setChecked(true);
                btn_fr.setChecked(false);
                btn_cn.setChecked(false);
                // Spanish is requested with the region ES, while French and English use
                // language-only locales.
                changeSystemLanguage60(new Locale("es", "ES"));
            }
            break;
        case R.id.btn_cn:
            if (!locale.getLanguage().endsWith("zh")) {
                btn_en.setChecked(false);
                btn_esp.setChecked(false);
                btn_fr.setChecked(false);
                btn_cn.setChecked(true);
                changeSystemLanguage60(Locale.SIMPLIFIED_CHINESE);
            }

            break;
        case R.id.btn_home:
            // Home leaves without an error code.
            releaseQuitProc(true, 0);
            break;

        case R.id.btn_setting_bluetooth:
            enterAndroidSetting(androidBT);
            break;
        case R.id.btn_setting_ethernet:
            enterAndroidSetting(androidRJ45);
            break;
        case R.id.btn_setting_wireless:
            enterAndroidSetting(androidWIFI);
            break;
        default:
            break;
        }
    }

    @Override
    public void releaseQuitProc(boolean isFinish, int error) {
        // Saves the live brightness whatever path exits the screen, such as a timeout in the
        // middle of a drag.
        StorageParam.setBrightness(mContext,
                SystemBrightManager.getBrightness(SystemSettingActivity.this));
        super.releaseQuitProc(isFinish, error);
    }

    @Override
    public void onResume() {
        super.onResume();
        // On return from an Android settings page, the floating back window started in
        // enterAndroidSetting is removed.
        FloatWindowManager.getInstance(this).stopOtherBackFloatWindow();
        mMsgHandler.removeMessages(CTConstant.MSG_PROC_BACK_TIMER);
        mMsgHandler.sendEmptyMessageDelayed(CTConstant.MSG_PROC_BACK_TIMER, CTConstant.mDelayTimerBack);
        // When MachineManager's isSettingFloatTimeoutBack flag is set, resuming quits at once. The
        // flag is then cleared in either case, so it acts only once.
        if (MachineManager.getInstance().isSettingFloatTimeoutBack) {
            releaseQuitProc(true, 0);
        }
        MachineManager.getInstance().isSettingFloatTimeoutBack = false;
    }

    // Leaves the settings screen after an idle timeout while the belt is stopped.
    public Handler mMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == CTConstant.MSG_PROC_BACK_TIMER) {
                Log.d(TAG, "==============MSG_PROC_BACK_TIMER======510001");
                // Ignored when another activity is in front. If curRpm is nonzero the timer is not
                // re-armed, so no further timeout happens until the next touch, click or nonzero
                // command.
                if (isCurAct) {
                    if (MachineManager.getInstance().curRpm == 0) {
                        releaseQuitProc(true, 0);
                    }
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops a pending idle message so it cannot fire after the activity is gone.
        mMsgHandler.removeMessages(CTConstant.MSG_PROC_BACK_TIMER);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any touch anywhere on the screen re-arms the idle timer before the view tree handles it.
        mMsgHandler.removeMessages(CTConstant.MSG_PROC_BACK_TIMER);
        mMsgHandler.sendEmptyMessageDelayed(CTConstant.MSG_PROC_BACK_TIMER, CTConstant.mDelayTimerBack);
        return super.dispatchTouchEvent(ev);
    }
}
