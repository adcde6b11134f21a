// Stand-in for the TIM API, which no registry serves: only what WorldlineTimModule uses.
package com.six.timapi;

public class BalanceResponse {
    private final PrintData printData;

    BalanceResponse(PrintData printData) {
        this.printData = printData;
    }

    public PrintData getPrintData() {
        return printData;
    }
}
