/*
 * Turns a test time into a score for one of two sex codes and five age bands, where a lower time
 * earns a higher score. getEvaluate picks the table with the switch on the sex code, then the age
 * band with an if chain, then walks the time bands from fastest to slowest and keeps the first one
 * that matches. Possible results are 100, 90, 75, 60, 50, 45 and 0, where 0 means no band applied.
 * The class holds no state, so the static method can be called from anywhere.
 */
package com.galronor.treadmill.util;

public class FitnessTestEvaluate {
    // sex codes 0 and 1 use separate age-banded tables; any other code or uncovered range scores 0
    public static int getEvaluate(float time, int mAge, int mSex_code){
            // Stays 0 for ages below 17 and for times above the slowest band's upper limit, e.g.
            // sex 0, age 18 and time 800, which is above 765. A NaN time fails every comparison
            // and also scores 0.
            int evaluate = 0;
            switch (mSex_code){
                case 0:
                    // Age bands are inclusive at both ends: 17-19, 20-24, 25-29, 30-34, and an
                    // open-ended 35 and over.
                    if (mAge >= 17 && mAge <= 19){
                        // Neighbouring time bands share their limits, e.g. 540 lies in both the 90
                        // and 75 ranges; the else-if order sends a boundary value to the faster
                        // band, so 540 scores 90.
                        if ((time < 495f))
                            evaluate = 100;
                        else if (time >= 495f && time <= 540f)
                            evaluate = 90;
                        else if (time >= 540f && time <= 585f)
                            evaluate = 75;
                        else if (time >= 585f && time <= 660f)
                            evaluate = 60;
                        else if (time >= 660f && time <= 735)
                            evaluate = 50;
                        else if (time >= 735f && time <= 765f)
                            evaluate = 45;
                    }else if (mAge >= 20 && mAge <= 24){
                        // Traced example: time 600 at age 22 fails the first two tests, because
                        // 600 is above 555, and matches 555 to 630, giving 75.
                        if (time < 510f)
                            evaluate = 100;
                        else if (time >= 510f && time <= 555f)
                            evaluate = 90;
                        else if (time >= 555f && time <= 630f)
                            evaluate = 75;
                        else if (time >= 630f && time <= 720f)
                            evaluate = 60;
                        else if (time >= 720f && time <= 795f)
                            evaluate = 50;
                        else if (time >= 795f && time <= 810f)
                            evaluate = 45;
                    }else if (mAge >= 25 && mAge <= 29){
                        if (time < 535f)
                            evaluate = 100;
                        else if (time >= 535f && time <= 578f)
                            evaluate = 90;
                        else if (time >= 578f && time <= 652f)
                            evaluate = 75;
                        else if (time >= 652f && time <= 773f)
                            evaluate = 60;
                        else if (time >= 773f && time <= 825f)
                            evaluate = 50;
                        else if (time >= 825f && time <= 840f)
                            evaluate = 45;
                    }else if (mAge >= 30 && mAge <= 34){
                        if (time < 560f)
                            evaluate = 100;
                        else if (time >= 560f && time <= 600f)
                            evaluate = 90;
                        else if (time >= 600f && time <= 675f)
                            evaluate = 75;
                        else if (time >= 675f && time <= 825f)
                            evaluate = 60;
                        else if (time >= 825f && time <= 855f)
                            evaluate = 50;
                        else if (time >= 855f && time <= 870f)
                            evaluate = 45;
                    }else if (mAge >= 35){
                        // This band has no upper age limit, so every user aged 35 or older is
                        // scored against this table.
                        if (time < 565f)
                            evaluate = 100;
                        else if (time >= 565f && time <= 608f)
                            evaluate = 90;
                        else if (time >= 608f && time <= 683f)
                            evaluate = 75;
                        else if (time >= 683f && time <= 848f)
                            evaluate = 60;
                        else if (time >= 848f && time <= 885f)
                            evaluate = 50;
                        else if (time >= 885f && time <= 900f)
                            evaluate = 45;
                    }
                    // The break keeps sex code 0 out of the code 1 tables.
                    break;
                // The sex code 1 tables have the same shape with longer limits in each band, e.g.
                // at ages 17-19 the cut-off for 100 is 569, against 495 for code 0.
                case 1:
                    if (mAge >= 17 && mAge <= 19){
                        // Example: time 700 at age 18 passes 569 to 690 without matching, because
                        // 700 is above 690, and lands in 690 to 750, scoring 75.
                        if ((time < 569f))
                            evaluate = 100;
                        else if (time >= 569f && time <= 690f)
                            evaluate = 90;
                        else if (time >= 690f && time <= 750f)
                            evaluate = 75;
                        else if (time >= 750f && time <= 810f)
                            evaluate = 60;
                        else if (time >= 810f && time <= 885)
                            evaluate = 50;
                        else if (time >= 885f && time <= 900f)
                            evaluate = 45;
                    }else if (mAge >= 20 && mAge <= 24){
                        if (time < 587f)
                            evaluate = 100;
                        else if (time >= 587f && time <= 690f)
                            evaluate = 90;
                        else if (time >= 690f && time <= 795f)
                            evaluate = 75;
                        else if (time >= 795f && time <= 855f)
                            evaluate = 60;
                        else if (time >= 855f && time <= 915f)
                            evaluate = 50;
                        else if (time >= 915f && time <= 930f)
                            evaluate = 45;
                    }else if (mAge >= 25 && mAge <= 29){
                        if (time < 617f)
                            evaluate = 100;
                        else if (time >= 617f && time <= 705f)
                            evaluate = 90;
                        else if (time >= 705f && time <= 803f)
                            evaluate = 75;
                        else if (time >= 803f && time <= 893f)
                            evaluate = 60;
                        else if (time >= 893f && time <= 945f)
                            evaluate = 50;
                        else if (time >= 945f && time <= 968f)
                            evaluate = 45;
                    }else if (mAge >= 30 && mAge <= 34){
                        if (time < 646f)
                            evaluate = 100;
                        else if (time >= 646f && time <= 720f)
                            evaluate = 90;
                        else if (time >= 720f && time <= 810f)
                            evaluate = 75;
                        else if (time >= 810f && time <= 930f)
                            evaluate = 60;
                        else if (time >= 930f && time <= 975f)
                            evaluate = 50;
                        else if (time >= 975f && time <= 1005f)
                            evaluate = 45;
                    }else if (mAge >= 35){
                        // Times above 1020 at 35 and over match no band and leave the score at 0.
                        if (time < 651f)
                            evaluate = 100;
                        else if (time >= 651f && time <= 728f)
                            evaluate = 90;
                        else if (time >= 728f && time <= 825f)
                            evaluate = 75;
                        else if (time >= 825f && time <= 953f)
                            evaluate = 60;
                        else if (time >= 953f && time <= 998f)
                            evaluate = 50;
                        else if (time >= 998f && time <= 1020f)
                            evaluate = 45;
                    }
                    break;
                default:
                    break;
            }
            return evaluate;
    }
}
