/*
 * Plain tariff record mapped to JSON through Gson @SerializedName names: BUSINES_NAME, a
 * TARIFF_TYPE int whose named values are TYPE_SINGLE and TYPE_DOUBLE, and MIN_PRICE, BOARD_PRICE
 * and KM_PRICE as doubles, with no logic of its own.
 */
package lorbetro.dev.taximeter.structures;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TariffDataJson implements Serializable {

    private static final long serialVersionUID = 5685208476382159821L;

    public static final int TYPE_SINGLE = 1;
    public static final int TYPE_DOUBLE = 2;

    @SerializedName("BUSINES_NAME")
    public String BUSINES_NAME;

    @SerializedName("TARIFF_TYPE")
    public int TARIFF_TYPE;

    @SerializedName("MIN_PRICE")
    public double MIN_PRICE;

    @SerializedName("BOARD_PRICE")
    public double BOARD_PRICE;

    @SerializedName("KM_PRICE")
    public double KM_PRICE;

}
