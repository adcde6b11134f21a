// Stand-in for the TIM API, which no registry serves: only what WorldlineTimModule uses.
package com.six.timapi;

import com.six.timapi.constants.Currency;

import java.util.Map;

/** An approved transaction as the terminal answered it. */
public class TransactionResponse {
    private final Amount amount;
    private final Amount amountTip;
    private final TransactionInformation transactionInformation;
    private final PrintData printData;

    TransactionResponse(Map<String, String> answer) {
        Currency currency = Currency.valueOf(answer.get("currency"));
        amount = new Amount(Long.parseLong(answer.get("amount")), currency);
        amountTip = new Amount(Long.parseLong(answer.get("tip")), currency);
        transactionInformation = new TransactionInformation(answer);
        printData = new PrintData(answer);
    }

    public Amount getAmount() {
        return amount;
    }

    public Amount getAmountTip() {
        return amountTip;
    }

    /** The stand-in terminal offers no currency conversion, so there is never a DCC amount. */
    public Amount getAmountDcc() {
        return null;
    }

    public TransactionInformation getTransactionInformation() {
        return transactionInformation;
    }

    public PrintData getPrintData() {
        return printData;
    }
}
