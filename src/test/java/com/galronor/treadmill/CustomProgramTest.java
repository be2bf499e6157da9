package com.galronor.treadmill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galronor.standin.BoardStandIn;
import com.galronor.treadmill.modeSelectActivity.custom.CustomActivity;
import com.galronor.treadmill.runningActivity.BaseRunningActivity;
import com.galronor.treadmill.runningActivity.userCustom.UserCustomRunningActivity;
import com.galronor.treadmill.widget.LineChartView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/** Issue 11, job 1: the profile edited on the custom screen is the one the run sends to the board. */
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class CustomProgramTest extends AppDriver {

    @Test
    public void editedProfileReachesTheBoardStageByStage() throws Exception {
        click(home, R.id.btn_home_custom);
        CustomActivity custom = next(home);
        LineChartView chart = custom.findViewById(R.id.min_chart_view);

        drag(chart, 3, 6f);                         // point 3 dragged up to level 6
        assertEquals("6", text(custom, R.id.tv_custom_value));
        drag(chart, 10, 1f);                        // point 10 picked, then the up key held
        hold(custom.findViewById(R.id.btn_up), 1000);
        int held = Integer.parseInt(text(custom, R.id.tv_custom_value));
        assertTrue("held up key repeats: " + held, held >= 4);
        click(custom, R.id.btn_down);
        int level10 = held - 1;
        assertEquals("" + level10, text(custom, R.id.tv_custom_value));

        click(custom, R.id.btn_next);
        click(custom, R.id.txt_select_age);
        keypad("40");
        click(custom, R.id.txt_select_weight);
        keypad("80");
        click(custom, R.id.txt_select_time);
        keypad("0");
        keypad("10");                               // 10 min: 30 stages of 20 s

        BoardStandIn.setRpm(60);
        BoardStandIn.setHeartRate(95);
        click(custom, R.id.btn_start);
        UserCustomRunningActivity running = next(custom);
        run(3500);
        assertBoardLevelAtStage(running, 1, 1);
        assertBoardLevelAtStage(running, 3, 6);
        assertBoardLevelAtStage(running, 10, level10);
        assertBoardLevelAtStage(running, 11, 1);

        tick(running, 600);                         // end of time, then the 180 s cool-down
        run(1500);
        tick(running, 190);
        run(300);
        assertEquals(SummaryActivity.class, next(running).getClass());
    }

    private void assertBoardLevelAtStage(BaseRunningActivity running, int stage, int level) {
        for (int i = 0; i < 600 && running.mRunningParam.runStageNum < stage; i++) {
            tick(running, 1);
        }
        assertEquals(stage, running.mRunningParam.runStageNum);
        tick(running, 5);
        run(300);
        assertEquals("stage " + stage, level, BoardStandIn.getLevel());
    }

    /** Touches the chart's point and drags it to the level, on the chart as drawn. */
    private void drag(LineChartView chart, int point, float level) throws Exception {
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
        float[] p = ((float[][]) field(chart, "levelData"))[point];
        float y = (Integer) field(chart, "viewHeight") - level * (Float) field(chart, "levelUnit");
        touch(chart, MotionEvent.ACTION_DOWN, p[0], p[1]);
        touch(chart, MotionEvent.ACTION_MOVE, p[0], y);
        touch(chart, MotionEvent.ACTION_UP, p[0], y);
        run(50);
    }

    private void hold(View key, long ms) {
        touch(key, MotionEvent.ACTION_DOWN, key.getWidth() / 2f, key.getHeight() / 2f);
        run(ms);
        touch(key, MotionEvent.ACTION_UP, key.getWidth() / 2f, key.getHeight() / 2f);
        run(50);
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Types the digits on the keypad popup last shown, then its enter key. */
    private void keypad(String digits) {
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        View pad = pop.getContentView();
        for (char c : digits.toCharArray()) {
            pad.findViewById(pad.getResources().getIdentifier("calc_" + c, "id", pad.getContext().getPackageName())).performClick();
        }
        pad.findViewById(R.id.calc_enter).performClick();
        run(50);
    }

    /** Lets seconds of the run pass at once: the refresh timer's ticks, each handled in turn. */
    private void tick(BaseRunningActivity screen, int seconds) {
        for (int i = 0; i < seconds; i++) {
            screen.paramRefreshProc();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
