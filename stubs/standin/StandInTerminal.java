// Stand-in for the card payment terminal, a device that is not here: a small TCP server on this
// machine that answers the TIM API replacement's requests (com.six.timapi.Wire) as a terminal would.
package standin;

import com.six.timapi.Wire;
import com.six.timapi.constants.ResultCode;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each link keeps its own login and activation. Committed transactions, which a reversal refers
 * to and a balance adds up, belong to the terminal. A transaction first waits for the card for
 * the time the stand-in is started with; CANCEL during that wait ends it.
 * Start by hand: {@code java standin.StandInTerminal [port [cardWaitMillis]]}.
 */
public class StandInTerminal implements Closeable {
    public static final int DEFAULT_PORT = 7784;

    private final ServerSocket server;
    private final long cardWaitMillis;
    private final List<Socket> links = new CopyOnWriteArrayList<>();
    /** Committed purchases and credits that are not reversed yet, by sixTrxRefNum. */
    private final Map<String, Trx> reversible = new ConcurrentHashMap<>();
    /** Committed transactions since the last balance. */
    private final List<Trx> period = new ArrayList<>();
    private final AtomicInteger sequence = new AtomicInteger();
    private volatile String nextCommitFailure;
    private volatile boolean refuseNextLogin;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        // With no second argument the card wait is zero, so each transaction is answered at once;
        // a real terminal waits for a cardholder to present a card.
        long cardWait = args.length > 1 ? Long.parseLong(args[1]) : 0;
        StandInTerminal terminal = new StandInTerminal(port, cardWait);
        System.out.println("Stand-in terminal listening on 127.0.0.1:" + terminal.getPort());
        Thread.currentThread().join();
    }

    /** Port 0 takes a free one (see {@link #getPort}). */
    public StandInTerminal(int port, long cardWaitMillis) throws IOException {
        this.cardWaitMillis = cardWaitMillis;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "StandInTerminal-" + getPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The next COMMIT is refused, the transaction staying open, or its link dropped unanswered. */
    public void failNextCommit(boolean dropLink) {
        nextCommitFailure = dropLink ? "drop" : "refuse";
    }

    /** The next LOGIN is refused, as for a user that the terminal does not know. */
    public void refuseNextLogin() {
        refuseNextLogin = true;
    }

    /** Stops listening and drops every link. */
    @Override
    public void close() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Socket link : links) {
            closeQuietly(link);
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                links.add(socket);
                Thread t = new Thread(new Link(socket), "StandInTerminal-link-" + socket.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private static final class Trx {
        final String type;
        final String currency;
        final long amount;
        final long tip;
        final String ref;
        /** The references, card and time of the answer, as Wire key-value pairs. */
        final String[] info;

        Trx(String type, String currency, long amount, long tip, String ref, String[] info) {
            this.type = type;
            this.currency = currency;
            this.amount = amount;
            this.tip = tip;
            this.ref = ref;
            this.info = info;
        }
    }

    private final class Link implements Runnable {
        private final Socket socket;
        /** One request at a time, in order, so that the reader stays free for CANCEL. */
        private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "StandInTerminal-worker");
            t.setDaemon(true);
            return t;
        });
        private PrintWriter out;
        private boolean loggedIn;
        private boolean activated;
        /** Approved, waiting for COMMIT or ROLLBACK. */
        private Trx open;
        private boolean waitingForCard;
        private boolean cancelled;

        Link(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
                String line;
                while ((line = in.readLine()) != null) {
                    if ("CANCEL".equals(Wire.head(line))) {
                        cancel();
                    } else {
                        if ("TRANSACTION".equals(Wire.head(line))) expectCard();
                        String request = line;
                        worker.execute(() -> {
                            String answer = answer(request);
                            if (answer != null) out.println(answer);
                        });
                    }
                }
            } catch (IOException ignored) {
                // The link ended.
            } finally {
                worker.shutdownNow();
                links.remove(socket);
                closeQuietly(socket);
            }
        }

        /** Set as the request is read, so that a CANCEL right behind it already counts. */
        private synchronized void expectCard() {
            waitingForCard = true;
            cancelled = false;
        }

        private synchronized void cancel() {
            if (waitingForCard) {
                cancelled = true;
                notifyAll();
            }
        }

        /** False when CANCEL ended the wait. */
        private synchronized boolean waitForCard() {
            long end = System.currentTimeMillis() + cardWaitMillis;
            try {
                for (long left = cardWaitMillis; left > 0 && !cancelled; left = end - System.currentTimeMillis()) {
                    wait(left);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                cancelled = true;
            }
            waitingForCard = false;
            return !cancelled;
        }

        private String answer(String request) {
            Map<String, String> f = Wire.fields(request);
            switch (Wire.head(request)) {
                case "LOGIN":
                    if (refuseNextLogin) {
                        refuseNextLogin = false;
                        return refuse(ResultCode.SYSTEM_ERROR, "login refused");
                    }
                    loggedIn = true;
                    return Wire.line("OK");
                case "LOGOUT":
                    if (!loggedIn) return refuse(ResultCode.INVALID_STATE, "not logged in");
                    loggedIn = false;
                    activated = false;
                    return Wire.line("OK");
                case "ACTIVATE":
                    if (!loggedIn) return refuse(ResultCode.INVALID_STATE, "not logged in");
                    activated = true;
                    return Wire.line("OK");
                case "DEACTIVATE":
                    if (!activated) return refuse(ResultCode.INVALID_STATE, "not activated");
                    activated = false;
                    return Wire.line("OK");
                case "TRANSACTION":
                    return transaction(f);
                case "COMMIT":
                    return commit();
                case "ROLLBACK":
                    if (open == null) return refuse(ResultCode.INVALID_STATE, "no transaction to roll back");
                    open = null;
                    return Wire.line("OK");
                case "BALANCE":
                    if (!loggedIn || activated) {
                        return refuse(ResultCode.INVALID_STATE, "balance needs a logged-in, deactivated terminal");
                    }
                    return Wire.line("OK", "merchantReceipt", balance());
                default:
                    return refuse(ResultCode.INVALID_REQUEST, "unknown request " + Wire.head(request));
            }
        }

        private String transaction(Map<String, String> f) {
            if (!activated) return refuse(ResultCode.INVALID_STATE, "not activated");
            if (open != null) return refuse(ResultCode.INVALID_STATE, "a transaction waits for its commit");
            if (!waitForCard()) return refuse(ResultCode.USER_CANCEL, "cancelled while waiting for the card");
            String type = f.get("type");
            if ("REVERSAL".equals(type) && reversible.remove(f.get("sixTrxRefNum")) == null) {
                return refuse(ResultCode.UNKNOWN_REFERENCE, "no committed transaction " + f.get("sixTrxRefNum"));
            }
            long tip = Long.parseLong(f.get("tip"));
            long amount = Long.parseLong(f.get("amount")) + tip;
            int n = sequence.incrementAndGet();
            String ref = String.format(Locale.ROOT, "%d%06d", getPort(), n);
            // The card id, account number and cardholder name are fixed text, and the
            // authorisation code is six random digits, so none of them comes from a card or an
            // acquirer as on a real terminal.
            Trx trx = new Trx(type, f.get("currency"), amount, tip, ref, new String[] {
                "sixTrxRefNum", ref,
                "trmTransRef", String.valueOf(n),
                "acqTransRef", "A" + ref,
                "authCode", String.format(Locale.ROOT, "%06d", ThreadLocalRandom.current().nextInt(1_000_000)),
                "cardId", "STAND-IN CARD",
                "accountNumber", "XXXX XXXX XXXX 0000",
                "cardholderName", "STAND-IN CARDHOLDER",
                "merchantAction", "NONE",
                "timeStamp", String.valueOf(System.currentTimeMillis()),
            });
            if ("REVERSAL".equals(type) || "true".equals(f.get("autoCommit"))) {
                book(trx);
            } else {
                open = trx;
            }
            return approved(trx, "AUTHORISED");
        }

        private String commit() {
            if (open == null) return refuse(ResultCode.INVALID_STATE, "no transaction to commit");
            String failure = nextCommitFailure;
            nextCommitFailure = null;
            if ("drop".equals(failure)) {
                closeQuietly(socket);
                return null;
            }
            if ("refuse".equals(failure)) return refuse(ResultCode.SYSTEM_ERROR, "commit failed");
            Trx trx = open;
            open = null;
            book(trx);
            return approved(trx, "COMMITTED");
        }

        private String approved(Trx trx, String state) {
            List<String> fields = new ArrayList<>(Arrays.asList(trx.info));
            Collections.addAll(fields, "amount", String.valueOf(trx.amount), "tip", String.valueOf(trx.tip),
                    "currency", trx.currency,
                    "merchantReceipt", receipt(trx, "MERCHANT COPY", state),
                    "cardholderReceipt", receipt(trx, "CARDHOLDER COPY", state));
            return Wire.line("OK", fields.toArray(new String[0]));
        }
    }

    private void book(Trx trx) {
        synchronized (period) {
            period.add(trx);
        }
        if (!"REVERSAL".equals(trx.type)) reversible.put(trx.ref, trx);
    }

    /** The committed totals since the last balance, by type and currency; starts a new period. */
    private String balance() {
        Map<String, long[]> totals = new TreeMap<>();
        synchronized (period) {
            for (Trx trx : period) {
                long[] total = totals.computeIfAbsent(trx.type + " " + trx.currency, k -> new long[2]);
                total[0]++;
                total[1] += trx.amount;
            }
            period.clear();
        }
        StringBuilder receipt = new StringBuilder("BALANCE\n");
        for (Map.Entry<String, long[]> total : totals.entrySet()) {
            receipt.append(total.getKey()).append(' ').append(total.getValue()[0]).append("x ")
                    .append(money(total.getValue()[1])).append('\n');
        }
        return receipt.append(totals.isEmpty() ? "NO TRANSACTIONS" : "END OF PERIOD").toString();
    }

    private static String receipt(Trx trx, String copy, String state) {
        return trx.type + "\n" + copy
                + "\nAMOUNT " + trx.currency + " " + money(trx.amount - trx.tip)
                + "\nTIP " + trx.currency + " " + money(trx.tip)
                + "\nTOTAL " + trx.currency + " " + money(trx.amount)
                + "\nREF " + trx.ref + "\n" + state;
    }

    private static String money(long minorUnits) {
        return String.format(Locale.ROOT, "%d.%02d", minorUnits / 100, minorUnits % 100);
    }

    private static String refuse(ResultCode code, String message) {
        return Wire.line("ERROR", "code", code.name(), "message", message);
    }
}
