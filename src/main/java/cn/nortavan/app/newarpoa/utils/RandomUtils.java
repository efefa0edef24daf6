/*
 * Builds random strings of ASCII letters.
 */
package cn.nortavan.app.newarpoa.utils;

import java.util.Random;

public class RandomUtils {

    private static final String LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final Random RANDOM = new Random();

    /**
     * Each character is drawn uniformly from the 52 letters. Length 0 gives an empty string, and a
     * negative length makes the StringBuilder constructor throw.
     */
    public static String getRandomLetters(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(LETTERS.charAt(RANDOM.nextInt(LETTERS.length())));
        }
        return sb.toString();
    }
}
