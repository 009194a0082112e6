/*
 * Splits a string of fixed-width records into per-currency totals, one CurrencyTotal per
 * 35-character block. Each total holds a currency code plus a count and an amount for debit
 * transactions and for credit transactions. Every field stays as the raw text of its record slice,
 * with no conversion to numbers.
 */
package lv.welronor.ecremv.lib.base.command.result;

import java.util.ArrayList;
import java.util.List;

import lv.welronor.ecremv.lib.base.Utils;

public class CurrencyTotal {

    private String currencyCode;
    private String debitTransactionsCounter;
    private String totalAmountOfDebitTransactions;

    private String creditTransactionsCounter;
    private String totalAmountOfCreditTransactions;



    /**
     * Totals are added in the same order as their blocks appear in the input.
     */
    public static List<CurrencyTotal> parseStringToList(String string) {
        List<CurrencyTotal> totals = new ArrayList<>();

        // Each currency record is a fixed 35 character block
        List<String> parts = Utils.splitEqually(string, 35);

        for(String currencyTotalLine : parts) {

            // Offsets within a block are 0-3 currency code, 3-7 debit count, 7-19 debit amount,
            // 19-23 credit count and 23-35 credit amount, so a 70-character input yields two
            // totals.
            CurrencyTotal total =
                    new CurrencyTotal(currencyTotalLine.substring(0, 3), currencyTotalLine.substring(3, 7), currencyTotalLine.substring(7, 19),
                            currencyTotalLine.substring(19, 23), currencyTotalLine.substring(23, 35));

            totals.add(total);
        }
        
        return totals;
    }

    public CurrencyTotal(String currencyCode, String debitTransactionsCounter, String totalAmountOfDebitTransactions,
                         String creditTransactionsCounter, String totalAmountOfCreditTransactions) {
        this.currencyCode = currencyCode;
        this.debitTransactionsCounter = debitTransactionsCounter;
        this.totalAmountOfDebitTransactions = totalAmountOfDebitTransactions;
        this.creditTransactionsCounter = creditTransactionsCounter;
        this.totalAmountOfCreditTransactions = totalAmountOfCreditTransactions;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getDebitTransactionsCounter() {
        return debitTransactionsCounter;
    }

    public String getTotalAmountOfDebitTransactions() {
        return totalAmountOfDebitTransactions;
    }

    public String getCreditTransactionsCounter() {
        return creditTransactionsCounter;
    }

    public String getTotalAmountOfCreditTransactions() {
        return totalAmountOfCreditTransactions;
    }

}
