/*
 * Plain serializable record of a product's name, count, price and tax symbol.
 */
package lorbetro.network.structures;

import java.io.Serializable;

public class Product implements Serializable {
    public String Name;
    public int Count;
    public double Price;
    public String TaxSymbole;
}
