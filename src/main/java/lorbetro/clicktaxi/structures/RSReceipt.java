/*
 * Mutable receipt data for a trip, with a helper that splits a combined car-and-driver string into
 * the car and driver fields.
 */
package lorbetro.clicktaxi.structures;

public class RSReceipt {

    public String addrFrom;

    public String addrTo;

    public String car;

    public String carPrefix;

    public String driver;

    public long orderId;

    // expects "car (driver)"; without parentheses the whole text is the car
    public void setCarDriver(String carAndDriver) {
        // carAndDriver must not be null, because indexOf is called on it directly. Without "(",
        // the car keeps the untrimmed text.
        String c = carAndDriver;
        if (carAndDriver.indexOf("(") != -1) {
            c = carAndDriver.substring(0, carAndDriver.indexOf("(")).trim();
        }

        String d = "";
        if (carAndDriver.indexOf("(") != -1) {
            // A ")" must follow the "(". For "Sedan (driver 7)", this yields car "Sedan" and
            // driver "driver 7", but when ")" is absent indexOf returns -1 and substring throws.
            d = carAndDriver.substring(carAndDriver.indexOf("(") + 1, carAndDriver.indexOf(")")).trim();
        }

        if (d == null) {
            d = "";
        }

        if (c == null) {
            c = "";
        }

        driver = d;
        car = c;
    }

}
