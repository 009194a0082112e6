/*
 * Serializable set of three coordinate pairs, all 0 by default: where the order was taken, where
 * the taximeter was switched on, and where the order ended.
 */
package belmeria.utils;

import java.io.Serializable;

public class TaximeterInfo implements Serializable
{
    private static final long serialVersionUID = -4634142813324931403L;
    public double latGetOrder = 0;
    public double lonGetOrder = 0;
    public double latTaxOn = 0;
    public double lonTaxOn = 0;
    public double latEndOfOrder = 0;
    public double lonEndOfOrder = 0;
}
