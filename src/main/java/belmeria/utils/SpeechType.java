/*
 * Integer codes for speech output: off (0) or one of two speech services.
 */
package belmeria.utils;

public class SpeechType {
    public static final int OFF = 0;
    public static final int YANDEX = 1;
    public static final int TILDE = 2;
}
