/*
 * Carries the server's reply to a voucher request: an Error code, the voucher with its state when
 * one is returned, and its ID. getStatus turns Error into localized text, reusing the common OK,
 * server-error and unknown-code strings shared with other replies, and voucher_ resources for
 * codes 1, 101 to 104, 106 and 999.
 */
package lorbetro.network.commands;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import lorbetro.network.structures.VoucherWithState;
import lorbetro.xbt2.R;

/**
 * Команда сервер -> устройство.
 * Ответ на применения сертификата.
 */
public class VoucherResponse implements Serializable {

    /**
     * Ответ от сервера на применение сертификата.
     */
    @SerializedName("Error")
    public int Error;

    /**
     * Сертификат, если найден.
     */
    @SerializedName("Voucher")
    public VoucherWithState Voucher;

    /**
     * Уникальный ID сертификата.
     */
    @SerializedName("VoucherId")
    public long VoucherId;

    /**
     * Reads only Error; Voucher and VoucherId are not consulted here.
     */
    public String getStatus(Context ctx) {
        String ret;

        switch (Error) {
            case 0:
                ret = ctx.getString(R.string.common_ec_srv_ok);
                break;
            case 1:
                ret = ctx.getString(R.string.voucher_001);
                break;
            case 101:
                ret = ctx.getString(R.string.voucher_101);
                break;
            case 102:
                ret = ctx.getString(R.string.voucher_102);
                break;
            case 103:
                ret = ctx.getString(R.string.voucher_103);
                break;
            case 104:
                ret = ctx.getString(R.string.voucher_104);
                break;
            // Code 105 has no case and falls to the default branch, so it shows "105 - " plus the
            // common unknown-code text.
            case 106:
                ret = ctx.getString(R.string.voucher_106);
                break;
            case 666:
                ret = ctx.getString(R.string.common_ec_srv_666);
                break;
            case 999:
                ret = ctx.getString(R.string.voucher_999);
                break;
            default:
                ret = Error + " - " + ctx.getString(R.string.common_ec_unknown);
                break;
        }
        return ret;
    }
}
