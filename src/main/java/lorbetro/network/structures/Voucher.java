/*
 * Gson-mapped voucher record. It holds device and voucher numbers, taxpayer and seller details,
 * and prices with and without tax. It also holds the tax rate and tax sum, product name, date, two
 * Sha1 strings and a QR string. The prices and tax sum are longs, while Tax alone is a double.
 */
package lorbetro.network.structures;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class Voucher implements Serializable {

    @SerializedName("DeviceNr")
    public String DeviceNr;
    @SerializedName("Nr")
    public String Nr;

    @SerializedName("TaxPayerNr")
    public String TaxPayerNr;
    @SerializedName("SellerName")
    public String SellerName;
    @SerializedName("SellerAddress")
    public String SellerAddress;
    @SerializedName("PriceWithoutTax")
    public long PriceWithoutTax;

    @SerializedName("PriceWithTax")
    public long PriceWithTax;
    @SerializedName("Tax")
    public double Tax;

    @SerializedName("TaxSum")
    public long TaxSum;
    @SerializedName("TaxSymbole")
    public String TaxSymbole;

    @SerializedName("ProductName")
    public String ProductName;

    /**
     * How this Date is parsed depends on the date format configured on the Gson instance doing the
     * parsing.
     */
    @SerializedName("Date")
    public Date Date;

    @SerializedName("Sha1Previous")
    public String Sha1Previous;
    @SerializedName("Sha1")
    public String Sha1;
    @SerializedName("Qr")
    public String Qr;
}
