/*
 * Returns true when a fresh uniform double in [0,1) falls below the given probability, so 0 never
 * passes and 1 always does.
 */
package voiceapp.freakface.utils;

import java.util.Random;

public class RandomUtils {

    public static boolean trueWithPercentage(double inputProbability) {
        return getRandomDouble() < inputProbability;
    }

    private static double getRandomDouble() {
        return new Random().nextDouble();
    }
}
