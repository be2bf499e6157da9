package com.galronor.treadmill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.galronor.standin.BoardStandIn;
import com.galronor.treadmill.common.CTConstant;
import com.galronor.treadmill.manager.MachineManager;
import com.galronor.treadmill.modeSelectActivity.fitnessTests.FitnessTestsActivity;
import com.galronor.treadmill.runningActivity.RunParamTableManager;
import com.galronor.treadmill.runningActivity.fitnessTests.FitnessTestHrcsRunningActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collection;

/**
 * On an elliptical (E1200, whose test is scored by FitnessTestEvaluate): 5 min
 * warm-up, then the user's level; the test ends when the heart rate holds 85 % of 220 - age
 * for 15 s, and the summary's fitness page shows the score and level image for the user.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = AppDriver.CONSOLE_SCREEN)
public class FitnessTest extends AppDriver {

    // Age 40, 80 kg, level 14 at 70 rpm (154 W) after a warm-up at 50 rpm: a test time of about
    // 780 s, which FitnessTestEvaluate scores 60 for a man and 75 for a woman of 40.
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> users() {
        return Arrays.asList(new Object[][]{
                {"male", R.id.btn_gender_male, 60, R.drawable.img_fitness_level_4, R.string.running_text_hint_26},
                {"female", R.id.btn_gender_female, 75, R.drawable.img_fitness_level_3, R.string.running_text_hint_25},
        });
    }

    private final int genderButton;
    private final int score;
    private final int levelImage;
    private final int levelText;

    public FitnessTest(String gender, int genderButton, int score, int levelImage, int levelText) {
        this.genderButton = genderButton;
        this.score = score;
        this.levelImage = levelImage;
        this.levelText = levelText;
    }

    @Test
    public void testEndsOnHeartRateAndSummaryShowsTheScore() {
        // the console's model, as the factory setting chooses it
        MachineManager.getInstance().deviceType = CTConstant.Device.E1200.ordinal();
        RunParamTableManager.getInstance(home).setWattTable(CTConstant.Device.E1200.ordinal());

        click(home, R.id.btn_fitness);
        FitnessTestsActivity setup = next(home);
        typeInto(setup, R.id.txt_select_age, "40");
        typeInto(setup, R.id.txt_select_weight, "80");
        click(setup, genderButton);

        BoardStandIn.setRpm(50);
        BoardStandIn.setHeartRate(100);
        click(setup, R.id.btn_start);
        FitnessTestHrcsRunningActivity running = next(setup);
        run(6000);                                  // 3 s tip, then the countdown
        stepRun(running, 300);                      // 5 min warm-up at level 1
        run(1200);
        assertEquals(1, waitBoardLevel(1));
        BoardStandIn.setRpm(70);
        for (int i = 0; i < 13; i++) {
            BoardStandIn.pressKey(0x8C);            // level up
        }
        run(600);
        assertEquals(14, waitBoardLevel(14));
        stepRun(running, 120);
        BoardStandIn.setHeartRate(160);             // 85 % of 220 - 40 is 153
        run(300);
        stepRun(running, 16);
        running.callback();                         // the result's 5 s are up: the cool-down
        run(1200);
        stepRun(running, 185);
        run(300);

        SummaryActivity summary = next(running);
        ViewPager pages = summary.findViewById(R.id.vp);
        pages.setCurrentItem(4);                    // the fitness page
        run(200);
        TextView tip = summary.findViewById(R.id.txt_running_tip);
        String text = tip.getText().toString();
        assertTrue(text, text.startsWith(summary.getString(R.string.running_text_hint_20) + score + " "));
        assertTrue(text, text.endsWith(summary.getString(levelText)));
        ImageSpan[] image = ((Spanned) tip.getText()).getSpans(0, text.length(), ImageSpan.class);
        assertEquals(1, image.length);
        assertEquals(levelImage, shadowOf(image[0].getDrawable()).getCreatedFromResId());
    }
}
