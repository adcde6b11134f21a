// Stand-in for the TIM API, which no registry serves: only what WorldlineTimModule uses.
package com.six.timapi;

public class TransactionRequest {
    Amount amount;
    Amount amountTip;

    public void setAmount(Amount amount) {
        this.amount = amount;
    }

    public void setAmountTip(Amount amountTip) {
        this.amountTip = amountTip;
    }

    /** Another name for {@link #setAmountTip}. */
    public void setTipAmount(Amount tipAmount) {
        setAmountTip(tipAmount);
    }
}
