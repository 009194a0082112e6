package lorbetro.network.commands;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import lorbetro.xbt2.R;

/**
 * Ответ на запрос для получения полной информации о карте
 */

@SuppressWarnings("all")
public class GetLoyaltyInfoResponse implements Serializable {
    private static final long serialVersionUID = -4158277409662607377L;

    @SerializedName("CARD_NUMBER")
    public String CARD_NUMBER;

    /**
     * 0 - все ок,
     * <br/>1 - карта не найдена в БД сервера,
     * <br/>2 - Отсутствует подтип карты,
     * <br/>3 - Отсутствует информация о клиенте,
     * <br/>4 - Отсутствуют данные в поле обладатель,
     * <br/>666 - ошибка сервера.
     * <br/>
     */
    @SerializedName("ERROR_CODE")
    public int ERROR_CODE;

    /**
     * Внутренее имя подвида карты
     */
    @SerializedName("SUB_TYPE_NAME")
    public String SUB_TYPE_NAME;

    /**
     * Имя тарифа
     */
    @SerializedName("TARIFF")
    public String TARIFF;

    /**
     * 1 - Номинальная карта,
     * <br/>0 - Безликая карта.
     * <br/>
     */
    @SerializedName("IS_NOMINAL")
    public boolean IS_NOMINAL;

    /**
     * Номинал
     */
    @SerializedName("NOMINAL")
    public double NOMINAL;

    /**
     * Остаток на карте
     */
    @SerializedName("BALANCE")
    public double BALANCE;

    /**
     * Имя владельца / обладателя
     */
    @SerializedName("OWNER")
    public String OWNER;

    /**
     * Результат последней валидации:
     * <br/>0 - OK,
     * <br/>1 - Неизвестная карта
     * <br/>2 - Недостаточно средств
     * <br/>3 - Срок действия завершен
     * <br/>4 - Недопустимый тип карты
     * <br/>5 - Карта не активирована
     * <br/>6 - Карта используется другим устройством
     * <br/>7 - Используется на сторонней системе
     * <br/>8 - Ошибка сервиса
     * <br/>9 - Срок действия завершен
     * <br/>
     */
    @SerializedName("VALIDATION_STATUS")
    public int VALIDATION_STATUS;

    /**
     * Кол-во зарегистрированных валидаций
     */
    @SerializedName("VALIDATIONS_COUNT")
    public int VALIDATIONS_COUNT;

    /**
     * Время последней успешной валидации
     */
    @SerializedName("LAST_VALIDATION_TIME")
    public String LAST_VALIDATION_TIME;

    /**
     * Адрес откуда действует
     */
    @SerializedName("ADDRESS_FROM")
    public String ADDRESS_FROM;

    /**
     * Адрес куда действует
     */
    @SerializedName("ADDRESS_TO")
    public String ADDRESS_TO;

    @SerializedName("TYPE")
    public String TYPE;

    @SerializedName("EXPIRATION")
    public String EXPIRATION;

    /**
     * Unlocalized text for ERROR_CODE, used by toString(). getStatus(Context) must cover the same
     * codes, 0 to 4 and 666.
     */
    public String getErrorCode() {
        switch (ERROR_CODE) {
            case 0:
                return "0 - OK";
            case 1:
                return "1 - No card in DB";
            case 2:
                return "2 - No subtype";
            case 3:
                return "3 - No client";
            case 4:
                return "4 - No client data";
            case 666:
                return "666 - Server error";
            default:
                return ERROR_CODE + " - Unknown error code";
        }
    }

    /**
     * Switches on ERROR_CODE, not VALIDATION_STATUS. For the validation result use
     * getValidationStatus().
     */
    public String getStatus(Context context) {
        switch (ERROR_CODE) {
            case 0:
                return context.getString(R.string.loyalty_info_00);
            case 1:
                return context.getString(R.string.loyalty_info_01);
            case 2:
                return context.getString(R.string.loyalty_info_02);
            case 3:
                return context.getString(R.string.loyalty_info_03);
            case 4:
                return context.getString(R.string.loyalty_info_04);
            case 666:
                return context.getString(R.string.loyalty_info_666);
            default:
                return ERROR_CODE + " - " + context.getString(R.string.loyalty_info_xx);
        }
    }

    /**
     * Delegates to LCardValidationStatus, so codes 0 to 9 share wording with other loyalty
     * responses.
     */
    public String getValidationStatus(Context context) {
        return LCardValidationStatus.getMessageByCode(context, VALIDATION_STATUS);
    }

    @Override
    public String toString() {
        // Each field is on its own line. Null strings print as "null".
        String result = "";
        result += "Card: " + CARD_NUMBER + "\n";
        result += "Error code: " + getErrorCode() + "\n";
        result += "SubType: " + SUB_TYPE_NAME + "\n";
        result += "Tariff: " + TARIFF + "\n";
        result += "Is Nominal: " + (IS_NOMINAL ? "yes" : "no") + "\n";
        result += "Nominal: " + NOMINAL + "\n";
        result += "Balance: " + BALANCE + "\n";
        result += "Owner: " + OWNER + "\n";
        // The raw VALIDATION_STATUS number is printed here because no Context is available.
        result += "Validation status: " + VALIDATION_STATUS + "\n";
        result += "Validation count: " + VALIDATIONS_COUNT + "\n";
        result += "Last validation date: " + LAST_VALIDATION_TIME + "\n";
        result += "Address from: " + ADDRESS_FROM + "\n";
        result += "Address to: " + ADDRESS_TO + "\n";
        result += "Type: " + TYPE + "\n";
        result += "Expiration: " + EXPIRATION + "\n";
        return result;
    }
}
