/*
 * Integer codes for a message's target: ALL, PRIVATE, ALL_OPERATORS or ALL_CARS.
 */
package belmeria.megachat.structures;

public class ReceiverType {
    public final static int ALL = 0;
    public final static int PRIVATE = 1;
    public final static int ALL_OPERATORS = 2;
    public final static int ALL_CARS = 3;
}
