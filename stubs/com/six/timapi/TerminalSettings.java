// Stand-in for the TIM API, which no registry serves: only what WorldlineTimModule uses.
package com.six.timapi;

import com.six.timapi.constants.ConnectionMode;
import com.six.timapi.constants.Guides;

import java.util.Set;

/** How a Terminal reaches its terminal and what it asks of it. */
public class TerminalSettings {
    /**
     * Terminal in this stub reads only connectionIPString, connectionIPPort, autoCommit and
     * logDir; every other setting here is stored and never used, whereas the real TIM API acts on
     * such settings.
     */
    ConnectionMode connectionMode;
    String connectionIPString;
    int connectionIPPort;
    String integratorId;
    boolean fetchBrands;
    boolean autoCommit = true;
    boolean tipAllowed;
    boolean dcc;
    Set<Guides> guides;
    boolean autoShiftManagement;
    boolean partialApproval;
    String logDir;

    public void setConnectionMode(ConnectionMode connectionMode) {
        this.connectionMode = connectionMode;
    }

    public void setConnectionIPString(String connectionIPString) {
        this.connectionIPString = connectionIPString;
    }

    public void setConnectionIPPort(int connectionIPPort) {
        this.connectionIPPort = connectionIPPort;
    }

    public void setIntegratorId(String integratorId) {
        this.integratorId = integratorId;
    }

    public void setFetchBrands(boolean fetchBrands) {
        this.fetchBrands = fetchBrands;
    }

    public void setAutoCommit(boolean autoCommit) {
        this.autoCommit = autoCommit;
    }

    public void setTipAllowed(boolean tipAllowed) {
        this.tipAllowed = tipAllowed;
    }

    public void setDcc(boolean dcc) {
        this.dcc = dcc;
    }

    public void setGuides(Set<Guides> guides) {
        this.guides = guides;
    }

    public void setAutoShiftManagement(boolean autoShiftManagement) {
        this.autoShiftManagement = autoShiftManagement;
    }

    public void setPartialApproval(boolean partialApproval) {
        this.partialApproval = partialApproval;
    }

    public void setLogDir(String logDir) {
        this.logDir = logDir;
    }
}
