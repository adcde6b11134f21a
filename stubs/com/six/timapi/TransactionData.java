// Stand-in for the TIM API, which no registry serves: only what WorldlineTimModule uses.
package com.six.timapi;

/** Data sent along with the next transaction: the reference of the one a reversal undoes. */
public class TransactionData {
    String sixTrxRefNum;

    public void setSixTrxRefNum(String sixTrxRefNum) {
        this.sixTrxRefNum = sixTrxRefNum;
    }
}
