/*
 * Tests the custom program from editing to running. The chart's points are dragged and nudged with
 * the up and down keys, and age, weight and time are entered. The run is then started and each
 * stage's level is checked against the level the board gets, until the summary screen opens. Drags
 * are done with real touch events on an off-screen drawing of the chart, whose point positions and
 * level height are read by reflection. A second test checks that a drag starting away from every
 * point changes no level.
 */
package com.galronor.treadmill;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.galronor.standin.BoardStandIn;
import com.galronor.treadmill.modeSelectActivity.custom.CustomActivity;
import com.galronor.treadmill.runningActivity.userCustom.UserCustomRunningActivity;
import com.galronor.treadmill.widget.LineChartView;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** The profile edited on the custom screen is the one the run sends to the board. */
@Config(qualifiers = AppDriver.CONSOLE_SCREEN)
public class CustomProgramTest extends AppDriver {

    @Test
    public void editedProfileReachesTheBoardStageByStage() throws Exception {
        click(home, R.id.btn_home_custom);
        CustomActivity custom = next(home);
        LineChartView chart = custom.findViewById(R.id.min_chart_view);

        drag(chart, 3, 6f);                         // point 3 dragged up to level 6
        assertEquals("6", textOf(custom, R.id.tv_custom_value));
        // Point 10 is first set to level 1 by the drag, so a held value of at least 4 means the
        // key repeated at least three times. The exact count depends on how fast the key repeats,
        // so only this lower bound is checked.
        drag(chart, 10, 1f);                        // point 10 picked, then the up key held
        longPress(custom, R.id.btn_up, 1000);
        int held = Integer.parseInt(textOf(custom, R.id.tv_custom_value));
        assertTrue("held up key repeats: " + held, held >= 4);
        click(custom, R.id.btn_down);
        // One down click lowers the held level by exactly one, and this value is what stage 10
        // must later send to the board.
        int level10 = held - 1;
        assertEquals("" + level10, textOf(custom, R.id.tv_custom_value));

        click(custom, R.id.btn_next);
        typeInto(custom, R.id.txt_select_age, "40");
        typeInto(custom, R.id.txt_select_weight, "80");
        typeInto(custom, R.id.txt_select_time, "0", "10");   // 10 min: 30 stages of 20 s

        BoardStandIn.setRpm(60);
        BoardStandIn.setHeartRate(95);
        click(custom, R.id.btn_start);
        UserCustomRunningActivity running = next(custom);
        run(3500);
        // Each edited point is checked as the stage with the same index. Stage 11 staying at 1
        // shows that the edit of point 10 did not spread to its neighbour.
        assertBoardLevelAtStage(running, 1, 1);
        assertBoardLevelAtStage(running, 3, 6);
        assertBoardLevelAtStage(running, 10, level10);
        assertBoardLevelAtStage(running, 11, 1);

        stepRun(running, 600);                      // end of time, then the 180 s cool-down
        run(1500);
        // The 190 s step exceeds the 180 s cool-down by 10 s, so the run has surely ended before
        // the summary is expected.
        stepRun(running, 190);
        run(300);
        assertEquals(SummaryActivity.class, next(running).getClass());
    }

    @Test
    public void dragStartedAwayFromThePointsLeavesTheLevels() throws Exception {
        click(home, R.id.btn_home_custom);
        CustomActivity custom = next(home);
        LineChartView chart = custom.findViewById(R.id.min_chart_view);
        // The chart is drawn first so that levelData holds the positions of the chart as drawn.
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
        // The levels are copied, so the later comparison is not made against the same array the
        // chart might change.
        float[] levels = chartLevels(chart).clone();
        float[][] points = field(chart, "levelData");
        // Screen y grows downward, so subtracting 5 level units moves the touch up, clear of point
        // 3.
        float y = points[3][1] - 5 * (Float) field(chart, "levelUnit");   // 5 levels above point 3
        touch(chart, MotionEvent.ACTION_DOWN, points[3][0], y);
        // The move sweeps across points 3 to 6 at that fixed height without landing on any of
        // them, so no point should be picked up.
        for (int i = 3; i <= 6; i++) {
            touch(chart, MotionEvent.ACTION_MOVE, points[i][0], y);
        }
        touch(chart, MotionEvent.ACTION_UP, points[6][0], y);
        assertArrayEquals(levels, chartLevels(chart), 0f);
    }

    /** Touches the chart's point and drags it to the level, on the chart as drawn. */
    private void drag(LineChartView chart, int point, float level) throws Exception {
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
        float[] p = ((float[][]) field(chart, "levelData"))[point];
        // The level is measured up from the bottom of the view. For example, a view 300 high with
        // a level unit of 20 puts level 6 at y = 300 - 120 = 180.
        float y = (Integer) field(chart, "viewHeight") - level * (Float) field(chart, "levelUnit");
        // Touching down on the point's own position is what selects that point; the move then
        // carries it to the target height.
        touch(chart, MotionEvent.ACTION_DOWN, p[0], p[1]);
        touch(chart, MotionEvent.ACTION_MOVE, p[0], y);
        touch(chart, MotionEvent.ACTION_UP, p[0], y);
        run(50);
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta state. The event is recycled after
        // dispatch, because MotionEvent.obtain hands out pooled objects.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }
}
