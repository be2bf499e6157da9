/*
 * Shows a numeric keypad in a popup window and builds a value with a fixed number of decimal
 * places in its edit field, for subclasses to commit. The constructor reads the metric setting and
 * inflates the keypad, and every key routes to onClick. Digits go through addNumber, which shifts
 * the decimal point with each keystroke, and Enter hands off to the subclass's pressEnter. The
 * valuePoint, isFirstChick and edit text are shared across calls. startPopupWindow clears the
 * decimal places, unit and captions, so setValuePoint, setValueUnit and setCap must be called
 * after it.
 */
package com.galronor.treadmill.widget.calc;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galronor.treadmill.R;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.util.FormulaUtil;
import com.galronor.treadmill.util.StorageParam;
import com.galronor.treadmill.util.Support;
import com.galronor.treadmill.util.UnitUtil;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

public abstract class BaseCalculatorPopWindow implements View.OnClickListener {

    public EditText editText;

    public TextView mTextView,mSecTextView;
    public CaculaterCallBack mCaculaterCallBack;
    public Context mContext;
    private PopupWindow mPopupWindow;
    private View lastShowView;
    private int lastShowX, lastShowY;
    public TextView text_cap1;
    public TextView text_cap2;


    /**
     * 确定输入的是哪个类型，是RUN，INCLI，VELO，DISTANCE...
     */
    public int editType;
    /**
     * Ordinal of a CTConstant.Calc set by setChainType; -1 means no chain, and only then does
     * Enter deselect the target TextView.
     */
    public int chainType = -1;
    /**
     * Set true by Enter so that the next digit replaces the committed value instead of extending
     * it.
     */
    protected boolean isFirstChick = false;
    /**
     * Number of decimal places kept in the edit text; 0 means whole numbers.
     */
    private int valuePoint = 0;
    private String valueUnit = "";
    public boolean isMetric = false;

    /**
     * Both stay -1 until setAgeForHrLimit derives them from an age.
     */
    private int maxHr = -1;
    private int minHr = -1;

    public short[] counter = new short[36];

    private void initScreen() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
    }

    /**
     * isMetric is read once here, and the popup is built before any subclass constructor body
     * runs.
     */
    public BaseCalculatorPopWindow(Context context) {
        mContext = context;
        isMetric = StorageParam.getIsMetric(context);
        onCreate();
    }

    public PopupWindow onCreate() {
        // The cast requires the context to be an Activity.
        LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
        View pWinContainer = inflater.inflate(R.layout.calculator_layout, null);

        pWinContainer.findViewById(R.id.calc_del).setOnClickListener(this);
        pWinContainer.findViewById(R.id.calc_0).setOnClickListener(this);
        pWinContainer.findViewById(R.id.calc_1).setOnClickListener(this);
        pWinContainer.findViewById(R.id.calc_2).setOnClickListener(this);
        pWinContainer.findViewById(R.id.calc_3).setOnClickListener(this);
        pWinContainer.findViewById(R.id.calc_4).setOnClickListener(this);
        pWinContainer.findViewById(R.id.calc_5).setOnClickListener(this);
        pWinContainer.findViewById(R.id.calc_6).setOnClickListener(this);
        pWinContainer.findViewById(R.id.calc_7).setOnClickListener(this);
        pWinContainer.findViewById(R.id.calc_8).setOnClickListener(this);
        pWinContainer.findViewById(R.id.calc_9).setOnClickListener(this);
        pWinContainer.findViewById(R.id.caculater_close).setOnClickListener(this);

        editText = ((EditText) pWinContainer.findViewById(R.id.caculater_editText));
        pWinContainer.findViewById(R.id.calc_enter).setOnClickListener(this);
        text_cap1 = ((TextView) pWinContainer.findViewById(R.id.text_cap1));
        text_cap2 = ((TextView) pWinContainer.findViewById(R.id.text_cap2));
        initScreen();

        // The popup size comes from dimension resources and does not depend on the content.
        mPopupWindow = new PopupWindow(pWinContainer,
                mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_468_x),
                mContext.getResources().getDimensionPixelSize(R.dimen.dp_px_597_y));
        return mPopupWindow;
    }

    @Override
    public void onClick(View v) {

        Support.buzzerRingOnce();
        // A password takes at most four digits
        if (editType == CTConstant.Calc.PASSWORD.ordinal() && editText.getText().length() >= 4 && v.getId() != R.id.caculater_close && v.getId() != R.id.calc_del && v.getId() != R.id.calc_enter) {
            return;
        }
        switch (v.getId()) {
            case R.id.calc_0:
                addNumber("0");
                break;
            case R.id.calc_1:
                addNumber("1");
                break;
            case R.id.calc_2:
                addNumber("2");
                break;
            case R.id.calc_3:
                addNumber("3");
                break;
            case R.id.calc_4:
                addNumber("4");
                break;
            case R.id.calc_5:
                addNumber("5");
                break;
            case R.id.calc_6:
                addNumber("6");
                break;
            case R.id.calc_7:
                addNumber("7");
                break;
            case R.id.calc_8:
                addNumber("8");
                break;
            case R.id.calc_9:
                addNumber("9");
                break;
            case R.id.calc_del:
                if (!editText.getText().toString().isEmpty()) {
                    // Entry shifts the decimal point right with each digit, so deleting undoes
                    // that: 5.3 is divided to 0.53 and formatted with two places before its last
                    // character is removed.
                    if (getValuePoint() != 0) {
                        // Shift the decimal point one place left before dropping the last digit
                        float value = Float.parseFloat(editText.getText().toString());
                        editText.setText(UnitUtil.getPoint(value / 10f, getValuePoint() + 1));
                    }
                    int length = editText.getText().length();
                    editText.getText().delete(length - 1, length);
                    editText.setSelection(length - 1);
                }
                break;
            case R.id.caculater_close:
                if (mTextView != null) {
                    mTextView.setSelected(false);
                }
                if (mCaculaterCallBack != null) {
                    mCaculaterCallBack.onClacClose();
                }
                stopPopupWindow();
                break;
            case R.id.calc_enter:
                // An empty Enter is ignored except for a password, which may be submitted empty.
                if (editText.getText().toString().isEmpty() && editType != CTConstant.Calc.PASSWORD.ordinal()) {
                    return;
                }
                pressEnter();
                // This is set after pressEnter, so the subclass still sees the pre-Enter state.
                isFirstChick = true;
                if (mTextView != null && chainType == -1) {
                    mTextView.setSelected(false);
                }
                break;
        }
    }

    protected abstract void pressEnter();

    private void addNumber(String num) {
        // This caps entry at four digits. With no decimals, "999" is below 10^3, so a digit is
        // accepted and gives "9999", and the next digit is rejected. With one decimal, the limit
        // is 100. The cap is skipped right after Enter, because that digit replaces the value.
        if (!isFirstChick && !editText.getText().toString().equals("") && Double.valueOf(editText.getText().toString()) >= Math.pow(10, 3 - getValuePoint())) {
            return;
        }
        if (!isFirstChick) {
            String temp = editText.getText().append(num).toString();
            if (getValuePoint() > 0) {
                // A lone zero followed by a digit, such as "07", becomes 7 / 10.0 = 0.7 with one
                // decimal, or 0.07 with two. The divisor is always a power of ten, so
                // BigDecimal.divide terminates.
                if (temp.length() == 2 && temp.substring(0, 1).equals("0")) {
                    temp = NumberFormat.getInstance(Locale.US).format(new BigDecimal(temp).divide(new BigDecimal(String.valueOf(Math.pow(10, getValuePoint())))));
                } else {
                    // Appending a digit to "0.5" gives "0.53", and multiplying by 10 gives 5.3, so
                    // the point moves one place right while the decimals stay at valuePoint.
                    temp = UnitUtil.getPoint(new BigDecimal(temp).multiply(new BigDecimal("10")).floatValue(), getValuePoint());
                }
            }
            editText.setText(temp);
        } else {
            // First digit after enter replaces the previous value
            isFirstChick = false;
            // The single digit is divided by the value UnitUtil.getFloatToIntClear derives from
            // 10^valuePoint, so it starts in the lowest decimal place.
            editText.setText(new BigDecimal(num).divide(new BigDecimal(UnitUtil.getFloatToIntClear((float) Math.pow(10, getValuePoint())))).toString());
        }
        // This keeps the cursor at the end after setText.
        editText.setSelection(editText.getText().length());
    }

    /**
     * The arguments are string resource ids, and -1 leaves that caption unchanged.
     */
    public void setCap(int cap_1, int cap_2) {
        if (cap_1 != -1) {
            text_cap1.setText(cap_1);
        }
        if (cap_2 != -1) {
            text_cap2.setText(cap_2);
        }
    }

    /**
     * This fills the limits that getMaxHr and getMinHr return.
     */
    public void setAgeForHrLimit(int age) {
        maxHr = FormulaUtil.getTHR(age, 100f);
        minHr = FormulaUtil.getMinTHR(age);
    }

    public void setContainSecTextView(TextView secTextView) {
    }

    protected abstract void setContainTextString(String string);

    public abstract void setContainTextView(TextView textView);

    public abstract void setEditType(CTConstant.Calc type);

    /**
     * This resets the decimals, unit and captions whenever the popup exists, even if it is already
     * showing.
     */
    public void startPopupWindow(View view, int x, int y) {
        if (mPopupWindow != null) {
            valuePoint = 0;
            valueUnit = "";
            text_cap1.setText("");
            text_cap2.setText("");
        }
        if (mPopupWindow != null && !mPopupWindow.isShowing()) {
            // Gravity 0 places the popup at absolute window coordinates x and y.
            mPopupWindow.showAtLocation(view, 0, x, y);
            if (chainType != CTConstant.Calc.HR_MIN_SEC.ordinal() || chainType != CTConstant.Calc.HR_MIN.ordinal() || chainType != CTConstant.Calc.MIN_SEC.ordinal()) {
                lastShowView = view;
                lastShowX = x;
                lastShowY = y;
            }
        }
        // If the popup is already showing at another position, it is dismissed and shown again
        // there. If it is showing at the same position, nothing happens.
        if (mPopupWindow != null && mPopupWindow.isShowing() && (lastShowX != x || lastShowY != y)) {
            stopPopupWindow();
            mPopupWindow.showAtLocation(view, 0, x, y);
            lastShowView = view;
            lastShowX = x;
            lastShowY = y;
        }
    }

    /**
     * Dismissing also deselects the target TextView. Nothing happens if the popup is not showing.
     */
    public void stopPopupWindow() {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            if (mTextView != null) {
                mTextView.setSelected(false);
            }
        }
    }

    public int getValuePoint() {
        return valuePoint;
    }

    public int getMaxHr() {
        return maxHr;
    }

    public int getMinHr() {
        return minHr;
    }

    public void setValuePoint(int valuePoint) {
        this.valuePoint = valuePoint;
    }

    public String getValueUnit() {
        return valueUnit;
    }

    public void setValueUnit(String valueUnit) {
        // The stored unit gets a leading space so it can be appended straight after a number.
        this.valueUnit = " " + valueUnit;
    }

    /**
     * mPopupWindow is created by the constructor, so it is set before this can be called.
     */
    public boolean isShowingPopWindow() {
        return mPopupWindow.isShowing();
    }

    public interface CaculaterCallBack {
        /**
         * The first method delivers a committed value with its input type. The second runs when
         * the close key is pressed, before the popup is dismissed.
         */
        void caculaterValue(CTConstant.Calc type, String value);

        void onClacClose();
    }

    public void setChainType(CTConstant.Calc chainType) {
        // Only the ordinal is kept, which is what the comparisons in onClick and startPopupWindow
        // use.
        this.chainType = chainType.ordinal();
    }

    public void setCaculaterCallBackListener(CaculaterCallBack clackListener) {
        mCaculaterCallBack = clackListener;
    }
}
