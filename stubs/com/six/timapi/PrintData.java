// Stand-in for the TIM API, which no registry serves: only what WorldlineTimModule uses.
package com.six.timapi;

import com.six.timapi.constants.Recipient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The receipts of a terminal answer. */
public class PrintData {
    private final List<Receipt> receipts = new ArrayList<>();

    PrintData(Map<String, String> answer) {
        if (answer.containsKey("merchantReceipt")) {
            receipts.add(new Receipt(Recipient.MERCHANT, answer.get("merchantReceipt")));
        }
        if (answer.containsKey("cardholderReceipt")) {
            receipts.add(new Receipt(Recipient.CARDHOLDER, answer.get("cardholderReceipt")));
        }
    }

    public List<Receipt> getReceipts() {
        return receipts;
    }
}
