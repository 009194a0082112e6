/*
 * Holds a single numeric client card subtype constant.
 */
package lorbetro.network.structures;

public class ClientCardSubtypes {
    public static final int SUBTYPE_PINS = 10000;
}
