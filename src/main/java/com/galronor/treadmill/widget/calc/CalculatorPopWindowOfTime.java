/*
 * Edits a time shown as colon-separated parts (hours, minutes, seconds) one part at a time through
 * the keypad pop-up. setContainTextView splits the target's text into oldValues, which holds the
 * parts between calls. pressEnter clamps the typed part, stores it through setContainTextString,
 * and then either loads the next part of the chain named by chainType into editText or closes the
 * pop-up. After each stored part, mindValue raises or caps the whole time by chain and by the run
 * mode read from RunningDataManager. The text is then rebuilt, optionally with HR/MIN/SEC labels.
 */
package com.galronor.treadmill.widget.calc;

import android.content.Context;
import android.util.Log;
import android.widget.TextView;

import com.galronor.treadmill.R;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.manager.RunningDataManager;
import com.galronor.treadmill.util.StringUtil;
import com.galronor.treadmill.util.Support;

public class CalculatorPopWindowOfTime extends BaseCalculatorPopWindow {


    private static String TAG=CalculatorPopWindowOfTime.class.getSimpleName();
    /**
     * When true, setContainTextString rewrites the rebuilt time with HR, MIN and SEC labels after
     * each part.
     */
    private boolean isShowTimeUnit=false;

    private CaculaterCallBack mCaculaterCallBack;

    public interface CaculaterCallBack {
        void inclineDataProcCallback(int level);

        void speedDataProcCallback(int speed);
    }



    /**
     * Parts of the current time, filled by setContainTextView from the target's text. Index
     * meaning depends on chainType: HR_MIN_SEC uses 0 hour, 1 minute, 2 second; HR_MIN uses 0
     * hour, 1 minute; MIN_SEC uses 0 minute, 1 second.
     */
    private String[] oldValues;

    public CalculatorPopWindowOfTime(Context mContext) {
        super(mContext);
        // Passes -1 as the second caption id; setEditType later supplies the id for the part being
        // edited.
        setCap(R.string.keyboard_edit_time, -1);
    }

    @Override
    protected void pressEnter() {
        // Empty input returns without storing anything or closing, so the pop-up stays open.
        if (editText.getText().toString().isEmpty())
            return;
        int outValue = Integer.parseInt(editText.getText().toString());
        // Hours are capped at 9 and shown as "0" plus the digit, so entering 12 beeps and shows
        // "09".
        if (editType == CTConstant.Calc.HR.ordinal()) {
            if (outValue > 9) {
                Support.buzzerRingMoreTime(50, 2);
                outValue = 9;
            }
            if(mTextView!=null){
                setContainTextString("0"+outValue);
            }

            // Any chain moves on to minutes and loads oldValues[1] into editText. Without a chain
            // the pop-up closes after the hour.
            if (chainType != -1) {
                editText.setText(oldValues[1]);
                editText.setSelection(editText.getText().length());
                setCap(R.string.keyboard_edit_time, R.string.keyboard_edit_time_min);
                setEditType(CTConstant.Calc.MIN);
            } else {
                stopPopupWindow();
            }
        } else if (editType == CTConstant.Calc.MIN.ordinal()) {
            // Minutes are capped at 59 and padded to two digits, so 7 shows as "07" and 75 beeps
            // and becomes "59".
            if (outValue > 59) {
                Support.buzzerRingMoreTime(50, 2);
                outValue = 59;
            }
            if(mTextView!=null){
                if(outValue<=9){
                    setContainTextString("0"+outValue);
                }else{
                    setContainTextString(outValue+"");
                }

            }
            // In MIN_SEC the minutes sit at index 0, so seconds come from oldValues[1], not
            // oldValues[2]. HR_MIN, or no chain, ends the entry here.
            if (chainType == CTConstant.Calc.HR_MIN_SEC.ordinal()) {
                editText.setText(oldValues[2]);
                editText.setSelection(editText.getText().length());
                setCap(R.string.keyboard_edit_time, R.string.keyboard_edit_time_sec);
                setEditType(CTConstant.Calc.SEC);
            } else if (chainType == CTConstant.Calc.MIN_SEC.ordinal()) {
                editText.setText(oldValues[1]);
                editText.setSelection(editText.getText().length());
                setCap(R.string.keyboard_edit_time, R.string.keyboard_edit_time_sec);
                setEditType(CTConstant.Calc.SEC);
            } else {
                stopPopupWindow();
            }
        } else if (editType == CTConstant.Calc.SEC.ordinal()) {
            // Seconds use the same cap and padding as minutes, and they are always the last part
            // of a chain.
            if (outValue > 59) {
                Support.buzzerRingMoreTime(50, 2);
                outValue = 59;
            }
            if(mTextView!=null){
                if(outValue<=9){
                    setContainTextString("0"+outValue);
                }else{
                    setContainTextString(outValue+"");
                }
            }
            stopPopupWindow();
        }
    }

    public void setShowTimeUnit(boolean isShow){
        this.isShowTimeUnit=isShow;
    }

    @Override
    protected void setContainTextString(String s) {
        // Each branch stores the part at its chain's index, lets mindValue adjust the whole time,
        // and then rebuilds the text from all parts. Any minimum mindValue applies is therefore
        // shown at once.
        if (editType == CTConstant.Calc.HR.ordinal()) {
            oldValues[0] = s;
            mindValue();
            if (chainType == CTConstant.Calc.HR_MIN_SEC.ordinal()) {
                mTextView.setText(oldValues[0] + ":" + oldValues[1] + ":" + oldValues[2]);
            } else if (chainType == CTConstant.Calc.HR_MIN.ordinal()) {
                mTextView.setText(oldValues[0] + ":" + oldValues[1]);
            }
        }
        if (editType == CTConstant.Calc.MIN.ordinal()) {
            if (chainType == CTConstant.Calc.HR_MIN_SEC.ordinal()) {
                oldValues[1] = s;
                mindValue();
                mTextView.setText(oldValues[0] + ":" + oldValues[1] + ":" + oldValues[2]);
            } else if (chainType == CTConstant.Calc.HR_MIN.ordinal()) {
                oldValues[1] = s;
                mindValue();
                mTextView.setText(oldValues[0] + ":" + oldValues[1]);
            } else if (chainType == CTConstant.Calc.MIN_SEC.ordinal()) {
                oldValues[0] = s;
                mindValue();
                mTextView.setText(oldValues[0] + ":" + oldValues[1]);
            }
        }
        if (editType == CTConstant.Calc.SEC.ordinal()) {
            if (chainType == CTConstant.Calc.HR_MIN_SEC.ordinal()) {
                oldValues[2] = s;
                mindValue();
                mTextView.setText(oldValues[0] + ":" + oldValues[1] + ":" + oldValues[2]);
            } else {
                oldValues[1] = s;
                mindValue();
                mTextView.setText(oldValues[0] + ":" + oldValues[1]);
            }
        }

        // The rebuilt text is split on ":" again and labeled by part count. Two parts take their
        // labels from chainType, so "00:30" in HR_MIN becomes "00 HR:30 MIN"; three parts are
        // always labeled HR, MIN, SEC.
        if (isShowTimeUnit){
            String[] t= mTextView.getText().toString().trim().split(":");
            if (t!=null&&t.length==2){
                if (chainType==CTConstant.Calc.HR_MIN.ordinal()){
                    mTextView.setText(t[0]+" HR"+":"+t[1]+" MIN");

                }else if (chainType==CTConstant.Calc.MIN_SEC.ordinal()){
                    mTextView.setText(t[0]+" MIN"+":"+t[1]+" SEC");
                }
            }else if (t!=null&&t.length==3){
                mTextView.setText(t[0]+" HR"+":"+t[1]+" MIN"+":"+t[2]+" SEC");
            }
        }
    }


    /**
     * Enforces the minimum (and, in one mode, maximum) time after a part changes. Any parse
     * failure in the parts is caught and printed, leaving the parts as they were.
     */
    private void mindValue() {
        try {

            // An all-zero HR_MIN_SEC time becomes 00:00:10.
            if (chainType == CTConstant.Calc.HR_MIN_SEC.ordinal()) {
                if (Integer.valueOf(oldValues[0]) == 0 && Integer.valueOf(oldValues[1]) == 0 && Integer.valueOf(oldValues[2]) == 0) {
                    oldValues[2] = "10";
                }
            } else if (chainType == CTConstant.Calc.HR_MIN.ordinal()) {
                // In the heart-rate modes, any HR_MIN time under ten minutes with zero hours
                // becomes 00:10. The buzzer sounds only while minutes are being edited, not when
                // an hour entry triggers the change.
                if (RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_HRCS_TARGET.ordinal()
                        || RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_HRCS_INTERVAL.ordinal()
                        || RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_HRCS_FAT_BURN.ordinal()
                        || RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_HRCS_CARDIO.ordinal()) {

                    if (Integer.valueOf(oldValues[0])== 0
                            &&  Integer.valueOf(oldValues[1]) <= 9) {
                        if (editType == CTConstant.Calc.MIN.ordinal()) {
                            Support.buzzerRingMoreTime(50, 2);
                        }
                        oldValues[1] = "10";
                    }

                }else if (RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_CLASSIC_GOAL.ordinal()
                        || RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_CLASSIC_RANDOM_INCLINE.ordinal()
                        || RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_CLASSIC_HILL.ordinal()
                        || RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_VIRTUAL_SCENE.ordinal()
                        || RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_RACES_5K.ordinal()) {

                    Log.d(TAG,"---------oldValues0---"+oldValues[0]+" oldValues "+oldValues[1]);
                    // Taken together, the two checks send minutes 1 to 9 first to "00" and then to
                    // "10". So "05" with zero hours ends as 00:10, the same as "00".
                    if (Integer.valueOf(oldValues[0])== 0
                            &&  Integer.valueOf(oldValues[1]) <= 9&&Integer.valueOf(oldValues[1])!=0) {
                        oldValues[1] = "00";

                    }
                    //classic模式两位数，第一位为0，第二个设置1 变成10
                    if (Integer.valueOf(oldValues[0])== 0
                            &&  Integer.valueOf(oldValues[1]) <= 9&&Integer.valueOf(oldValues[1])==0) {
                        if (editType == CTConstant.Calc.MIN.ordinal()) {
                            Support.buzzerRingMoreTime(50, 2);
                        }
                        oldValues[1] = "10";
                    }

                }else {
                    // All other run modes use the same ten-minute floor when hours are zero.
                    if (Integer.valueOf(oldValues[0]) == 0 && Integer.valueOf(oldValues[1]) <= 9) {
                        if (editType == CTConstant.Calc.MIN.ordinal()) {
                            Support.buzzerRingMoreTime(50, 2);
                        }
                        oldValues[1] = "10";
                    }

                }

            } else if (chainType == CTConstant.Calc.MIN_SEC.ordinal()) {
                // In the custom interval mode, MIN_SEC is held between 00:10 and 10:00. For
                // example, 10:30 or 12:00 beeps and becomes 10:00, and 00:05 becomes 00:10. Other
                // modes leave MIN_SEC unchanged.
                if (RunningDataManager.getInstance().mRunMode == CTConstant.RunMode.IDLE_INTERVAL_CUSTOM.ordinal()){
                    if (Integer.valueOf(oldValues[0]) > 10
                            || (Integer.valueOf(oldValues[0]) == 10 && Integer.valueOf(oldValues[1]) > 0)) {
                        Support.buzzerRingMoreTime(50, 2);
                        oldValues[0] = "10";
                        oldValues[1] = "00";
                    } else if (Integer.valueOf(oldValues[0]) == 0 && Integer.valueOf(oldValues[1])<=9) {
                        if (editType == CTConstant.Calc.SEC.ordinal()) {
                            Support.buzzerRingMoreTime(50, 2);
                        }
                        oldValues[1] ="10";
                    }
                }


            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setEditType(CTConstant.Calc type) {
        // Also sets the caption's second line to the part being edited; a Calc value other than
        // HR, MIN or SEC leaves the caption unchanged.
        editType = type.ordinal();
        if (editType == CTConstant.Calc.HR.ordinal()) {
            setCap(R.string.keyboard_edit_time, R.string.keyboard_edit_time_hr);
        } else if (editType == CTConstant.Calc.MIN.ordinal()) {
            setCap(R.string.keyboard_edit_time, R.string.keyboard_edit_time_min);
        } else if (editType == CTConstant.Calc.SEC.ordinal()) {
            setCap(R.string.keyboard_edit_time, R.string.keyboard_edit_time_sec);
        }
    }


    @Override
    public void setContainTextView(TextView textView) {
        // Swaps the selected highlight to the new target. When the target's text is empty,
        // oldValues is not replaced and editText is cleared.
        isFirstChick = true;
        if (mTextView != null) {
            mTextView.setSelected(false);
        }
        mTextView = textView;
        mTextView.setSelected(true);
        if (textView.getText().toString().equals("")) {
            editText.setText("");
        } else {
            try {
                // The time is split on ":" and each part of a two- or three-part time is passed
                // through StringUtil.removeUnit, so labeled text can be parsed. The first part is
                // loaded as an integer, which drops leading zeros ("05" becomes "5"). A parse
                // failure is printed, but by then oldValues has already been replaced.
                String[] originValues = textView.getText().toString().trim().split(":");
                oldValues = originValues;
                if (oldValues.length == 2) {
                    oldValues[0] = StringUtil.removeUnit(oldValues[0]);
                    oldValues[1] = StringUtil.removeUnit(oldValues[1]);
                }
                if (oldValues.length == 3) {
                    oldValues[0] = StringUtil.removeUnit(oldValues[0]);
                    oldValues[1] = StringUtil.removeUnit(oldValues[1]);
                    oldValues[2] = StringUtil.removeUnit(oldValues[2]);
                }
                int beforeData = Integer.valueOf(oldValues[0]);
                editText.setText("" + beforeData);
                editText.setSelection(editText.getText().toString().length());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
