// Stand-in for the TIM API, which no registry serves: only what WorldlineTimModule uses.
package com.six.timapi;

/** Receives the completion of each asynchronous request; every method does nothing here. */
public class DefaultTerminalListener {
    public void connectCompleted(TimEvent event) {}

    public void disconnected(Terminal terminal, TimException exception) {}

    public void loginCompleted(TimEvent event) {}

    public void logoutCompleted(TimEvent event) {}

    public void activateCompleted(TimEvent event, ActivateResponse response) {}

    public void deactivateCompleted(TimEvent event, DeactivateResponse response) {}

    public void transactionCompleted(TimEvent event, TransactionResponse response) {}

    public void commitCompleted(TimEvent event, PrintData printData) {}

    public void rollbackCompleted(TimEvent event, PrintData printData) {}

    public void balanceCompleted(TimEvent event, BalanceResponse response) {}
}
