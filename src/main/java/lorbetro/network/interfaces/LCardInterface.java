/*
 * Callbacks for loyalty-card requests. Loyalty info, card validation, voucher, unified card
 * response and tariff verification each arrive as their own response type. Every failure goes
 * through the single serverError callback, since there is no timeout or connection callback here.
 */
package lorbetro.network.interfaces;

import lorbetro.network.commands.CardUnifiedResponse;
import lorbetro.network.commands.GetLoyaltyInfoResponse;
import lorbetro.network.commands.LCardValidationResponse;
import lorbetro.network.commands.TariffVerificationResponse;
import lorbetro.network.commands.VoucherResponse;

public interface LCardInterface {
    void loyaltyInfoResponse(GetLoyaltyInfoResponse response);
    void loyaltyCardResponse(LCardValidationResponse response);
    void voucherResponse(VoucherResponse response);
    void cardUnifiedResponse(CardUnifiedResponse response);
    void serverError();
    void tariffVerification(TariffVerificationResponse response);
}
