/*
 * Bridges a TIM API payment terminal into React Native. JavaScript can connect, run purchases,
 * credits, reversals, balances and lifecycle steps, cancel, disconnect and read the library's log
 * files, and every method answers through a Promise. Most terminal calls are asynchronous, and
 * their completions arrive in the inner TimListener. It uses the pendingOp string as a state
 * machine to decide whether to settle the promise or start the next step of a chain: open, login,
 * activate for connect; deactivate, balance, re-activate for balance; transaction then commit or
 * rollback for purchase and credit; deactivate, logout, disconnect, dispose for shutdown.
 * Transactions, balance, lifecycle steps and disconnect are rejected as BUSY while another
 * operation is pending, whereas connect settles and replaces it. completePending and rejectPending
 * snapshot and clear the shared pending fields together under the module's monitor, then settle
 * the promise outside it.
 */
package com.obvalio;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.six.timapi.ActivateResponse;
import com.six.timapi.Amount;
import com.six.timapi.BalanceResponse;
import com.six.timapi.DeactivateResponse;
import com.six.timapi.DefaultTerminalListener;
import com.six.timapi.PrintData;
import com.six.timapi.Receipt;
import com.six.timapi.Terminal;
import com.six.timapi.TerminalAndroid;
import com.six.timapi.TerminalSettings;
import com.six.timapi.TerminalStatus;
import com.six.timapi.TimEvent;
import com.six.timapi.TimException;
import com.six.timapi.TransactionData;
import com.six.timapi.TransactionInformation;
import com.six.timapi.TransactionRequest;
import com.six.timapi.TransactionResponse;
import com.six.timapi.constants.ConnectionMode;
import com.six.timapi.constants.ConnectionStatus;
import com.six.timapi.constants.Currency;
import com.six.timapi.constants.Guides;
import com.six.timapi.constants.Recipient;
import com.six.timapi.constants.TransactionType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorldlineTimModule extends ReactContextBaseJavaModule {

    private static final String TAG = "WorldlineTimModule";

    /**
     * Current terminal, or null when none is open. It is volatile because worker threads and
     * listener callbacks read it while connect, openTerminal and disposeQuietly replace it.
     */
    private volatile TerminalAndroid terminal;

    /**
     * Tip option last requested by connect. It is written before the reuse check, copied into
     * TerminalSettings by openTerminal, and reported by getStatus.
     */
    private boolean tipAllowed = false;

    /**
     * DCC option last requested by connect; it is handled exactly like tipAllowed.
     */
    private boolean dccEnabled = false;

    /**
     * Address the current terminal was opened with, which connect compares to decide reuse;
     * disposeQuietly resets it to null and the port to 0.
     */
    private volatile String connectedIp;

    private volatile int connectedPort;

    /**
     * tipAllowed value baked into the open terminal's settings; a mismatch with the newly
     * requested value makes connect rebuild the terminal instead of reusing it.
     */
    private volatile boolean tipAllowedUsedForConnect;

    /** The dccEnabled value baked into the open terminal, compared like tipAllowedUsedForConnect. */
    private volatile boolean dccUsedForConnect;

    /**
     * Promise of the single operation in flight, or null when idle; a non-null value makes
     * transactions, balance, lifecycle calls and disconnect reject with BUSY.
     */
    private volatile Promise pendingPromise;

    /**
     * State of the in-flight chain: connect_open, connect_login, connect, purchase, credit,
     * reversal, commit, rollback, balance_deactivate, balance, balance_reactivate, login, logout,
     * deactivate or a shutdown_ step. Listener callbacks return early when it does not match the
     * state they expect, so a late completion cannot settle the wrong promise.
     */
    private volatile String pendingOp;

    /**
     * Result carried between two steps: the approved transaction awaiting commit, or the balance
     * result awaiting re-activation.
     */
    private volatile WritableMap pendingResult;

    /**
     * Balance failure kept until re-activation finishes, so the promise reports the balance
     * outcome rather than the activation outcome.
     */
    private volatile TimException pendingBalanceError;

    /**
     * Set by the disconnected callback, by a failed re-activation, or by a failed login or
     * activation in connect. It forces isConnectionLive to false so that connect() rebuilds the
     * terminal.
     */
    private volatile boolean connectionLost = false;

    /**
     * Runs after the shutdown chain disposes the terminal, in place of resolving the shutdown
     * promise; connect uses it to reopen with its own promise.
     */
    private volatile Runnable shutdownNext;

    /**
     * Each shutdown step gets 30 s for its completion callback before the watchdog skips straight
     * to dispose.
     */
    private static final long SHUTDOWN_STEP_TIMEOUT_MS = 30_000L;

    /**
     * Watchdog currently posted on mainHandler, kept so it can be removed when its step answers or
     * a new step is armed.
     */
    private volatile Runnable shutdownWatchdog;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public WorldlineTimModule(ReactApplicationContext ctx) {
        super(ctx);
    }

    /**
     * JavaScript reaches this module under the TAG name.
     */
    @Override
    public String getName() {
        return TAG;
    }

    /**
     * Maps an ISO code case-insensitively to the TIM Currency. Null and any code other than EUR,
     * USD or GBP fall back to CHF, e.g. "eur" gives EUR and "JPY" gives CHF.
     */
    private static Currency parseCurrency(String code) {
        if (code == null) return Currency.CHF;
        switch (code.toUpperCase()) {
            case "EUR": return Currency.EUR;
            case "USD": return Currency.USD;
            case "GBP": return Currency.GBP;
            case "CHF": default: return Currency.CHF;
        }
    }

    /**
     * Integrator id sent in TerminalSettings when connect's options give none.
     */
    private static final String DEFAULT_INTEGRATOR_ID =
            "YOUR_INTEGRATOR_ID";

    // Connect chain: open -> login -> activate (driven by TimListener callbacks).
    @ReactMethod
    public void connect(final String terminalIp, final int port,
                        final ReadableMap options, final Promise promise) {
        // The TerminalAndroid constructor takes an Activity, so connect rejects at once when none
        // is in the foreground.
        final Activity activity = getCurrentActivity();
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "Activity not available — call connect from foreground");
            return;
        }
        // All reuse, teardown and open decisions run on the UI thread, and openTerminal is invoked
        // only from it, either directly or through runOnUiThread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A port of zero or below falls back to 7784.
                    final int terminalPort = port > 0 ? port : 7784;
                    // A missing options map or key means false; the field is set before the reuse
                    // check below compares it.
                    tipAllowed = options != null && options.hasKey("tipAllowed")
                            && options.getBoolean("tipAllowed");

                    dccEnabled = options != null && options.hasKey("dcc")
                            && options.getBoolean("dcc");
                    // posId, userId, integratorId and logDir each fall back to a default when the
                    // key is absent or, for strings, null: "1", 1, DEFAULT_INTEGRATOR_ID and the
                    // app's timapi-logs directory.
                    final String posId = (options == null || !options.hasKey("posId")
                            || options.getString("posId") == null)
                            ? "1" : options.getString("posId");
                    final int userId = (options == null || !options.hasKey("userId"))
                            ? 1 : options.getInt("userId");
                    final String integratorId = (options == null
                            || !options.hasKey("integratorId")
                            || options.getString("integratorId") == null)
                            ? DEFAULT_INTEGRATOR_ID
                            : options.getString("integratorId");
                    final String logDir = (options == null || !options.hasKey("logDir")
                            || options.getString("logDir") == null)
                            ? timLogDir().getAbsolutePath()
                            : options.getString("logDir");
                    Log.i(TAG, "connect req ip=" + terminalIp + " port=" + terminalPort
                            + " tipAllowed=" + tipAllowed
                            + " (existing connectedTipAllowed=" + tipAllowedUsedForConnect
                            + ", terminal=" + (terminal != null) + ")");
                    // Reuse only a live link with the same ip, port, tipAllowed and dcc. Both are
                    // fixed in TerminalSettings at open time, so a change needs a new terminal. By
                    // this point tipAllowed and dccEnabled already hold the requested values.
                    if (terminal != null) {
                        // Reuse resolves at once with alreadyConnected true and does not touch
                        // pendingPromise, so it succeeds even while another operation is pending.
                        if (isConnectionLive()
                                && terminalIp.equals(connectedIp)
                                && terminalPort == connectedPort
                                && tipAllowed == tipAllowedUsedForConnect
                                && dccEnabled == dccUsedForConnect) {
                            Log.i(TAG, "connect reuse existing LIVE terminal"
                                    + " (tipAllowed=" + tipAllowedUsedForConnect + ")");
                            WritableMap m = Arguments.createMap();
                            m.putBoolean("alreadyConnected", true);
                            m.putString("terminalIp", connectedIp);
                            m.putInt("terminalPort", connectedPort);
                            promise.resolve(m);
                            return;
                        }
                        // Liveness is read again because the reuse test above may have failed on a
                        // parameter mismatch rather than on a dead link.
                        boolean live = isConnectionLive();
                        Log.i(TAG, "connect dispose+recreate (live=" + live
                                + ", connectionLost=" + connectionLost
                                + ", tipAllowed " + tipAllowedUsedForConnect + "->" + tipAllowed + ")");
                        // A live, idle terminal is shut down gracefully first, and then reopened
                        // with this same promise. A dead or busy one is disposed at once, after its
                        // pending operation is settled: in doubt after authorisation, else aborted.
                        if (live && pendingPromise == null) {
                            // startShutdown takes this same promise but does not resolve it at
                            // dispose. The follow-up hops back to the UI thread, and the new
                            // connect chain started by openTerminal settles the promise after
                            // login and activation.
                            startShutdown(promise, new Runnable() {
                                @Override public void run() {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override public void run() {
                                            openTerminal(activity, terminalIp, terminalPort, posId,
                                                    userId, integratorId, logDir, promise);
                                        } });
                                }
                            });
                            return;
                        }
                        // In commit or rollback the card was already authorised, so the old caller
                        // gets an in-doubt result instead of a rejection.
                        if ("commit".equals(pendingOp) || "rollback".equals(pendingOp)) resolveInDoubt();
                        else rejectPending("ABORTED", "replaced by connect");
                        // Disposing also clears the pending slot and connection fields, which
                        // openTerminal then sets afresh.
                        disposeQuietly();
                    }

                    openTerminal(activity, terminalIp, terminalPort, posId,
                            userId, integratorId, logDir, promise);
                } catch (Exception e) {
                    pendingPromise = null;
                    pendingOp = null;
                    Log.e(TAG, "connect failed", e);
                    promise.reject("CONNECT_FAILED", e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Builds TerminalSettings from the current fields, creates and wires the terminal, records
     * what it was opened with, and starts the connect chain. The promise is settled later by the
     * listener, or here only if setup throws.
     */
    private void openTerminal(Activity activity, final String terminalIp,
                              final int terminalPort, final String posId,
                              final int userId, final String integratorId,
                              final String logDir, final Promise promise) {
        // Creating the log directory is best effort; a failure here does not stop the connect.
        try {
            new File(logDir).mkdirs();
        } catch (Exception ignored) {}
        try {
            TerminalSettings settings = new TerminalSettings();
            // Fixed-IP mode uses exactly the address and port passed to connect.
            settings.setConnectionMode(ConnectionMode.ON_FIX_IP);
            settings.setConnectionIPString(terminalIp);
            settings.setConnectionIPPort(terminalPort);
            settings.setIntegratorId(integratorId);
            settings.setFetchBrands(true);
            // Auto-commit is off, so an approved purchase or credit stays open until the listener
            // calls commitAsync, or rollbackAsync when the commit fails.
            settings.setAutoCommit(false);
            // Tip and DCC are fixed here for this terminal's lifetime, which is why connect
            // compares both before reusing it.
            settings.setTipAllowed(tipAllowed);
            settings.setDcc(dccEnabled);
            settings.setGuides(EnumSet.of(Guides.RETAIL, Guides.GASTRO));
            settings.setAutoShiftManagement(false);
            settings.setPartialApproval(false);

            settings.setLogDir(logDir);

            terminal = new TerminalAndroid(activity, settings);
            // The listener is attached before connectAsync is called below, so the open completion
            // has a receiver.
            terminal.addListener(new TimListener());

            terminal.setPosId(posId);
            terminal.setUserId(userId);

            // Sets the library's java.util.logging logger and its handlers to the most verbose
            // levels so its output is not filtered by level.
            Logger terminalLogger = Logger.getLogger(terminal.getLoggerName());
            terminalLogger.setLevel(Level.ALL);
            for (java.util.logging.Handler h : terminalLogger.getHandlers()) {
                h.setLevel(Level.FINEST);
            }

            // The endpoint and options are recorded before connectAsync, so the activation result
            // and a repeat connect see the new values while the chain is still running.
            connectedIp = terminalIp;
            connectedPort = terminalPort;
            tipAllowedUsedForConnect = tipAllowed;
            dccUsedForConnect = dccEnabled;
            connectionLost = false;
            // connect_open is the first state of the connect chain; connectCompleted moves it to
            // connect_login.
            pendingPromise = promise;
            pendingOp = "connect_open";
            pendingResult = null;

            terminal.connectAsync();
        } catch (Exception e) {
            pendingPromise = null;
            pendingOp = null;
            Log.e(TAG, "connect failed", e);
            promise.reject("CONNECT_FAILED", e.getMessage(), e);
        }
    }

    /**
     * Graceful disconnect: it rejects while busy, disposes a dead link at once, and otherwise runs
     * the shutdown chain, whose dispose step resolves the promise.
     */
    @ReactMethod
    public void disconnect(final Promise promise) {
        try {
            if (terminal == null) {
                // Dispose still runs with no terminal so that leftover fields such as connectedIp
                // are reset.
                disposeQuietly();
                promise.resolve(null);
                return;
            }

            if (pendingPromise != null) {
                promise.reject("BUSY", "Another TIM operation is in progress: " + pendingOp);
                return;
            }

            if (!isConnectionLive()) {
                Log.i(TAG, "disconnect: socket not live -> dispose only");
                disposeQuietly();
                promise.resolve(null);
                return;
            }

            startShutdown(promise, null);
        } catch (Exception e) {
            promise.reject("DISCONNECT_FAILED", e.getMessage(), e);
        }
    }

    /**
     * Claims the pending slot under the monitor, arms the first step's watchdog and starts
     * deactivation. Each step then advances from its completion callback, from a failure to start,
     * or from the watchdog. When next is set, the promise is left for next to settle.
     */
    private void startShutdown(Promise promise, Runnable next) {
        synchronized (this) {
            pendingPromise = promise;
            pendingOp = "shutdown_deactivate";
            pendingResult = null;
            pendingBalanceError = null;
            shutdownNext = next;
        }
        Log.i(TAG, "shutdown chain: DEACTIVATE -> LOGOUT -> DISCONNECT -> dispose");
        armShutdownWatchdog("shutdown_deactivate");
        shutdownStep("deactivate", new ChainCall() {
            @Override public void run() throws Exception { terminal.deactivateAsync(); }
        });
    }

    /**
     * A terminal call that may throw, run on a new thread by shutdownStep and chainAsync.
     */
    private interface ChainCall { void run() throws Exception; }

    /**
     * Runs one shutdown call on a new thread. If the terminal is already gone, the chain ends at
     * once. If the call throws, the chain moves to the next step instead of stopping, so a
     * deactivate that cannot start still leads to logout and disconnect.
     */
    private void shutdownStep(final String stepLabel, final ChainCall call) {
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    if (terminal == null) { finishShutdown(); return; }
                    call.run();
                } catch (Exception e) {
                    Log.w(TAG, "shutdown step '" + stepLabel + "' failed to start -> continue", e);
                    advanceShutdown(stepLabel);
                }
            }
        }).start();
    }

    /**
     * Advances from the step just finished: deactivate to logout, logout to disconnect, and
     * anything else to dispose. It does nothing once pendingOp is no longer a shutdown state, e.g.
     * after disposeQuietly cleared it.
     */
    private void advanceShutdown(String finishedStep) {
        final String nextStep;
        synchronized (this) {
            if (pendingOp == null || !pendingOp.startsWith("shutdown_")) return;
            String step = "shutdown_" + finishedStep;
            if ("shutdown_deactivate".equals(step)) nextStep = "shutdown_logout";
            else if ("shutdown_logout".equals(step)) nextStep = "shutdown_disconnect";
            else nextStep = null;
            // pendingOp is switched inside the lock so the next completion callback and the new
            // watchdog both match the new step.
            if (nextStep != null) pendingOp = nextStep;
        }
        if ("shutdown_logout".equals(nextStep)) {
            Log.i(TAG, "shutdown chain: LOGOUT");
            armShutdownWatchdog(nextStep);
            shutdownStep("logout", new ChainCall() {
                @Override public void run() throws Exception { terminal.logoutAsync(); }
            });
        } else if ("shutdown_disconnect".equals(nextStep)) {
            Log.i(TAG, "shutdown chain: DISCONNECT");
            armShutdownWatchdog(nextStep);
            shutdownStep("disconnect", new ChainCall() {
                @Override public void run() throws Exception { terminal.disconnectAsync(); }
            });
        } else {
            finishShutdown();
        }
    }

    /**
     * Ends the shutdown chain. It takes the promise and follow-up, moves to the dispose state,
     * drops the watchdog and disposes on a new thread. A set follow-up runs instead of resolving
     * the promise; with neither set, as from invalidate, nothing is settled.
     */
    private void finishShutdown() {
        final Promise p;
        final Runnable next;
        synchronized (this) {
            if (pendingOp == null || !pendingOp.startsWith("shutdown_")) return;
            p = pendingPromise;
            next = shutdownNext;
            // Moving to shutdown_dispose takes pendingOp off the step that a pending watchdog
            // would match.
            pendingOp = "shutdown_dispose";
        }
        disarmShutdownWatchdog();
        new Thread(new Runnable() {
            @Override public void run() {
                Log.i(TAG, "shutdown chain: dispose");
                // disposeQuietly clears pendingPromise and shutdownNext, which is why both were
                // copied into locals first.
                disposeQuietly();
                if (next != null) {
                    next.run();
                } else if (p != null) {
                    p.resolve(null);
                }
            }
        }).start();
    }

    /**
     * Replaces any earlier watchdog with one for this step. After 30 s it ends the chain only if
     * pendingOp still equals forOp, so a watchdog for a step that already advanced does nothing.
     * For example, when armed for shutdown_logout with no logoutCompleted, it skips disconnect and
     * disposes.
     */
    private void armShutdownWatchdog(final String forOp) {
        disarmShutdownWatchdog();
        Runnable watchdog = new Runnable() {
            @Override public void run() {
                if (!forOp.equals(pendingOp)) return;
                Log.w(TAG, "shutdown watchdog: no answer for " + forOp
                        + " after 30s -> dispose (no further ECR steps)");
                finishShutdown();
            }
        };
        shutdownWatchdog = watchdog;
        mainHandler.postDelayed(watchdog, SHUTDOWN_STEP_TIMEOUT_MS);
    }

    /**
     * The field is read and nulled before removal, so a repeat call finds nothing to remove.
     */
    private void disarmShutdownWatchdog() {
        Runnable r = shutdownWatchdog;
        shutdownWatchdog = null;
        if (r != null) mainHandler.removeCallbacks(r);
    }

    /**
     * On bridge teardown an idle, live terminal gets the shutdown chain with no promise, and a
     * dead or busy one is disposed.
     */
    @Override
    public void invalidate() {
        try {
            // Only a live, idle terminal gets the graceful chain; startShutdown receives no
            // promise and no follow-up, so finishShutdown just disposes.
            if (terminal != null && pendingPromise == null && isConnectionLive()) {
                Log.i(TAG, "invalidate: shutdown chain");
                startShutdown(null, null);
            } else if (terminal != null) {
                disposeQuietly();
            }
        } catch (Exception e) {
            Log.w(TAG, "invalidate shutdown failed", e);
        }
        // super.invalidate is reached even when the shutdown attempt throws.
        super.invalidate();
    }

    /**
     * Resolves with the filename and content of the most recently modified TimApi*.log file, or
     * null when there is none.
     */
    @ReactMethod
    public void readLogFile(final Promise promise) {
        try {
            File newest = null;
            for (File f : listTimLogFiles()) {
                // Files arrive in name order and a later one wins only when strictly newer, so on
                // equal timestamps the first by name is kept.
                if (newest == null || f.lastModified() > newest.lastModified()) newest = f;
            }
            if (newest == null) {
                promise.resolve(null);
                return;
            }
            promise.resolve(readLogFileMap(newest));
        } catch (Exception e) {
            Log.e(TAG, "readLogFile failed", e);
            promise.reject("READ_LOG_FAILED", e.getMessage(), e);
        }
    }

    @ReactMethod
    public void listLogFiles(final Promise promise) {
        try {
            WritableArray arr = Arguments.createArray();
            for (File f : listTimLogFiles()) {
                WritableMap m = Arguments.createMap();
                m.putString("filename", f.getName());
                // size in bytes and modifiedAt in epoch milliseconds are both sent as doubles.
                m.putDouble("size", f.length());
                m.putDouble("modifiedAt", f.lastModified());
                arr.pushMap(m);
            }
            promise.resolve(arr);
        } catch (Exception e) {
            Log.e(TAG, "listLogFiles failed", e);
            promise.reject("LIST_LOG_FAILED", e.getMessage(), e);
        }
    }

    /**
     * Reads one log by bare name, resolving null when no such file exists.
     */
    @ReactMethod
    public void readLogFileNamed(final String filename, final Promise promise) {
        try {
            // Names containing a path separator, or not of the form TimApi*.log, are rejected, so
            // only files directly inside timLogDir can be opened.
            if (filename == null || filename.contains("/") || filename.contains("\\")
                    || !filename.startsWith("TimApi") || !filename.endsWith(".log")) {
                promise.reject("READ_LOG_INVALID_NAME", "invalid TIM log file name");
                return;
            }
            File f = new File(timLogDir(), filename);
            if (!f.isFile()) { promise.resolve(null); return; }
            promise.resolve(readLogFileMap(f));
        } catch (Exception e) {
            Log.e(TAG, "readLogFileNamed failed", e);
            promise.reject("READ_LOG_FAILED", e.getMessage(), e);
        }
    }

    /**
     * Default log directory under the app's private files dir. The read and list methods look only
     * here, even when connect was given a different logDir.
     */
    private File timLogDir() {
        return new File(getReactApplicationContext().getFilesDir(), "timapi-logs");
    }

    /**
     * Collects regular files named TimApi*.log, sorted by name; a missing or unreadable directory
     * gives an empty list because listFiles then returns null.
     */
    private List<File> listTimLogFiles() {
        List<File> out = new ArrayList<>();
        File[] files = timLogDir().listFiles();
        if (files != null) {
            for (File f : files) {
                String n = f.getName();
                if (f.isFile() && n.startsWith("TimApi") && n.endsWith(".log")) out.add(f);
            }
        }
        Collections.sort(out, new Comparator<File>() {
            @Override public int compare(File a, File b) { return a.getName().compareTo(b.getName()); }
        });
        return out;
    }

    /**
     * Reads the whole file into memory in 8 KiB chunks and decodes it as UTF-8; the stream is
     * closed even when a read fails.
     */
    private WritableMap readLogFileMap(File logFile) throws IOException {
        FileInputStream fis = new FileInputStream(logFile);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = fis.read(buf)) != -1) bos.write(buf, 0, n);
        } finally {
            fis.close();
        }
        WritableMap m = Arguments.createMap();
        m.putString("filename", logFile.getName());
        m.putString("content", new String(bos.toByteArray(), "UTF-8"));
        return m;
    }

    /**
     * Status snapshot: connected uses the same liveness test as connect, and busy is true while
     * any promise is pending. terminalIp and terminalPort are "" and 0 once disposed. tipAllowed
     * and dcc are the last requested values, which may differ from those of the open terminal
     * after a failed connect.
     */
    @ReactMethod
    public void getStatus(Promise promise) {
        WritableMap m = Arguments.createMap();
        m.putBoolean("connected", isConnectionLive());
        m.putString("terminalIp", connectedIp != null ? connectedIp : "");
        m.putInt("terminalPort", connectedPort);
        m.putBoolean("busy", pendingPromise != null);
        m.putBoolean("tipAllowed", tipAllowed);
        m.putBoolean("dcc", dccEnabled);
        if (pendingOp != null) m.putString("pendingOp", pendingOp);
        promise.resolve(m);
    }

    /**
     * amountMinorUnits is the total including tip, e.g. 1250 for 12.50 with a tip of 250;
     * startTransaction splits it into base and tip.
     */
    @ReactMethod
    public void purchase(int amountMinorUnits, String currencyCode, int tipMinorUnits, Promise promise) {
        startTransaction(TransactionType.PURCHASE, amountMinorUnits, currencyCode,
                tipMinorUnits, "purchase", null, promise);
    }

    /**
     * Credits are always sent with a tip of zero.
     */
    @ReactMethod
    public void credit(int amountMinorUnits, String currencyCode, Promise promise) {
        startTransaction(TransactionType.CREDIT, amountMinorUnits, currencyCode, 0,
                "credit", null, promise);
    }

    /**
     * Reverses an earlier transaction named by its sixTrxRefNum, as returned in a transaction
     * result; a null or empty reference is rejected before the terminal is touched.
     */
    @ReactMethod
    public void reversal(int amountMinorUnits, String currencyCode,
                         String sixTrxRefNum, Promise promise) {
        if (sixTrxRefNum == null || sixTrxRefNum.isEmpty()) {
            promise.reject("NO_REF", "reversal requires the sixTrxRefNum of the original transaction");
            return;
        }
        startTransaction(TransactionType.REVERSAL, amountMinorUnits, currencyCode,
                0, "reversal", sixTrxRefNum, promise);
    }

    /**
     * Common path for purchase, credit and reversal. It checks connection and busy state, sets or
     * clears the reference data, claims the pending slot and starts the asynchronous transaction,
     * which transactionCompleted continues.
     */
    private void startTransaction(TransactionType type, int amountMinorUnits, String currencyCode,
                                  int tipMinorUnits, String op, String sixTrxRefNum,
                                  Promise promise) {
        if (terminal == null) {
            promise.reject("NOT_CONNECTED", "Terminal not connected — call connect() first");
            return;
        }
        if (pendingPromise != null) {
            promise.reject("BUSY", "Another TIM operation is in progress: " + pendingOp);
            return;
        }

        try {
            Currency currency = parseCurrency(currencyCode);

            // Reversals attach the reference through terminal-level transaction data, and other
            // types reset it to null.
            if (sixTrxRefNum != null) {
                TransactionData td = new TransactionData();
                td.setSixTrxRefNum(sixTrxRefNum);
                terminal.setTransactionData(td);
            } else {
                terminal.setTransactionData(null);
            }

            // Worked example: a total of 1250 with a tip of 250 gives a base of 1000, which goes
            // into setAmount while 250 goes into setAmountTip.
            int baseAmount = amountMinorUnits - tipMinorUnits;
            Log.i(TAG, "TX " + op + " total=" + amountMinorUnits
                    + " tip=" + tipMinorUnits + " -> base=" + baseAmount
                    + " tipAllowed=" + tipAllowed);
            // The slot is claimed before the terminal calls below, so a completion callback
            // already finds pendingOp set.
            pendingPromise = promise;
            pendingOp = op;
            pendingResult = null;

            // Reversals go out with the full amount and no request object.
            if (type == TransactionType.REVERSAL) {
                terminal.transactionAsync(type, new Amount(amountMinorUnits, currency));
                return;
            }

            TransactionRequest request = new TransactionRequest();
            if (tipMinorUnits > 0) {
                // A tip equal to or above the total would leave a zero or negative base, e.g.
                // total 500 with tip 500, so it is rejected and the slot is released.
                if (tipMinorUnits >= amountMinorUnits) {
                    pendingPromise = null;
                    pendingOp = null;
                    promise.reject("INVALID_TIP",
                            "tip (" + tipMinorUnits + ") must be smaller than the total ("
                                    + amountMinorUnits + ")");
                    return;
                }
                Log.i(TAG, "TX setAmount(base=" + baseAmount + ") + setAmountTip("
                        + tipMinorUnits + ") — terminal adds them");
                request.setAmount(new Amount(baseAmount, currency));
                request.setAmountTip(new Amount(tipMinorUnits, currency));
            } else {
                // With no tip, both tip setters are given zero.
                request.setAmount(new Amount(amountMinorUnits, currency));
                request.setAmountTip(new Amount(0, currency));
                request.setTipAmount(new Amount(0, currency));
            }
            terminal.transactionAsync(type, request);
        } catch (Exception e) {
            pendingPromise = null;
            pendingOp = null;
            Log.e(TAG, op + " failed", e);
            // The error code comes from the operation name, e.g. PURCHASE_FAILED.
            promise.reject(op.toUpperCase() + "_FAILED", e.getMessage(), e);
        }
    }

    // Balance chain: deactivate -> balance -> re-activate.
    @ReactMethod
    public void balance(Promise promise) {
        // Starts the balance chain. deactivateCompleted moves on to the balance whether or not
        // deactivation succeeded, balanceCompleted stores the outcome, and the promise is settled
        // only after re-activation has been attempted.
        if (terminal == null) {
            promise.reject("NOT_CONNECTED", "Terminal not connected — call connect() first");
            return;
        }
        if (pendingPromise != null) {
            promise.reject("BUSY", "Another TIM operation is in progress: " + pendingOp);
            return;
        }
        try {
            pendingPromise = promise;
            pendingOp = "balance_deactivate";
            pendingResult = null;
            pendingBalanceError = null;
            terminal.deactivateAsync();
        } catch (Exception e) {
            pendingPromise = null;
            pendingOp = null;
            Log.e(TAG, "balance failed", e);
            promise.reject("BALANCE_FAILED", e.getMessage(), e);
        }
    }

    /**
     * Asks the terminal to cancel and resolves right away. It neither checks nor changes the
     * pending slot, so the running operation's own callback settles that promise.
     */
    @ReactMethod
    public void cancel(Promise promise) {
        if (terminal == null) {
            promise.reject("NOT_CONNECTED", "Terminal not connected");
            return;
        }
        try {
            terminal.cancel();
            promise.resolve(null);
        } catch (Exception e) {
            Log.e(TAG, "cancel failed", e);
            promise.reject("CANCEL_FAILED", e.getMessage(), e);
        }
    }

    @ReactMethod
    public void login(Promise promise) { startLifecycle("login", promise); }

    @ReactMethod
    public void logout(Promise promise) { startLifecycle("logout", promise); }

    @ReactMethod
    public void deactivate(Promise promise) { startLifecycle("deactivate", promise); }

    /**
     * Single-step login, logout or deactivate; any op other than login or logout is treated as
     * deactivate. Each is settled by the completion callback matching its plain pendingOp state.
     */
    private void startLifecycle(String op, Promise promise) {
        if (terminal == null) {
            promise.reject("NOT_CONNECTED", "Terminal not connected — call connect() first");
            return;
        }
        if (pendingPromise != null) {
            promise.reject("BUSY", "Another TIM operation is in progress: " + pendingOp);
            return;
        }
        try {
            pendingPromise = promise;
            pendingOp = op;
            pendingResult = null;
            if ("login".equals(op)) terminal.loginAsync();
            else if ("logout".equals(op)) terminal.logoutAsync();
            else terminal.deactivateAsync();
        } catch (Exception e) {
            pendingPromise = null;
            pendingOp = null;
            Log.e(TAG, op + " failed", e);
            promise.reject(op.toUpperCase() + "_FAILED", e.getMessage(), e);
        }
    }

    /**
     * Tears down the terminal and returns every connection and pending field to its idle value; a
     * dispose error is only logged. A pending promise is dropped without being settled, so callers
     * settle it first when it matters.
     */
    private void disposeQuietly() {
        if (terminal != null) {
            try { terminal.dispose(); } catch (Exception e) { Log.w(TAG, "dispose error", e); }
            terminal = null;
        }
        connectedIp = null;
        connectedPort = 0;
        tipAllowedUsedForConnect = false;
        dccUsedForConnect = false;
        connectionLost = false;
        pendingPromise = null;
        pendingOp = null;
        pendingResult = null;
        pendingBalanceError = null;
        shutdownNext = null;
        disarmShutdownWatchdog();
    }

    /**
     * A link counts as live only when a terminal exists, no loss has been recorded, and its status
     * reports a connection state other than DISCONNECTED; a null status or a throwing call counts
     * as not live.
     */
    private boolean isConnectionLive() {
        // Copied to a local so a concurrent dispose cannot null the field between the check and
        // the call.
        TerminalAndroid t = terminal;
        if (t == null || connectionLost) return false;
        try {
            TerminalStatus st = t.getTerminalStatus();
            if (st == null) return false;

            ConnectionStatus cs = st.getConnectionStatus();
            return cs != null && cs != ConnectionStatus.DISCONNECTED;
        } catch (Exception e) {
            Log.w(TAG, "getTerminalStatus threw -> treat as disconnected", e);
            return false;
        }
    }

    /**
     * Settles the pending promise once. The slot is snapshotted and cleared under the lock, so a
     * second call finds null. An error rejects with the TIM result code, or TIM_ERROR, and a
     * message prefixed by the operation, e.g. "purchase: <text>"; otherwise it resolves with
     * result, which may be null.
     */
    private void completePending(WritableMap result, TimException error) {
        Promise p;
        String op;
        synchronized (this) {
            p = pendingPromise;
            op = pendingOp;
            pendingPromise = null;
            pendingOp = null;
            pendingResult = null;
            pendingBalanceError = null;
        }
        // Returns quietly when the promise was already settled, e.g. by a replacing connect or a
        // dispose.
        if (p == null) return;
        if (error != null) {
            String code = error.getResultCode() != null ? error.getResultCode().toString() : "TIM_ERROR";
            String msg = error.getErrorMessage() != null ? error.getErrorMessage() : error.getMessage();
            p.reject(code, (op == null ? "operation" : op) + ": " + (msg == null ? "failed" : msg), error);
        } else {
            p.resolve(result);
        }
    }

    /**
     * Like completePending with an error, for a failure that has no TimException.
     */
    private void rejectPending(String code, String message) {
        Promise p;
        String op;
        synchronized (this) {
            p = pendingPromise;
            op = pendingOp;
            pendingPromise = null;
            pendingOp = null;
            pendingResult = null;
            pendingBalanceError = null;
        }
        if (p != null) p.reject(code, (op == null ? "operation" : op) + ": " + message);
    }

    /**
     * Used when an authorised purchase or credit cannot be confirmed as committed or rolled back.
     * It resolves rather than rejects, adding committed false and commitUnconfirmed true to the
     * approved result or, when none was kept, to a bare approved map.
     */
    private void resolveInDoubt() {
        // Example: an approved 1250 purchase whose commit failed with the link down resolves with
        // approved true, amountMinorUnits 1250, committed false and commitUnconfirmed true.
        WritableMap result = pendingResult != null ? pendingResult : buildTxResult(null, true);
        result.putBoolean("committed", false);
        result.putBoolean("commitUnconfirmed", true);
        completePending(result, null);
    }

    /**
     * After a failed commit, tries a rollback while the link is still live and otherwise reports
     * in doubt; it does nothing when the promise was already settled.
     */
    private void completeCommitFailed() {
        boolean live = isConnectionLive();
        synchronized (this) {
            if (pendingPromise == null) return;
            // Switching to rollback lets rollbackCompleted, and a later disconnect, recognise the
            // post-authorisation state.
            if (live) pendingOp = "rollback";
        }
        if (live) rollbackAsyncSafe();
        else resolveInDoubt();
    }

    /**
     * Starts the next step of the connect or balance chain on a new thread. If the call itself
     * throws, the chain stops and the promise is rejected: with the TIM result code for a
     * TimException, otherwise with TIM_CHAIN_FAILED and the step label.
     */
    private void chainAsync(final String stepLabel, final ChainCall call) {
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    call.run();
                } catch (Exception e) {
                    Log.e(TAG, "chain step '" + stepLabel + "' failed to start", e);
                    if (e instanceof TimException) {
                        completePending(null, (TimException) e);
                    } else {
                        Promise p;
                        synchronized (WorldlineTimModule.this) {
                            p = pendingPromise;
                            pendingPromise = null;
                            pendingOp = null;
                            pendingResult = null;
                            pendingBalanceError = null;
                        }
                        if (p != null) {
                            p.reject("TIM_CHAIN_FAILED", stepLabel + ": " + e.getMessage(), e);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Re-activates on a new thread after a balance. If activation cannot even start, the link is
     * marked lost so the next connect rebuilds it, and the stored balance outcome is reported at
     * once.
     */
    private void reactivateAfterBalance() {
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    terminal.activateAsync();
                } catch (Exception e) {
                    Log.w(TAG, "re-activate after balance failed to start"
                            + " -> next connect() fresh-activates", e);
                    connectionLost = true;
                    settleBalanceOutcome();
                }
            }
        }).start();
    }

    /**
     * Reports the balance result or error kept by balanceCompleted, whatever the re-activation
     * outcome was.
     */
    private void settleBalanceOutcome() {
        WritableMap result;
        TimException error;
        synchronized (this) {
            result = pendingResult;
            error = pendingBalanceError;
        }
        completePending(result, error);
    }

    /**
     * Starts rolling back an approved but uncommitted transaction on a new thread; if it cannot
     * start, the outcome is reported in doubt.
     */
    private void rollbackAsyncSafe() {
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    terminal.rollbackAsync();
                } catch (Exception e) {
                    Log.e(TAG, "rollback failed (start) -> in-doubt", e);
                    resolveInDoubt();
                }
            }
        }).start();
    }

    /**
     * Builds the JS result map from a transaction response, copying only non-null fields. Amounts
     * are minor units sent as doubles, e.g. a 12.50 EUR purchase gives amountMinorUnits 1250 and
     * currency EUR. With no response, only approved is set.
     */
    private WritableMap buildTxResult(TransactionResponse r, boolean approved) {
        WritableMap res = Arguments.createMap();
        res.putBoolean("approved", approved);
        if (r == null) return res;

        Amount amount = r.getAmount();
        if (amount != null) {
            res.putDouble("amountMinorUnits", amount.getIntAmount());
            res.putString("currency",
                    amount.getCurrency() != null ? amount.getCurrency().toString() : "");
        }
        Amount tip = r.getAmountTip();
        if (tip != null) {
            res.putDouble("tipMinorUnits", tip.getIntAmount());
        }
        Log.i(TAG, "RESP approved=" + approved
                + " amount=" + (amount != null ? amount.getIntAmount() : "null")
                + " amountTip=" + (tip != null ? tip.getIntAmount() : "null"));

        // dccApplied appears only when the response carries a DCC amount; otherwise the key is
        // absent rather than false.
        if (r.getAmountDcc() != null) {
            res.putBoolean("dccApplied", true);
        }
        TransactionInformation ti = r.getTransactionInformation();
        if (ti != null) {
            if (ti.getAcqTransRef() != null) res.putString("acqTransRef", ti.getAcqTransRef());
            if (ti.getTrmTransRef() != null) res.putString("trmTransRef", ti.getTrmTransRef());
            if (ti.getSixTrxRefNum() != null) res.putString("sixTrxRefNum", ti.getSixTrxRefNum());
            if (ti.getAuthCode() != null) res.putString("authCode", ti.getAuthCode());
            if (ti.getCardId() != null) res.putString("cardId", ti.getCardId());
            if (ti.getAccountNumber() != null) res.putString("accountNumber", ti.getAccountNumber());
            if (ti.getCardholderName() != null) res.putString("cardholderName", ti.getCardholderName());
            if (ti.getMerchantAction() != null) res.putString("merchantAction", ti.getMerchantAction().toString());
            if (ti.getTimeStamp() != null) res.putString("timeStamp", ti.getTimeStamp().toString());
        }

        addReceipts(res, r.getPrintData());
        return res;
    }

    /**
     * Copies receipt texts by recipient: MERCHANT and CARDHOLDER fill one key each and BOTH fills
     * both. A later receipt for the same recipient overwrites an earlier one, so the commit
     * receipts added by commitCompleted replace those from the transaction response.
     */
    private void addReceipts(WritableMap res, PrintData printData) {
        if (printData == null || printData.getReceipts() == null) return;
        for (Receipt receipt : printData.getReceipts()) {
            if (receipt == null || receipt.getRecipient() == null) continue;
            if (receipt.getRecipient() == Recipient.MERCHANT
                    || receipt.getRecipient() == Recipient.BOTH) {
                res.putString("merchantReceipt", receipt.getValue());
            }
            if (receipt.getRecipient() == Recipient.CARDHOLDER
                    || receipt.getRecipient() == Recipient.BOTH) {
                res.putString("cardholderReceipt", receipt.getValue());
            }
        }
    }

    /**
     * Commits the approved transaction on a new thread; a failure to start is handled like a
     * failed commit.
     */
    private void commitAsyncSafe() {
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    terminal.commitAsync();
                } catch (Exception e) {
                    Log.e(TAG, "commit failed (start)", e);
                    completeCommitFailed();
                }
            }
        }).start();
    }

    /**
     * Receives every terminal completion. Each handler acts only when pendingOp holds the state it
     * expects and returns otherwise, which lets one listener serve the connect, transaction,
     * balance, lifecycle and shutdown chains.
     */
    private class TimListener extends DefaultTerminalListener {

        @Override
        public void connectCompleted(TimEvent timEvent) {
            super.connectCompleted(timEvent);
            // Only the open step of the connect chain is handled here; an open failure rejects the
            // promise without marking the link lost.
            if (!"connect_open".equals(pendingOp)) return;
            if (timEvent.getException() != null) {
                completePending(null, timEvent.getException());
                return;
            }

            // The state moves under the lock and only while a promise is pending, so the chain
            // does not go on once its promise has been settled or the slot cleared.
            synchronized (WorldlineTimModule.this) {
                if (pendingPromise == null) return;
                pendingOp = "connect_login";
            }
            chainAsync("login", new ChainCall() {
                @Override public void run() throws Exception { terminal.loginAsync(); }
            });
        }

        @Override
        public void activateCompleted(TimEvent timEvent, ActivateResponse activateResponse) {
            super.activateCompleted(timEvent, activateResponse);
            // After a balance, an activation failure marks the link lost but does not change what
            // the promise reports.
            if ("balance_reactivate".equals(pendingOp)) {
                if (timEvent.getException() != null) {
                    Log.w(TAG, "re-activate after balance failed"
                            + " -> next connect() fresh-activates", timEvent.getException());
                    connectionLost = true;
                }

                settleBalanceOutcome();
                return;
            }
            // connect is the activation step of the connect chain; a failure marks the link lost
            // so the next connect rebuilds the terminal instead of reusing it.
            if (!"connect".equals(pendingOp)) return;
            if (timEvent.getException() != null) {
                connectionLost = true;
                completePending(null, timEvent.getException());
                return;
            }
            // Success resolves connect with the endpoint recorded by openTerminal.
            WritableMap res = Arguments.createMap();
            res.putBoolean("connected", true);
            res.putString("terminalIp", connectedIp != null ? connectedIp : "");
            res.putInt("terminalPort", connectedPort);
            completePending(res, null);
        }

        /**
         * Any loss sets connectionLost so the next connect() rebuilds the terminal. During
         * shutdown it just ends the chain, which is also how the disconnect step normally
         * finishes. During commit or rollback the authorisation already happened, so the outcome
         * is reported as in doubt. During re-activation the balance outcome is still reported. Any
         * other pending operation is settled with the exception, or rejected when the link closed
         * cleanly without one.
         */
        @Override
        public void disconnected(Terminal terminal, TimException exception) {
            super.disconnected(terminal, exception);
            connectionLost = true;
            final String opAtLoss;
            final boolean postAuth;
            final boolean balanceReactivate;
            boolean inShutdownChain;
            synchronized (WorldlineTimModule.this) {
                opAtLoss = pendingOp;
                inShutdownChain = opAtLoss != null && opAtLoss.startsWith("shutdown_");
                // With no shutdown running and nothing pending, the loss is only recorded in
                // connectionLost.
                if (!inShutdownChain && pendingPromise == null) return;
                postAuth = "commit".equals(opAtLoss) || "rollback".equals(opAtLoss);
                balanceReactivate = "balance_reactivate".equals(opAtLoss);
            }

            if (inShutdownChain) {
                Log.i(TAG, "TIM disconnected during shutdown chain (" + opAtLoss + ")"
                        + (exception != null ? " ex=" + exception.getMessage() : " (clean)")
                        + " -> dispose");
                finishShutdown();
                return;
            }
            Log.w(TAG, "TIM disconnected (connection lost) pendingOp=" + opAtLoss
                    + " postAuth=" + postAuth
                    + (exception != null ? " ex=" + exception.getMessage() : " (clean/user)"));
            if (postAuth) {
                resolveInDoubt();
                return;
            }
            if (balanceReactivate) {
                settleBalanceOutcome();
                return;
            }

            // A close with no exception carries no result code, so it gets the fixed
            // CONNECTION_CLOSED code.
            if (exception == null) {
                rejectPending("CONNECTION_CLOSED", "the terminal closed the connection");
                return;
            }
            completePending(null, exception);
        }

        @Override
        public void transactionCompleted(TimEvent timEvent, TransactionResponse transactionResponse) {
            super.transactionCompleted(timEvent, transactionResponse);
            if (pendingOp == null) return;

            // Only purchase, credit and reversal wait for this callback; other states return here.
            if (!"purchase".equals(pendingOp) && !"credit".equals(pendingOp)
                    && !"reversal".equals(pendingOp)) return;
            final TimException error = timEvent.getException();
            final boolean isReversal;
            synchronized (WorldlineTimModule.this) {
                if (pendingPromise == null) return;
                // A declined or failed transaction rejects directly, with no commit or rollback
                // attempted.
                if (error != null) {
                    completePending(null, error);
                    return;
                }
                isReversal = "reversal".equals(pendingOp);

                // The approved result is kept in pendingResult so a commit, a rollback failure or
                // a lost link can still return its details.
                pendingResult = buildTxResult(transactionResponse, true);
                // A reversal is final on completion and resolves with committed true, whereas
                // purchase and credit move to the commit state.
                if (isReversal) {
                    pendingResult.putBoolean("committed", true);
                } else {
                    pendingOp = "commit";
                }
            }
            if (isReversal) {
                completePending(pendingResult, null);
                return;
            }
            // The commit starts outside the lock, on its own thread.
            commitAsyncSafe();
        }

        /**
         * On success the kept transaction result gets the commit's receipts and committed true; a
         * commit error goes to completeCommitFailed, which may roll back.
         */
        @Override
        public void commitCompleted(TimEvent timEvent, PrintData printData) {
            super.commitCompleted(timEvent, printData);
            if (!"commit".equals(pendingOp)) return;
            if (timEvent.getException() != null) {
                Log.w(TAG, "commitCompleted exception", timEvent.getException());
                completeCommitFailed();
                return;
            }
            // Falls back to an empty map when no approved result was kept.
            WritableMap result = pendingResult != null ? pendingResult : Arguments.createMap();
            addReceipts(result, printData);
            result.putBoolean("committed", true);
            completePending(result, null);
        }

        /**
         * The result map is built only on success. On failure pendingResult becomes null and the
         * error is kept, and in both cases re-activation follows.
         */
        @Override
        public void balanceCompleted(TimEvent timEvent, BalanceResponse balanceResponse) {
            super.balanceCompleted(timEvent, balanceResponse);
            if (!"balance".equals(pendingOp)) return;
            WritableMap result = null;
            if (timEvent.getException() == null) {
                result = Arguments.createMap();
                result.putBoolean("balanced", true);
                if (balanceResponse != null) {
                    addReceipts(result, balanceResponse.getPrintData());
                }
            }
            synchronized (WorldlineTimModule.this) {
                if (pendingPromise == null) return;
                pendingBalanceError = timEvent.getException();
                pendingResult = result;
                pendingOp = "balance_reactivate";
            }
            // Re-activation is attempted even after a failed balance.
            reactivateAfterBalance();
        }

        @Override
        public void loginCompleted(TimEvent timEvent) {
            super.loginCompleted(timEvent);
            // Within connect, a login failure marks the link lost and rejects, and a success moves
            // on to activation.
            if ("connect_login".equals(pendingOp)) {
                if (timEvent.getException() != null) {
                    connectionLost = true;
                    completePending(null, timEvent.getException());
                    return;
                }
                synchronized (WorldlineTimModule.this) {
                    if (pendingPromise == null) return;
                    pendingOp = "connect";
                }
                chainAsync("activate", new ChainCall() {
                    @Override public void run() throws Exception { terminal.activateAsync(); }
                });
                return;
            }
            if (!"login".equals(pendingOp)) return;
            if (timEvent.getException() != null) {
                completePending(null, timEvent.getException());
                return;
            }
            WritableMap res = Arguments.createMap();
            res.putBoolean("loggedIn", true);
            completePending(res, null);
        }

        @Override
        public void logoutCompleted(TimEvent timEvent) {
            super.logoutCompleted(timEvent);
            // During shutdown, a failed logout is logged and the chain still goes on to
            // disconnect.
            if ("shutdown_logout".equals(pendingOp)) {
                if (timEvent.getException() != null) {
                    Log.w(TAG, "shutdown chain: logout failed (continuing to disconnect)",
                            timEvent.getException());
                }
                advanceShutdown("logout");
                return;
            }
            if (!"logout".equals(pendingOp)) return;
            if (timEvent.getException() != null) {
                completePending(null, timEvent.getException());
                return;
            }
            WritableMap res = Arguments.createMap();
            res.putBoolean("loggedOut", true);
            completePending(res, null);
        }

        @Override
        public void deactivateCompleted(TimEvent timEvent, DeactivateResponse deactivateResponse) {
            super.deactivateCompleted(timEvent, deactivateResponse);
            // During shutdown, a failed deactivate is only logged, and the chain goes on to
            // logout.
            if ("shutdown_deactivate".equals(pendingOp)) {
                if (timEvent.getException() != null) {
                    Log.w(TAG, "shutdown chain: deactivate failed (continuing to logout)",
                            timEvent.getException());
                }
                advanceShutdown("deactivate");
                return;
            }
            // In the balance chain, a failed deactivation is also tolerated and the balance still
            // runs.
            if ("balance_deactivate".equals(pendingOp)) {
                if (timEvent.getException() != null) {
                    Log.w(TAG, "balance chain: deactivate failed (continuing to balance)",
                            timEvent.getException());
                }
                synchronized (WorldlineTimModule.this) {
                    if (pendingPromise == null) return;
                    pendingOp = "balance";
                }
                chainAsync("balance", new ChainCall() {
                    @Override public void run() throws Exception { terminal.balanceAsync(); }
                });
                return;
            }
            if (!"deactivate".equals(pendingOp)) return;
            if (timEvent.getException() != null) {
                completePending(null, timEvent.getException());
                return;
            }
            WritableMap res = Arguments.createMap();
            res.putBoolean("deactivated", true);
            completePending(res, null);
        }

        /**
         * A failed rollback leaves the outcome unknown and is reported in doubt. A successful one
         * resolves with approved false and rolledBack true, without the transaction details kept
         * in pendingResult.
         */
        @Override
        public void rollbackCompleted(TimEvent timEvent, PrintData printData) {
            super.rollbackCompleted(timEvent, printData);
            if (!"rollback".equals(pendingOp)) return;
            if (timEvent.getException() != null) {
                Log.w(TAG, "rollbackCompleted exception -> in-doubt", timEvent.getException());
                resolveInDoubt();
                return;
            }
            WritableMap result = Arguments.createMap();
            result.putBoolean("approved", false);
            result.putBoolean("rolledBack", true);
            completePending(result, null);
        }
    }
}
