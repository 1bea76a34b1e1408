/*
 * Collects reports from Reporter clients and answers queries with the gathered picture. main
 * starts an aging thread, then accepts connections forever, giving each socket its own
 * ServerThread that reads a UTF tag and dispatches to a handler. Handlers store the BrokerRef
 * array each address last sent, plus, per message ID, the addresses that reported it and the time
 * of the last report. All three maps are modified only inside the shared lock. A query first drops
 * redundant paths, then writes both maps back as one response object.
 */
package pubsub.ext;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import pubsub.BrokerRef;

public class ReporterServer {

    private static ServerSocket serSoc = null;
    private static int port = 30000;

    /**
     * Latest BrokerRef array per broker address; a new report replaces the old one.
     */
    static final Map<InetSocketAddress, BrokerRef[]> brokers = new HashMap<InetSocketAddress, BrokerRef[]>();
    /**
     * Message ID to the addresses that reported it, in first-report order; no queue holds an
     * address twice.
     */
    static Map<String, ConcurrentLinkedQueue<InetSocketAddress>> msgPaths = new HashMap<String, ConcurrentLinkedQueue<InetSocketAddress>>();
    /**
     * Time in ms of the latest report per message ID; the aging thread removes this and the path
     * together.
     */
    static Map<String, Long> msgTimestamp = new HashMap<String, Long>();
    /**
     * Aging period in ms, used both as the sleep between sweeps and as the age limit.
     */
    static int interval = 30000;
    // the lock for the maps above, shared by the aging thread and the server threads
    static final Object lock = new Object();

    static Logger log = Logger.getLogger("ReporterServer");

    // classes that may appear in a report sent by a Reporter
    static final ObjectInputFilter reportFilter = ObjectInputFilter.Config.createFilter(
            "java.net.SocketAddress;java.net.InetSocketAddress;java.net.InetAddress;java.net.Inet4Address;java.net.Inet6Address;"
                    + "java.lang.*;pubsub.**;!*");

    public static void main(String[] args) {

        log.setLevel(Level.INFO);

        // invoke a thread to remove messages come more than interval ago
        new Thread(new MsgAgingThread()).start();

        try {
            serSoc = new ServerSocket(port);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Each accepted connection runs on its own thread, so one client's reads do not block the
        // others.
        while (true) {
            try {
                new Thread(new ServerThread(serSoc.accept())).start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    // Timer that checks and removes messages have reached timeout according to interval
    static class MsgAgingThread implements Runnable {

        @Override
        public void run() {

            while (true) {

                try {
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Skips locking and scanning when no message paths are stored.
                if (msgPaths.isEmpty())
                    continue;

                synchronized (lock) {
                    // Expired keys are collected and removed after the loop, because removing from
                    // msgTimestamp while iterating its entrySet would throw
                    // ConcurrentModificationException.
                    Map<String, Long> backup = new HashMap<String, Long>();

                    // remove messages have reached timeout
                    for (Entry<String, Long> en : msgTimestamp.entrySet()) {
                        // Example: with interval 30000 and the clock at 100000, an entry stamped
                        // 69000 expires while one stamped 80000 stays.
                        if (en.getValue() < System.currentTimeMillis() - interval) {
                            backup.put(en.getKey(), en.getValue());
                            // msgPaths.remove returns the dropped queue, so the log shows the path
                            // being removed.
                            log.info("removed " + en.getKey() + ", path=" + msgPaths.remove(en.getKey()));
                        }
                    }

                    // clear entries of removed messages from the time table
                    for (String en : backup.keySet()) {
                        msgTimestamp.remove(en);
                    }
                }

            }
        }
    }

    /**
     * Serves one client connection, reading tagged reports until the stream fails and answering
     * query tags on the same socket.
     */
    static class ServerThread implements Runnable {

        private Socket socket;
        private ObjectInputStream is;
        private ObjectOutputStream os;
        private Map<String, Object> response;

        public ServerThread(Socket socket) {

            this.socket = socket;

            // Building the ObjectInputStream reads the client's stream header, so this
            // constructor, running on the accept thread, waits until the client has opened its
            // ObjectOutputStream.
            try {
                is = new ObjectInputStream(socket.getInputStream());
                // A rejected class makes readObject throw InvalidClassException, an IOException,
                // which ends this connection's loop in run.
                is.setObjectInputFilter(reportFilter);
                os = new ObjectOutputStream(socket.getOutputStream());
                response = new HashMap<String, Object>();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void run() {

            try {

                // Each pass consumes exactly one report, the tag then the fields its handler
                // reads, so handlers must read in the order Reporter writes.
                while (true) {

                    String type = is.readUTF();

                    // An unknown tag throws, lands in the generic catch and ends this connection's
                    // thread.
                    if (type.equals("nbChanged"))
                        handleNbChanged();
                    else if (type.equals("msgReceived"))
                        handleMsgReceived();
                    else if (type.equals("query"))
                        handleQuery();
                    else
                        throw new Exception("--- Error: The incoming payload cannot be resolved! ---");

                }

            } catch (SocketException e) {
                // A closed or reset connection ends here with a warning instead of a stack trace.
                log.warning("SocketException: " + e.getMessage() + " from " + socket.getRemoteSocketAddress());
                return;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.getMessage();
            }
        }

        // handle the nbChanged report
        private void handleNbChanged() throws IOException, ClassNotFoundException {
            // Reads the address and then the array, the order notifyNbChanged writes them.
            InetSocketAddress addr = (InetSocketAddress) is.readObject();
            BrokerRef[] brokerRefs = (BrokerRef[]) is.readObject();
            synchronized (lock) {
                brokers.put(addr, brokerRefs);
                log.info("Nb of " + addr + " changed to:" + brokers);
            }
        }

        // handle the msgReceived report
        private void handleMsgReceived() throws IOException, ClassNotFoundException {

            InetSocketAddress addr = (InetSocketAddress) is.readObject();
            String msgId = is.readUTF();

            synchronized (lock) {
                // A repeat report from the same address leaves the path unchanged; the timestamp
                // below is refreshed either way.
                if (msgPaths.containsKey(msgId)) {
                    if (!msgPaths.get(msgId).contains(addr))
                        msgPaths.get(msgId).add(addr);
                } else {
                    ConcurrentLinkedQueue<InetSocketAddress> path = new ConcurrentLinkedQueue<InetSocketAddress>();
                    path.add(addr);
                    msgPaths.put(msgId, path);
                }

                // Refreshing on every report means a message expires interval ms after its last
                // report, not its first.
                msgTimestamp.put(msgId, System.currentTimeMillis());
            }

            log.info("msgReceived from " + addr + ", id=" + msgId);
        }

        // handle the query
        private void handleQuery() {

            // Merging and serializing under the lock keeps handlers and the aging sweep from
            // changing the maps mid-write.
            synchronized (lock) {
                merge();
                log.info("query from " + socket.getRemoteSocketAddress());
                try {
                    // The response holds the live maps themselves, and the same response map is
                    // reused for every query on this connection.
                    response.put("network", brokers);
                    response.put("messages", msgPaths);

                    log.info("Query response: " + response);

                    os.writeObject(response);
                    os.flush();
                    // reset clears the stream's handle table; without it, later writes of the same
                    // map objects would go out as back-references and the client would see its
                    // first snapshot again.
                    os.reset();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // merge entries with same routing path
        private void merge() {
            // A path is marked when another starts at the same address and holds all its
            // addresses, in any order; e.g. for A,B and A,B,C the A,B message is removed. Of two
            // paths with equal contents, the later entry is removed.
            Map<String, ConcurrentLinkedQueue<InetSocketAddress>> replica = new HashMap<String, ConcurrentLinkedQueue<InetSocketAddress>>();
            System.out.println("casting to array from msgPaths");
            Vector<Entry<String, ConcurrentLinkedQueue<InetSocketAddress>>> entries = new Vector<Entry<String, ConcurrentLinkedQueue<InetSocketAddress>>>();
            // Entries are copied into a Vector so pairs can be indexed, and msgPaths shrinks only
            // after the scan.
            entries.addAll(msgPaths.entrySet());
            System.out.println("before merge: " + entries.size());
            for (int i = 0; i < entries.size(); i++) {

                ConcurrentLinkedQueue<InetSocketAddress> curPath = entries.get(i).getValue();
                for (int j = i + 1; j < entries.size(); j++) {

                    if (curPath.peek().equals(entries.get(j).getValue().peek())
                            && curPath.containsAll(entries.get(j).getValue())) {
                        replica.put(entries.get(j).getKey(), entries.get(j).getValue());
                    } else if (curPath.peek().equals(entries.get(j).getValue().peek())
                            && entries.get(j).getValue().containsAll(curPath)) {
                        replica.put(entries.get(i).getKey(), curPath);
                    }
                }
            }

            // Removal waits until both loops finish; a key marked by several pairs appears once in
            // replica.
            for (Entry<String, ConcurrentLinkedQueue<InetSocketAddress>> en : replica.entrySet())
                msgPaths.remove(en.getKey());
            System.out.println("after merge:" + msgPaths.size());

        }

    }

}
