// Stand-in for the TIM API, which no registry serves: only what WorldlineTimModule uses.
package com.six.timapi;

import com.six.timapi.constants.Recipient;

public class Receipt {
    private final Recipient recipient;
    private final String value;

    Receipt(Recipient recipient, String value) {
        this.recipient = recipient;
        this.value = value;
    }

    public Recipient getRecipient() {
        return recipient;
    }

    public String getValue() {
        return value;
    }
}
