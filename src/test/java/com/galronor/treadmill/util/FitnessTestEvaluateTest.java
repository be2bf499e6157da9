/*
 * Checks FitnessTestEvaluate.getEvaluate at boundary times, where the better score wins, and for
 * inputs outside its table, which score 0.
 */
package com.galronor.treadmill.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FitnessTestEvaluateTest {

    @Test
    public void boundaryTimeTakesTheBetterScoreAndOutOfRangeScoresZero() {
        assertEquals(100, FitnessTestEvaluate.getEvaluate(494f, 18, 0));
        assertEquals(90, FitnessTestEvaluate.getEvaluate(540f, 18, 0));
        assertEquals(75, FitnessTestEvaluate.getEvaluate(600f, 27, 0));
        assertEquals(0, FitnessTestEvaluate.getEvaluate(811f, 22, 0));
        assertEquals(0, FitnessTestEvaluate.getEvaluate(400f, 16, 0));
        assertEquals(0, FitnessTestEvaluate.getEvaluate(400f, 30, 2));
    }
}
