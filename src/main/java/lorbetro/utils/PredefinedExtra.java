/*
 * A priced extra, holding an integer price scaled by XBTConfig.decimalCorrection and a
 * description, which Gson serializes under the names price and description. It renders either as
 * one display line or as printer text fitted to a 28-column row.
 */
package lorbetro.utils;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Locale;

import lorbetro.config.XBTConfig;

public class PredefinedExtra implements Serializable
{
	@SerializedName("price")
    public int price;
    
    @SerializedName("description")
    public String description;
    
    public PredefinedExtra(int price, String description)
    {
        this.price = price;
        this.description = description;
    }
    
    @Override
    public String toString()
    {
		// The price is divided by the correction factor and rounded to the configured decimal
		// places before formatting, then followed by the base currency symbol and the description.
		return String.format(XBTConfig.decformat + " %s - %s", Utils.round((double)price / XBTConfig.decimalCorrection, XBTConfig.decimalPlaces),
        Utils.getCurrencyByCode(XBTConfig.BASE_CURRENCY), description); 
    }
    
    public String toPrintString(final String nameFormat, final String priceFormat)
	{
		final String nameString = String.format(nameFormat, description);

		// price string
		final String priceString = String.format(priceFormat,
				Utils.getCurrencyByCode(XBTConfig.BASE_CURRENCY), 
				String.format(Locale.getDefault(), XBTConfig.decformat, Utils.round((double)price / XBTConfig.decimalCorrection, XBTConfig.decimalPlaces)));

        // The limit of 27 leaves room for at least one space in the 28-column row. A longer pair
        // gets the name wrapped by leftAdjustLongStringForPrinter, and the result is split on CRLF
        // so the last line can be measured.
        if (nameString.length() + priceString.length() > 27)
        {
            Log.d("PE", "request adjustment for: " + nameString);
            String adjustedNameString = Utils.leftAdjustLongStringForPrinter(nameString);
            Log.d("PE", "adjusted description = " + adjustedNameString);
            String[] lastSplit = adjustedNameString.split("\r\n");
            Log.d("PE", "splits = " + lastSplit.length);
            String lastAddedStr = lastSplit[lastSplit.length - 1];
            Log.d("PE", "last split = " + lastAddedStr);
            // If the price still does not fit beside the last wrapped line, it goes on its own
            // CRLF-separated line with a padLeft width of 28. Otherwise it is padded onto that
            // last line.
            if (lastAddedStr.length() + priceString.length() > 27)
            {
                return adjustedNameString + "\r\n" + Utils.padLeft(priceString, 28);
            }
            else
            {
                return adjustedNameString + Utils.padLeft(priceString, 28 - lastAddedStr.length());
            }
        }
        
        // padLeft gets 28 minus the name length as its width, so a 10-character name gives a width
        // of 18.
        return nameString + Utils.padLeft(priceString, 28 - nameString.length());
	}
}
