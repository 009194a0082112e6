/*
 * Callback contract reporting new receipt discount, tips and extras amounts.
 */
package lorbetro.dev.softtaximeter.interfaces;

public interface SoftReceiptInterface {
    void discountChanged(double newDiscount);

    void tipsChanged(double newTips);

    void extrasChanged(double newExtras);
}
