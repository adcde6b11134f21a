// Stand-in for the TIM API, which no registry serves: only what WorldlineTimModule uses.
package com.six.timapi;

import com.six.timapi.constants.Currency;

/** An amount in minor units (cents) of its currency. */
public class Amount {
    private final long value;
    private final Currency currency;

    public Amount(long value, Currency currency) {
        this.value = value;
        this.currency = currency;
    }

    public long getIntAmount() {
        return value;
    }

    public Currency getCurrency() {
        return currency;
    }
}
