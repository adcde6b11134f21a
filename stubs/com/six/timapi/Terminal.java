// Stand-in for the TIM API, which no registry serves: only what WorldlineTimModule uses.
package com.six.timapi;

import com.six.timapi.constants.ConnectionStatus;
import com.six.timapi.constants.ResultCode;
import com.six.timapi.constants.TransactionType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

/**
 * One payment terminal reached over TCP. Each *Async call sends one request; the answers come in
 * the order of the requests and are handed to the listeners on this terminal's reader thread.
 * Requests and answers are logged to TimApi-yyyyMMdd.log in the settings' log directory.
 */
public class Terminal {
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final AtomicInteger INSTANCES = new AtomicInteger();

    private final TerminalSettings settings;
    private final List<DefaultTerminalListener> listeners = new CopyOnWriteArrayList<>();
    /** The names of the requests sent and not yet answered, oldest first. */
    private final Queue<String> awaiting = new ConcurrentLinkedQueue<>();
    private final Logger logger;
    private final Handler logFile;
    private String posId;
    private int userId;
    private TransactionData transactionData;
    private volatile ConnectionStatus status = ConnectionStatus.DISCONNECTED;
    private volatile Socket socket;
    private volatile PrintWriter out;
    private volatile boolean closing;
    private volatile boolean disposed;

    public Terminal(TerminalSettings settings) {
        this.settings = settings;
        logger = Logger.getLogger(Terminal.class.getName() + "." + INSTANCES.incrementAndGet());
        logger.setUseParentHandlers(false);
        logFile = openLogFile();
    }

    private Handler openLogFile() {
        if (settings.logDir == null) return null;
        String day = new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date());
        try {
            FileOutputStream file = new FileOutputStream(new File(settings.logDir, "TimApi-" + day + ".log"), true);
            Handler handler = new StreamHandler(file, new SimpleFormatter()) {
                @Override public synchronized void publish(LogRecord record) {
                    super.publish(record);
                    flush();
                }
            };
            logger.addHandler(handler);
            return handler;
        } catch (IOException e) {
            logger.log(Level.WARNING, "no log file in " + settings.logDir, e);
            return null;
        }
    }

    public String getLoggerName() {
        return logger.getName();
    }

    public void addListener(DefaultTerminalListener listener) {
        listeners.add(listener);
    }

    public void setPosId(String posId) {
        this.posId = posId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setTransactionData(TransactionData transactionData) {
        this.transactionData = transactionData;
    }

    public TerminalStatus getTerminalStatus() {
        return new TerminalStatus(status);
    }

    /** Opens the link; connectCompleted follows, then the answers until the link ends. */
    public void connectAsync() {
        closing = false;
        Thread reader = new Thread(() -> {
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(settings.connectionIPString, settings.connectionIPPort),
                        CONNECT_TIMEOUT_MS);
                out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
                socket = s;
                status = ConnectionStatus.CONNECTED;
            } catch (IOException e) {
                logger.warning("connect to " + settings.connectionIPString + ":" + settings.connectionIPPort
                        + " failed: " + e);
                closeQuietly(s);
                TimEvent failed = new TimEvent(new TimException(ResultCode.CONNECTION_FAILED, e.getMessage()));
                fire(l -> l.connectCompleted(failed));
                return;
            }
            logger.info("connected to " + settings.connectionIPString + ":" + settings.connectionIPPort);
            fire(l -> l.connectCompleted(new TimEvent(null)));
            readAnswers(s);
        }, "TimApi-" + getLoggerName());
        reader.setDaemon(true);
        reader.start();
    }

    private void readAnswers(Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                answer(line);
            }
        } catch (IOException e) {
            logger.info("link ended: " + e);
        }
        closeQuietly(s);
        status = ConnectionStatus.DISCONNECTED;
        awaiting.clear();
        if (disposed) return;
        TimException lost = closing ? null
                : new TimException(ResultCode.CONNECTION_LOST, "the terminal closed the connection");
        logger.info(closing ? "disconnected" : "connection lost");
        fire(l -> l.disconnected(this, lost));
    }

    private void answer(String line) {
        logger.info("answer " + line);
        String request = awaiting.poll();
        if (request == null) return;
        Map<String, String> f = Wire.fields(line);
        TimException error = "OK".equals(Wire.head(line)) ? null
                : new TimException(ResultCode.valueOf(f.get("code")), f.get("message"));
        TimEvent event = new TimEvent(error);
        switch (request) {
            case "LOGIN":
                if (error == null) status = ConnectionStatus.LOGGED_IN;
                fire(l -> l.loginCompleted(event));
                break;
            case "LOGOUT":
                if (error == null) status = ConnectionStatus.CONNECTED;
                fire(l -> l.logoutCompleted(event));
                break;
            case "ACTIVATE":
                fire(l -> l.activateCompleted(event, error == null ? new ActivateResponse() : null));
                break;
            case "DEACTIVATE":
                fire(l -> l.deactivateCompleted(event, error == null ? new DeactivateResponse() : null));
                break;
            case "TRANSACTION":
                TransactionResponse response = error == null ? new TransactionResponse(f) : null;
                fire(l -> l.transactionCompleted(event, response));
                break;
            case "COMMIT":
                fire(l -> l.commitCompleted(event, error == null ? new PrintData(f) : null));
                break;
            case "ROLLBACK":
                fire(l -> l.rollbackCompleted(event, error == null ? new PrintData(f) : null));
                break;
            default: // BALANCE
                fire(l -> l.balanceCompleted(event, error == null ? new BalanceResponse(new PrintData(f)) : null));
        }
    }

    private void fire(Consumer<DefaultTerminalListener> call) {
        for (DefaultTerminalListener listener : listeners) {
            call.accept(listener);
        }
    }

    /** Sends a request whose answer is awaited; keyValues as in {@link Wire#line}. */
    private void send(String request, String... keyValues) throws TimException {
        // This stub encodes each request as one line of its own Wire format, URL-encoded key=value
        // pairs, and reads answers the same way; the real TIM API instead exchanges SIXml messages
        // with the terminal, so this stub reaches only a peer that speaks Wire.
        String line = Wire.line(request, keyValues);
        synchronized (this) {
            PrintWriter w = out;
            if (w == null || status == ConnectionStatus.DISCONNECTED) {
                throw new TimException(ResultCode.NOT_CONNECTED, "not connected to the terminal");
            }
            logger.info("request " + line);
            if (!"CANCEL".equals(request)) awaiting.add(request);
            w.println(line);
        }
    }

    public void loginAsync() throws TimException {
        send("LOGIN", "posId", posId, "userId", String.valueOf(userId));
    }

    public void logoutAsync() throws TimException {
        send("LOGOUT");
    }

    public void activateAsync() throws TimException {
        send("ACTIVATE");
    }

    public void deactivateAsync() throws TimException {
        send("DEACTIVATE");
    }

    public void transactionAsync(TransactionType type, Amount amount) throws TimException {
        TransactionRequest request = new TransactionRequest();
        request.setAmount(amount);
        transactionAsync(type, request);
    }

    public void transactionAsync(TransactionType type, TransactionRequest request) throws TimException {
        TransactionData data = transactionData;
        send("TRANSACTION", "type", type.name(),
                "amount", String.valueOf(request.amount.getIntAmount()),
                "tip", String.valueOf(request.amountTip == null ? 0 : request.amountTip.getIntAmount()),
                "currency", request.amount.getCurrency().name(),
                "autoCommit", String.valueOf(settings.autoCommit),
                "sixTrxRefNum", data == null ? null : data.sixTrxRefNum);
    }

    public void commitAsync() throws TimException {
        send("COMMIT");
    }

    public void rollbackAsync() throws TimException {
        send("ROLLBACK");
    }

    public void balanceAsync() throws TimException {
        send("BALANCE");
    }

    /** Asks the terminal to abort the request in progress; that request then fails. */
    public void cancel() throws TimException {
        send("CANCEL");
    }

    /** Closes the link; disconnected(this, null) follows. */
    public void disconnectAsync() throws TimException {
        Socket s = socket;
        if (s == null || status == ConnectionStatus.DISCONNECTED) {
            throw new TimException(ResultCode.NOT_CONNECTED, "not connected to the terminal");
        }
        closing = true;
        closeQuietly(s);
    }

    /** Closes the link and the log file; no listener is called after this. */
    public void dispose() {
        disposed = true;
        listeners.clear();
        closing = true;
        closeQuietly(socket);
        if (logFile != null) {
            logger.removeHandler(logFile);
            logFile.close();
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            if (s != null) s.close();
        } catch (IOException ignored) {
        }
    }
}
