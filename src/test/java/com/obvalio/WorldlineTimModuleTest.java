/*
 * Drives WorldlineTimModule against a StandInTerminal on a loopback port, with a new terminal for
 * each test that tearDown closes. The module comes from a TestHost that has an activity. A test
 * connects through the connect helper and then runs transactions, lifecycle steps or log reads,
 * awaiting each promise. The terminal's second constructor argument is how long it waits for a
 * card, as connectToSlowTerminal shows. Hooks such as refuseNextLogin and failNextCommit make the
 * next matching step fail once.
 */
package com.obvalio;

import static com.obvalio.TestHost.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.obvalio.TestHost.Result;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.function.Consumer;

import standin.StandInTerminal;

@RunWith(RobolectricTestRunner.class)
public class WorldlineTimModuleTest {
    /**
     * The loopback address as a numeric string, because connect takes an IP string.
     */
    private static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();

    private StandInTerminal terminal;
    private WorldlineTimModule tim;

    @Before
    public void setUp() throws Exception {
        terminal = new StandInTerminal(0, 0);
        tim = new TestHost(true).tim;
    }

    @After
    public void tearDown() {
        terminal.close();
    }

    private Result connect(StandInTerminal to, boolean tipAllowed) {
        // The options map carries tipAllowed, and changing it between connects forces a new link
        // instead of reuse.
        return call(p -> tim.connect(LOOPBACK, to.getPort(), JavaOnlyMap.of("tipAllowed", tipAllowed), p));
    }

    /** A stand-in that waits 20 s for the card, connected. */
    private StandInTerminal connectToSlowTerminal() throws Exception {
        // The default terminal is closed before it is replaced, so its port and link do not
        // linger.
        terminal.close();
        terminal = new StandInTerminal(0, 20_000);
        connect(terminal, false).map();
        return terminal;
    }

    private ReadableMap status() {
        return call(tim::getStatus).map();
    }

    private void awaitDisconnected() throws InterruptedException {
        // The module notices a lost link on its own thread, so this polls up to 500 times at 10
        // ms, about 5 s, before asserting.
        for (int i = 0; i < 500 && status().getBoolean("connected"); i++) Thread.sleep(10);
        assertFalse(status().getBoolean("connected"));
    }

    private String log() {
        // Without a file name, readLogFile resolves the current log's content.
        return call(tim::readLogFile).map().getString("content");
    }

    @Test
    public void connectReusesTheLiveLinkAndReconnectsForAnotherTipSetting() {
        ReadableMap first = connect(terminal, false).map();
        assertTrue(first.getBoolean("connected"));
        assertEquals(terminal.getPort(), first.getInt("terminalPort"));
        // The same IP, port and tip setting reuse the live link and report alreadyConnected.
        assertTrue(connect(terminal, false).map().getBoolean("alreadyConnected"));

        // Switching tipAllowed logs out first, as the log shows, then connects again, so the
        // result has no alreadyConnected key.
        ReadableMap again = connect(terminal, true).map();
        assertTrue(again.getBoolean("connected"));
        assertFalse(again.hasKey("alreadyConnected"));
        assertTrue(log().contains("request LOGOUT"));
        ReadableMap status = status();
        assertTrue(status.getBoolean("connected") && status.getBoolean("tipAllowed"));
        assertFalse(status.getBoolean("busy"));
        assertEquals(LOOPBACK, status.getString("terminalIp"));

        // Adding dcc also counts as a different setting and forces a fresh connect, even with
        // tipAllowed unchanged.
        Result withDcc = call(p -> tim.connect(LOOPBACK, terminal.getPort(), JavaOnlyMap.of("tipAllowed", true, "dcc", true), p));
        assertFalse(withDcc.map().hasKey("alreadyConnected"));
        assertTrue(status().getBoolean("dcc"));
    }

    @Test
    public void connectRejectsWithoutActivityWhereNothingListensAndOnARefusedLogin() throws Exception {
        // With no activity, connect rejects with NO_ACTIVITY even though the terminal is listening
        // and the options are null.
        Result noActivity = call(p -> new TestHost(false).tim.connect(LOOPBACK, terminal.getPort(), null, p));
        assertEquals("NO_ACTIVITY", noActivity.rejection());

        int closedPort;
        // Binding port 0 and closing the socket at once yields a port where nothing listens, so
        // connect rejects with CONNECTION_FAILED.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = s.getLocalPort();
        }
        assertEquals("CONNECTION_FAILED", call(p -> tim.connect(LOOPBACK, closedPort, null, p)).rejection());
        // A refused login rejects with SYSTEM_ERROR and leaves nothing behind, so the next connect
        // to the same terminal succeeds.
        terminal.refuseNextLogin();
        assertEquals("SYSTEM_ERROR", connect(terminal, false).rejection());
        assertTrue(connect(terminal, false).map().getBoolean("connected"));
    }

    @Test
    public void disconnectShutsDownALiveLinkAndOnlyDisposesADeadOne() throws Exception {
        connect(terminal, false).map();
        // Disconnect resolves null, and on a live link it deactivates before logging out.
        assertNull(call(tim::disconnect).await());
        assertFalse(status().getBoolean("connected"));
        String log = log();
        assertTrue(log, log.indexOf("request DEACTIVATE") < log.indexOf("request LOGOUT"));
        assertTrue(log.contains("disconnected"));

        connect(terminal, false).map();
        // Once the terminal is gone, disconnect still resolves null after only disposing of the
        // dead link.
        terminal.close();
        awaitDisconnected();
        assertNull(call(tim::disconnect).await());
    }

    @Test
    public void everyCallNeedsAConnectionAndLifecycleStepsRunAlone() {
        // Every operation in the list rejects with NOT_CONNECTED before any connect.
        for (Consumer<Result> job : List.<Consumer<Result>>of(tim::login, tim::logout, tim::deactivate,
                tim::balance, tim::cancel, p -> tim.purchase(100, "CHF", 0, p), p -> tim.credit(100, "CHF", p))) {
            assertEquals("NOT_CONNECTED", call(job).rejection());
        }
        connect(terminal, false).map();
        assertTrue(call(tim::deactivate).map().getBoolean("deactivated"));
        // A second deactivate rejects with INVALID_STATE. Logout and login still work after a
        // deactivate.
        assertEquals("INVALID_STATE", call(tim::deactivate).rejection());
        assertTrue(call(tim::logout).map().getBoolean("loggedOut"));
        assertTrue(call(tim::login).map().getBoolean("loggedIn"));
    }

    @Test
    public void logFilesOfAConnectCanBeListedAndRead() {
        // Before any connect there is no log file, and reading one resolves null rather than
        // rejecting.
        assertNull(call(tim::readLogFile).await());
        connect(terminal, false).map();
        ReadableArray files = (ReadableArray) call(tim::listLogFiles).await();
        assertEquals(1, files.size());
        String name = files.getMap(0).getString("filename");
        // One connect writes one file, named TimApi...log and not empty.
        assertTrue(name, name.startsWith("TimApi") && name.endsWith(".log"));
        assertTrue(files.getMap(0).getDouble("size") > 0);

        String content = log();
        assertTrue(content, content.contains("request LOGIN") && content.contains("request ACTIVATE"));
        assertEquals(content, call(p -> tim.readLogFileNamed(name, p)).map().getString("content"));
        // A path component or a name outside the TimApi pattern rejects with
        // READ_LOG_INVALID_NAME. A well-formed name with no such file resolves null.
        assertEquals("READ_LOG_INVALID_NAME", call(p -> tim.readLogFileNamed("../" + name, p)).rejection());
        assertEquals("READ_LOG_INVALID_NAME", call(p -> tim.readLogFileNamed("other.log", p)).rejection());
        assertNull(call(p -> tim.readLogFileNamed("TimApi-19990101.log", p)).await());
    }

    @Test
    public void aLostLinkSettlesThePendingOperationAndTheNextConnectStartsAfresh() throws Exception {
        connectToSlowTerminal();
        // The purchase waits 20 s for the card, so closing the terminal meanwhile settles it with
        // CONNECTION_LOST.
        Result purchase = call(p -> tim.purchase(1000, "CHF", 0, p));
        terminal.close();
        assertEquals("CONNECTION_LOST", purchase.rejection());
        assertFalse(status().getBoolean("connected"));

        // The new terminal has its own port, and connect must open a fresh link rather than reuse
        // the dead one.
        terminal = new StandInTerminal(0, 0);
        ReadableMap again = connect(terminal, false).map();
        assertTrue(again.getBoolean("connected"));
        assertEquals(terminal.getPort(), again.getInt("terminalPort"));
    }

    @Test
    public void invalidateShutsDownAnIdleLiveTerminal() throws Exception {
        connect(terminal, false).map();
        // invalidate shuts the link down asynchronously, so the test polls until it is
        // disconnected and then finds LOGOUT in the log.
        tim.invalidate();
        awaitDisconnected();
        assertTrue(log().contains("request LOGOUT"));
    }

    @Test
    public void purchaseWithTipIsApprovedAndCommitted() {
        connect(terminal, true).map();
        // Amounts are in minor units and the tip is part of the amount: 1250 with a tip of 200
        // prints TIP EUR 2.00 and TOTAL EUR 12.50. The lowercase currency comes back as EUR.
        ReadableMap result = call(p -> tim.purchase(1250, "eur", 200, p)).map();
        assertTrue(result.getBoolean("approved") && result.getBoolean("committed"));
        assertEquals(1250, result.getDouble("amountMinorUnits"), 0);
        assertEquals(200, result.getDouble("tipMinorUnits"), 0);
        assertEquals("EUR", result.getString("currency"));
        for (String key : new String[] {"sixTrxRefNum", "trmTransRef", "acqTransRef", "authCode", "cardId", "timeStamp"}) {
            assertNotNull(key, result.getString(key));
        }
        String receipt = result.getString("merchantReceipt");
        assertTrue(receipt, receipt.contains("TIP EUR 2.00") && receipt.contains("TOTAL EUR 12.50")
                && receipt.contains("COMMITTED"));
        assertTrue(result.getString("cardholderReceipt").contains("CARDHOLDER COPY"));

        // A tip as large as the whole amount, 200 of 200, rejects with INVALID_TIP. The unknown
        // currency XYZ is settled in CHF.
        assertEquals("INVALID_TIP", call(p -> tim.purchase(200, "CHF", 200, p)).rejection());
        assertEquals("CHF", call(p -> tim.purchase(300, "XYZ", 0, p)).map().getString("currency"));
    }

    @Test
    public void creditIsApprovedAndCommitted() {
        connect(terminal, false).map();
        ReadableMap credit = call(p -> tim.credit(500, "GBP", p)).map();
        assertTrue(credit.getBoolean("approved") && credit.getBoolean("committed"));
        assertEquals(500, credit.getDouble("amountMinorUnits"), 0);
        assertTrue(credit.getString("merchantReceipt").startsWith("CREDIT"));
    }

    @Test
    public void reversalNeedsTheReferenceOfACommittedTransaction() {
        connect(terminal, false).map();
        // A reversal needs a reference: null rejects with NO_REF, and the purchase's sixTrxRefNum
        // is the one that works.
        assertEquals("NO_REF", call(p -> tim.reversal(1000, "CHF", null, p)).rejection());
        String ref = call(p -> tim.purchase(1000, "CHF", 0, p)).map().getString("sixTrxRefNum");

        ReadableMap reversal = call(p -> tim.reversal(1000, "CHF", ref, p)).map();
        assertTrue(reversal.getBoolean("approved") && reversal.getBoolean("committed"));
        // A reference can be reversed once; using it again rejects with UNKNOWN_REFERENCE.
        assertEquals("UNKNOWN_REFERENCE", call(p -> tim.reversal(1000, "CHF", ref, p)).rejection());
    }

    @Test
    public void aFailedCommitRollsBackOnALiveLinkAndIsInDoubtWhenTheLinkIsGone() {
        connect(terminal, false).map();
        // With failNextCommit(false) the commit fails while the link is up, so the module rolls
        // back and reports the sale as not approved.
        terminal.failNextCommit(false);
        ReadableMap rolledBack = call(p -> tim.purchase(1000, "CHF", 0, p)).map();
        assertFalse(rolledBack.getBoolean("approved"));
        assertTrue(rolledBack.getBoolean("rolledBack"));

        // With failNextCommit(true) the outcome of the commit is unknown, so the sale is approved
        // but marked commitUnconfirmed, and it keeps its reference.
        terminal.failNextCommit(true);
        ReadableMap inDoubt = call(p -> tim.purchase(1000, "CHF", 0, p)).map();
        assertTrue(inDoubt.getBoolean("approved") && inDoubt.getBoolean("commitUnconfirmed"));
        assertFalse(inDoubt.getBoolean("committed"));
        assertNotNull(inDoubt.getString("sixTrxRefNum"));
    }

    @Test
    public void balanceReportsTheCommittedTotalsAndLeavesTheTerminalActive() {
        connect(terminal, false).map();
        call(p -> tim.purchase(1000, "CHF", 0, p)).map();
        call(p -> tim.credit(300, "CHF", p)).map();

        ReadableMap balance = call(tim::balance).map();
        assertTrue(balance.getBoolean("balanced"));
        String receipt = balance.getString("merchantReceipt");
        // The balance lists the committed totals by count and amount: one purchase of 1000 gives
        // "PURCHASE CHF 1x 10.00" and one credit of 300 gives "CREDIT CHF 1x 3.00".
        assertTrue(receipt, receipt.contains("PURCHASE CHF 1x 10.00") && receipt.contains("CREDIT CHF 1x 3.00"));
        // The terminal is still active after a balance, and the next balance shows 1x 7.00, not
        // 2x, so a balance clears the totals.
        assertTrue(call(p -> tim.purchase(700, "CHF", 0, p)).map().getBoolean("committed"));
        assertTrue(call(tim::balance).map().getString("merchantReceipt").contains("PURCHASE CHF 1x 7.00"));
    }

    @Test
    public void whileAPurchaseWaitsForTheCardOtherCallsAreBusyAndCancelEndsIt() throws Exception {
        connectToSlowTerminal();
        Result purchase = call(p -> tim.purchase(1000, "CHF", 0, p));
        // While the first purchase waits for the card, another purchase and a disconnect both
        // reject with BUSY.
        assertEquals("BUSY", call(p -> tim.purchase(500, "CHF", 0, p)).rejection());
        assertEquals("BUSY", call(tim::disconnect).rejection());
        assertTrue(status().getBoolean("busy"));

        // Cancel ends the waiting purchase with USER_CANCEL and clears busy.
        call(tim::cancel).await();
        assertEquals("USER_CANCEL", purchase.rejection());
        assertFalse(status().getBoolean("busy"));

        Result replaced = call(p -> tim.purchase(1000, "CHF", 0, p));
        // A connect with another tip setting replaces the link, so the purchase still waiting on
        // the old one rejects with ABORTED.
        assertTrue(connect(terminal, true).map().getBoolean("connected"));
        assertEquals("ABORTED", replaced.rejection());
    }
}
