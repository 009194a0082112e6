/*
 * Voucher extended with a state, an offline flag, a product type, a fixed price and tariff data.
 * ProductType picks between a fixed-price voucher (0) and a tariff voucher (1).
 */
package lorbetro.network.structures;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VoucherWithState extends Voucher implements Serializable {
    @SerializedName("State")
    public int State;

    @SerializedName("Offline")
    public boolean Offline;

    @SerializedName("ProductType")
    public int ProductType;
    @SerializedName("FixPrice")
    public long FixPrice;
    @SerializedName("TariffCrc")
    public String TariffCrc;
    @SerializedName("TariffStep")
    public int TariffStep;

    @SerializedName("ApplicationQrKey")
    public String ApplicationQrKey;

    /**
     * Any ProductType other than 0 or 1 makes both this check and isTariffVoucher false.
     */
    public boolean isFixedPriceVoucher() {
        return ProductType == 0;
    }

    public boolean isTariffVoucher() {
        return ProductType == 1;
    }
}
