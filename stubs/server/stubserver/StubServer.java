// Stand-in for the game's server, which is not rebuilt: speaks the client's own protocol on loopback, worked out from what the client writes and reads.
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in game server on loopback.
 * <p>
 * Game port 5190 (the first of the client's ports): frames of a 4-byte little-endian length, each
 * byte XOR 0x80, then a big-endian body starting with an int id; each request gets one reply
 * framed the same way, its body starting with an int reply code. Error port 54001: one writeUTF
 * string per connection, printed. Host {@code -Dstub.host=} (default 127.0.0.1). One account,
 * test/test. {@code -Dstub.verbose=true} prints every request id. {@code -Dstub.outdated=true}
 * answers the handshake as for an outdated client.
 * <p>
 * Start with {@code java -cp target/classes stubserver.StubServer}, or in-process with
 * {@link #start()} / {@link #stop()}.
 */
public final class StubServer {

    private static final int GAME_PORT = 5190;
    private static final int ERROR_PORT = 54001;
    private static ServerSocket gameSocket;
    private static ServerSocket errorSocket;
    private static final Set<Socket> clients = Collections.synchronizedSet(new HashSet<Socket>());
    private static volatile boolean verbose;

    /** Accounts by name, in registration order; all game state is guarded by STATE. */
    private static final Object STATE = new Object();
    private static final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private static final List<String> chat = new ArrayList<String>();
    /** Map object ranks (1200000/17): 0 free, 1 taken. */
    private static final int[] objectRanks = new int[GameData.OBJECT.length];

    private StubServer() {
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub server: game port " + GAME_PORT + ", error reports " + ERROR_PORT);
        Object forever = new Object();
        synchronized (forever) {
            while (true) {
                forever.wait();
            }
        }
    }

    /** Binds both ports and returns; the accept and connection threads are daemons. */
    public static synchronized void start() throws IOException {
        if (gameSocket != null) {
            return;
        }
        verbose = Boolean.getBoolean("stub.verbose");
        InetAddress host = InetAddress.getByName(System.getProperty("stub.host", "127.0.0.1"));
        synchronized (STATE) {
            accounts.clear();
            chat.clear();
            Arrays.fill(objectRanks, 0);
            addAccount("test", "test");
            Account npc = addAccount(GameData.NPC_NAME, "");  // the stand-in hero on the map
            npc.x = GameData.px(GameData.NPC_CELL[0]);
            npc.y = GameData.px(GameData.NPC_CELL[1]);
        }
        gameSocket = bind(host, GAME_PORT);
        try {
            errorSocket = bind(host, ERROR_PORT);
        } catch (IOException e) {
            gameSocket.close();
            gameSocket = null;
            throw e;
        }
        final ServerSocket game = gameSocket;
        final ServerSocket errors = errorSocket;
        daemon("stub-accept-game", new Runnable() {
            public void run() {
                acceptLoop(game, true);
            }
        });
        daemon("stub-accept-errors", new Runnable() {
            public void run() {
                acceptLoop(errors, false);
            }
        });
    }

    /** Closes the listening sockets and every open connection. */
    public static synchronized void stop() {
        closeQuietly(gameSocket);
        closeQuietly(errorSocket);
        gameSocket = null;
        errorSocket = null;
        Socket[] open;
        synchronized (clients) {
            open = clients.toArray(new Socket[0]);
            clients.clear();
        }
        for (Socket s : open) {
            closeQuietly(s);
        }
    }

    /** Where the server has the named player's hero (map poll, fights): {x, y}, or null. */
    public static int[] heroPosition(String name) {
        synchronized (STATE) {
            Account a = accounts.get(name);
            return a == null ? null : new int[] {a.x, a.y};
        }
    }

    private static ServerSocket bind(InetAddress host, int port) throws IOException {
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(host, port));
        return socket;
    }

    private static void daemon(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException ignored) {
        }
    }

    private static void acceptLoop(ServerSocket server, final boolean game) {
        while (!server.isClosed()) {
            final Socket socket;
            try {
                socket = server.accept();
            } catch (IOException e) {
                return;
            }
            clients.add(socket);
            if (server.isClosed()) {                  // stop() ran while this one was accepted
                clients.remove(socket);
                closeQuietly(socket);
                return;
            }
            daemon(game ? "stub-game-client" : "stub-error-report", new Runnable() {
                public void run() {
                    try {
                        if (game) {
                            serve(socket);
                        } else {
                            System.out.println("[client error report] " + new DataInputStream(socket.getInputStream()).readUTF());
                        }
                    } catch (EOFException ignored) {
                    } catch (IOException e) {
                        if (!socket.isClosed()) {
                            System.out.println("stub server: connection ended: " + e);
                        }
                    } finally {
                        clients.remove(socket);
                        closeQuietly(socket);
                    }
                }
            });
        }
    }

    // ---------------------------------------------------------------- framing

    private static int readLength(InputStream in) throws IOException {
        int length = 0;
        for (int k = 0; k < 4; k++) {
            int b = in.read();
            if (b < 0) {
                throw new EOFException();
            }
            length |= (b ^ 0x80) << (8 * k);
        }
        return length;
    }

    private static void writeFrame(OutputStream out, byte[] body) throws IOException {
        byte[] frame = new byte[4 + body.length];
        for (int k = 0; k < 4; k++) {
            frame[k] = (byte) (((body.length >> (8 * k)) & 0xFF) ^ 0x80);
        }
        System.arraycopy(body, 0, frame, 4, body.length);
        out.write(frame);
        out.flush();
    }

    /** One request, one reply, in order, until the client closes the socket. */
    private static void serve(Socket socket) throws IOException {
        socket.setTcpNoDelay(true);
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        Session session = new Session();
        while (true) {
            int length = readLength(in);
            if (length < 4 || length > 10000000) {
                throw new IOException("bad request length " + length);
            }
            byte[] body = new byte[length];
            new DataInputStream(in).readFully(body);
            DataInputStream request = new DataInputStream(new ByteArrayInputStream(body));
            int id = request.readInt();
            if (verbose) {
                System.out.println("stub server: request " + id);
            }
            byte[] reply;
            try {
                reply = answer(session, id, request);
            } catch (EOFException e) {
                System.out.println("stub server: request " + id + " shorter than expected; replying " + (id + 1));
                reply = new GameData.Out(id + 1).bytes();
            }
            writeFrame(out, reply);
        }
    }

    // ---------------------------------------------------------------- state

    /** Per connection: the logged-in account, the chat read position and the running battle. */
    private static final class Session {
        Account account;
        int chatRead;
        /** The fight asked for (1300000), then running (1300011) until 1600000 (see Battle). */
        Battle battle;
        /** Map poll (1400000): notices for the map, and the crystal count last sent (-1: none yet). */
        final List<String> notices = new ArrayList<String>();
        int crystalsSent = -1;
    }

    private static Account addAccount(String name, String password) {
        Account a = new Account(accounts.size() + 1, name, password);
        accounts.put(name, a);
        return a;
    }

    private static Account hero(Session s) {
        if (s.account == null) {
            s.account = new Account(0, "\u0413\u043e\u0441\u0442\u044c", "");
        }
        return s.account;
    }

    private static byte[] heroReply(Session s, int code) throws IOException {
        GameData.Out o = new GameData.Out(code);
        GameData.hero(o, hero(s));
        return o.bytes();
    }

    /** Pays cost crystals: reply id+1 + Hero, or id+2 when the hero has too few. */
    private static byte[] pay(Session s, int id, int cost) throws IOException {
        Account a = hero(s);
        if (cost < 0 || cost > a.crystals) {
            return new GameData.Out(id + 2).bytes();
        }
        a.crystals -= cost;
        return heroReply(s, id + 1);
    }

    /** The chat lines the session has not read yet, counted by a short in a battle turn, else by an int. */
    private static void unreadChat(Session s, GameData.Out o, boolean battleTurn) throws IOException {
        int n = chat.size() - s.chatRead;
        if (battleTurn) {
            o.writeShort(n);
        } else {
            o.writeInt(n);
        }
        for (int i = s.chatRead; i < chat.size(); i++) {
            o.writeUTF(chat.get(i));
        }
        s.chatRead = chat.size();
    }

    private static int indexOf(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    // ---------------------------------------------------------------- requests

    private static byte[] answer(Session s, int id, DataInputStream in) throws IOException {
        synchronized (STATE) {
            return answerLocked(s, id, in);
        }
    }

    private static byte[] answerLocked(Session s, int id, DataInputStream in) throws IOException {
        GameData.Out o;
        switch (id) {
            case 8000000:                             // handshake; -Dstub.outdated=true refuses every client as outdated
                return new GameData.Out(GameData.VERSION.equals(in.readUTF()) && !Boolean.getBoolean("stub.outdated") ? 1 : 2).bytes();
            case 1000000:
                return data(in);
            case 1100000:
                return login(s, in);
            case 1100010:
                return register(s, in);
            case 1200000:
                return world(s, in);
            case 1400000:
                return mapPoll(s, in);
            case 1421000: {                           // chat line / poll
                String text = in.readUTF();
                if (text.length() > 0) {
                    chat.add(hero(s).name + ": " + text);
                }
                o = new GameData.Out(1421001);
                o.writeBoolean(false);                // no status text
                o.writeBoolean(true);                 // inSession
                unreadChat(s, o, false);
                if (text.length() > 0) {             // a stand-in player answers: the next poll brings it
                    chat.add("\u0421\u0442\u0440\u0430\u0436: \u0441\u043b\u044b\u0448\u0443 \u0442\u0435\u0431\u044f, " + hero(s).name + "!");
                }
                return o.bytes();
            }
            case 4500000: {                           // chat channel
                int slot = in.readInt();
                String status;
                if (slot == 8) {
                    status = "\u041f\u0440\u0438\u0432\u0430\u0442: " + in.readUTF();
                } else if (slot == 4) {
                    status = "\u041f\u0440\u0438\u0432\u0430\u0442: #" + in.readInt();
                } else {
                    status = "\u041a\u0430\u043d\u0430\u043b " + slot;
                }
                o = new GameData.Out(4500001);
                o.writeUTF(status);
                return o.bytes();
            }
            case 4630000: {                           // player info
                int playerId = in.readInt();
                Account who = byId(playerId);
                o = new GameData.Out(4630001);
                o.writeUTF(playerName(playerId));
                o.writeUTF("");                       // clan
                o.writeInt(who != null ? who.level : 1);
                o.writeInt(who != null ? who.kills * 10 : 0);
                o.writeBoolean(who != null);          // online
                o.utfs("\u0423\u0440\u043e\u0432\u0435\u043d\u044c " + (who != null ? who.level : 1));
                o.writeUTF(who != null ? "\u0412 \u0438\u0433\u0440\u0435" : "\u041d\u0435 \u0432 \u0438\u0433\u0440\u0435");
                return o.bytes();
            }
            case 1408000:                             // exit
                return new GameData.Out(1408001).bytes();
            case 1300000:
                return fight(s, in);
            case 1310000:                             // connect to battle: army, no timer
                if (s.battle == null) {
                    return new GameData.Out(1310002).bytes();
                }
                o = new GameData.Out(1310001);
                s.battle.army(o, hero(s));
                o.writeBoolean(false);
                return o.bytes();
            case 1300010:                             // start battle
            case 1321000:                             // join battle
                if (s.battle == null || s.battle.startWall >= 0) {
                    return new GameData.Out(id == 1300010 ? 1300012 : 1321002).bytes();
                }
                s.battle.start();
                o = new GameData.Out(1300011);
                s.battle.snapshot(o);
                return o.bytes();
            case 1320000:                             // resume battle
                if (s.battle == null || s.battle.startWall < 0 || s.battle.finished) {
                    return new GameData.Out(1320002).bytes();
                }
                s.battle.catchUp();
                o = new GameData.Out(1320001);
                o.writeInt(hero(s).x);
                o.writeInt(hero(s).y);
                s.battle.army(o, hero(s));
                s.battle.snapshot(o);
                return o.bytes();
            case 1300100: {                           // battle turn: orders in, the model's commands out
                if (in.readBoolean()) {
                    chat.add(hero(s).name + ": " + in.readUTF());
                }
                Battle b = s.battle;
                if (b == null || b.startWall < 0 || b.finished) {
                    o = new GameData.Out(1300111);
                    o.writeInt(0);                    // no commands
                    return o.bytes();
                }
                b.catchUp();
                b.orders(in);
                if (b.over()) {                       // end of battle: 1300110 won, 1300111 lost or fled
                    b.finished = true;
                    o = new GameData.Out(b.result == Battle.RESULT_WON ? 1300110 : 1300111);
                    b.drain(o);
                    return o.bytes();
                }
                o = new GameData.Out(1300101);
                unreadChat(s, o, true);
                b.drain(o);
                return o.bytes();
            }
            case 1300200:                             // flee
                if (s.battle != null) {
                    s.battle.flee();
                }
                return new GameData.Out(1300201).bytes();
            case 1500000:                             // battle results
                if (s.battle == null) {
                    return new GameData.Out(1500002).bytes();
                }
                o = new GameData.Out(1500001);
                s.battle.result(o);
                return o.bytes();
            case 1600000:
                return finishBattle(s);
            case 4620000: {                           // battle record: id, name
                int record = in.readInt();
                in.readUTF();
                return Battle.replay(hero(s), record);
            }
            case 1300020: {                           // refuse the fight (menu 6): 1300021 + Hero, 1300022 not allowed
                Battle b = s.battle;
                if (b == null || b.startWall >= 0 || !(b.freeRetreat || b.paidRetreat && hero(s).crystals > 0)) {
                    return new GameData.Out(1300022).bytes();
                }
                if (!b.freeRetreat) {
                    hero(s).crystals--;
                }
                s.battle = null;
                return heroReply(s, 1300021);
            }
            case 4100000:                             // leave the map
            case 4621000:                             // leave a replay
            case 4622000:                             // replay ping: not paused
            case 1454000:                             // SMS sent
            case 1452000:
            case 6600000:
            case 7920000:
            case 7930000:
                return new GameData.Out(id + 1).bytes();
            // ---- id+1 plus the hero record
            case 4450000:
            case 4480000:
            case 4490000:
            case 4404000:
            case 4402000:
            case 4405000:
            case 4490010:
            case 4491000:
            case 4460000:
            case 1458000:
                return heroReply(s, id + 1);
            case 4670000:                             // new password
                hero(s).password = in.readUTF();
                return heroReply(s, id + 1);
            case 1402000: {                           // skill up
                int skill = in.readInt();
                Account a = hero(s);
                if (skill >= 0 && skill < a.skills.length && a.skills[skill] < 4) {
                    a.skills[skill]++;
                }
                return heroReply(s, id + 1);
            }
            // ---- crystal purchases: id+1 + hero, id+2 too few crystals
            case 1455000:
                return pay(s, id, 10);
            case 1456000: {                           // n crystals for n x roundTime gold
                int n = in.readInt();
                if (n >= 0 && n <= hero(s).crystals) {
                    hero(s).gold += n * GameData.GOLD_PER_CRYSTAL;
                }
                return pay(s, id, n);
            }
            case 1457000:
                return pay(s, id, 20);
            case 1457100:
                return pay(s, id, 15);
            case 1457200: {                           // class change
                int rank = in.readInt();
                if (rank >= 0 && rank < GameData.CHARACTERS.length && hero(s).crystals >= 30) {
                    hero(s).character = rank;
                }
                return pay(s, id, 30);
            }
            case 1457300:
                return pay(s, id, 25);
            case 4675000:
                return pay(s, id, 15);
            case 4650000:
                return pay(s, id, 20);
            case 6200000: {
                int n = in.readInt();
                int index = in.readByte();
                return pay(s, id, n * (index == 1 ? 25 : 10));
            }
            case 6201000:
                return pay(s, id, in.readInt() * 10);
            case 6300000:
                return pay(s, id, in.readInt() * 20);
            case 4480010:
                return pay(s, id, in.readInt());
            case 7800000:
                o = new GameData.Out(7800001);
                o.writeUTF("\u041a\u0440\u0438\u0441\u0442\u0430\u043b\u043b\u044b \u043d\u0430 \u0442\u0435\u0441\u0442\u043e\u0432\u043e\u043c \u0441\u0435\u0440\u0432\u0435\u0440\u0435 \u043d\u0435 \u043f\u0440\u043e\u0434\u0430\u044e\u0442\u0441\u044f.");
                return o.bytes();
            case 7810000:                             // SMS offers: none
                o = new GameData.Out(7810001);
                o.writeInt(0);
                return o.bytes();
            // ---- clans
            case 4410000:                             // not in a clan
                o = new GameData.Out(4410001);
                o.writeBoolean(false);
                return o.bytes();
            case 6400000:
                o = new GameData.Out(6400001);
                o.writeInt(1);
                o.writeBoolean(false);
                o.writeUTF("\u0421\u0442\u0440\u0430\u0436\u0438");
                o.writeUTF("\u0423\u0440\u043e\u0432\u0435\u043d\u044c 1, 3 \u0438\u0433\u0440\u043e\u043a\u0430");
                return o.bytes();
            case 8210000:
                o = new GameData.Out(8210001);
                o.writeInt(1);
                o.writeInt(1);
                o.writeUTF("\u0421\u0442\u0440\u0430\u0436\u0438");
                o.writeBoolean(true);
                o.writeUTF("\u0423\u0440\u043e\u0432\u0435\u043d\u044c 1");
                return o.bytes();
            case 8220000:
                o = new GameData.Out(8220001);
                o.writeUTF("\u0421\u0442\u0440\u0430\u0436\u0438");
                o.writeUTF("\u041a\u043b\u0430\u043d \u0442\u0435\u0441\u0442\u043e\u0432\u043e\u0433\u043e \u0441\u0435\u0440\u0432\u0435\u0440\u0430");
                o.writeInt(1);
                o.writeUTF("\u0413\u043b\u0430\u0432\u0430");
                o.writeUTF("\u0423\u0440\u043e\u0432\u0435\u043d\u044c 5");
                return o.bytes();
            case 4490030:
                o = new GameData.Out(4490031);
                for (int i = 0; i < 8; i++) {
                    o.writeBoolean(false);
                }
                o.writeUTF("");
                o.writeUTF("");
                o.writeUTF("");
                return o.bytes();
            case 4490040:
                in.readInt();
                o = new GameData.Out(4490041);
                o.writeInt(in.readInt());
                return o.bytes();
            case 4200000:
                o = new GameData.Out(4200001);
                o.writeUTF("\u0421\u043f\u0438\u0441\u043e\u043a \u043f\u0443\u0441\u0442");
                o.utfs();
                return o.bytes();
            // ---- market
            case 3110000:
            case 3110100:
            case 3110300:
                o = new GameData.Out(id + 1);
                o.writeInt(2);
                o.writeUTF("\u0417\u0435\u043b\u044c\u0435");
                o.writeUTF("\u041b\u0435\u0447\u0438\u0442 20");
                o.writeInt(1);
                o.writeInt(1);
                o.writeInt(10);
                o.writeUTF("\u041c\u0435\u0447");
                o.writeUTF("\u0423\u0440\u043e\u043d +5");
                o.writeInt(1);
                o.writeInt(2);
                o.writeInt(50);
                return o.bytes();
            case 3110200:
                o = new GameData.Out(3110201);
                o.writeUTF("\u0420\u044b\u043d\u043e\u043a");
                o.writeUTF("\u0422\u043e\u0432\u0430\u0440\u044b \u0442\u0435\u0441\u0442\u043e\u0432\u043e\u0433\u043e \u0441\u0435\u0440\u0432\u0435\u0440\u0430.");
                o.writeUTF("");
                return o.bytes();
            case 3110500:
            case 3110600: {
                in.readInt();
                int item = in.readInt();
                int price = item == 2 ? 50 : 10;
                Account a = hero(s);
                if (id == 3110500 && a.gold < price) {
                    return new GameData.Out(id + 2).bytes();
                }
                a.gold += id == 3110500 ? -price : price / 2;
                return heroReply(s, id + 1);
            }
            default:
                System.out.println("stub server: unknown request " + id + ", replying " + (id + 1));
                return new GameData.Out(id + 1).bytes();
        }
    }

    /**
     * 1400000 (bool extended, bool pathChanged, path: short n, n x (short x, short y, int ms)): the
     * hero's last point becomes the account position. Reply 1400001 + the other heroes on the map
     * (the stand-in hero {@link GameData#NPC_NAME}: short id, short base -1, int, short, int, short,
     * short, bool, byte region -1, int, path of one point, and name + title when extended) + one
     * payload: 2 the crystal count when it changed (first poll included), else 1 the next notice
     * (text, ms), else -1 (nothing).
     */
    private static byte[] mapPoll(Session s, DataInputStream in) throws IOException {
        Account a = hero(s);
        boolean extended = in.readBoolean();
        in.readBoolean();
        short points = in.readShort();
        for (int i = 0; i < points; i++) {
            a.x = in.readShort();
            a.y = in.readShort();
            in.readInt();
        }
        GameData.Out o = new GameData.Out(1400001);
        Account npc = accounts.get(GameData.NPC_NAME);
        boolean shown = npc != a;
        o.writeInt(shown ? 1 : 0);                    // map records: the other heroes
        if (shown) {
            o.writeShort(npc.id);
            o.writeShort(-1);                         // a full record
            o.writeInt(0);
            o.writeShort(npc.level);
            o.writeInt(0);
            o.writeShort(0);
            o.writeShort(0);
            o.writeBoolean(false);
            o.writeByte(-1);                          // no region (no slot byte)
            o.writeInt(0);
            o.writeShort(1);                          // path: where he stands
            o.writeShort(npc.x);
            o.writeShort(npc.y);
            o.writeInt(0);
            if (extended) {
                o.writeUTF(npc.name);
                o.writeUTF("");
            }
        }
        boolean changed = a.crystals != s.crystalsSent;
        s.crystalsSent = a.crystals;
        if (changed) {
            o.writeInt(2);
            o.writeInt(a.crystals);
        } else if (!s.notices.isEmpty()) {
            o.writeInt(1);
            o.writeUTF(s.notices.remove(0));
            o.writeInt(4000);
        } else {
            o.writeInt(-1);
        }
        return o.bytes();
    }

    /** 1000000: the data download, by sub-id. */
    private static byte[] data(DataInputStream in) throws IOException {
        int sub = in.readInt();
        GameData.Out o = new GameData.Out(1000001);
        switch (sub) {
            case 10:
                o.writeInt(GameData.DATA_ID);
                break;
            case 13:
                GameData.smallFont(o);
                break;
            case 1:
                GameData.skills(o);
                break;
            case 3:
                GameData.constants(o);
                break;
            case 900:
            case 910:
            case 920:
            case 930:
            case 940:
            case 950:
                in.readInt();                         // the client's graphics setting
                in.readInt();                         // the page: only page 0, as the reply says one page
                GameData.graphicsPage(o, sub);
                break;
            case 960:
                GameData.characters(o);
                break;
            case 961:
                GameData.bodies(o);
                break;
            case 962:
                GameData.decorations(o);
                break;
            case 963:
                GameData.lands(o);
                break;
            case 964:
                GameData.heads(o);
                break;
            case 965:
                GameData.creatures(o);
                break;
            case 71:
                GameData.worldMap(o);
                break;
            default:                                  // 11 and anything else: code only
                break;
        }
        return o.bytes();
    }

    /** 1100000: 1100001 [int] on success, 1100002 [int 2 unknown name / 3 wrong password]. */
    private static byte[] login(Session s, DataInputStream in) throws IOException {
        String name = in.readUTF();
        String password = in.readUTF();
        Account a = accounts.get(name);
        if (a == null || !a.password.equals(password)) {
            GameData.Out o = new GameData.Out(1100002);
            o.writeInt(a == null ? 2 : 3);
            return o.bytes();
        }
        s.account = a;
        s.chatRead = Math.max(0, chat.size() - 10);
        s.notices.add("\u0414\u043e\u0431\u0440\u043e \u043f\u043e\u0436\u0430\u043b\u043e\u0432\u0430\u0442\u044c \u0432 \u041f\u0440\u0435\u0434\u0435\u043b, " + a.name + "!");
        GameData.Out o = new GameData.Out(1100001);
        o.writeInt(a.id);
        return o.bytes();
    }

    /**
     * 1100010: a new name \u2192 1100011 (registered, logged in); a taken name with the same password \u2192
     * 1100012 + the name (already yours, logged in); a taken name otherwise \u2192 1100013; an empty name
     * \u2192 1100014.
     */
    private static byte[] register(Session s, DataInputStream in) throws IOException {
        String name = in.readUTF();
        String password = in.readUTF();
        in.readInt();
        in.readInt();                                 // energy
        int rank = in.readInt();                      // class
        if (name.trim().length() == 0) {
            return new GameData.Out(1100014).bytes();
        }
        Account a = accounts.get(name);
        if (a != null) {
            if (!a.password.equals(password)) {
                return new GameData.Out(1100013).bytes();
            }
            s.account = a;
            GameData.Out o = new GameData.Out(1100012);
            o.writeUTF(a.name);
            return o.bytes();
        }
        a = addAccount(name, password);
        if (rank >= 0 && rank < GameData.CHARACTERS.length) {
            a.character = rank;
        }
        s.account = a;
        return new GameData.Out(1100011).bytes();
    }

    /** 1200000: world entry (0) and its parts. */
    private static byte[] world(Session s, DataInputStream in) throws IOException {
        int sub = in.readInt();
        GameData.Out o = new GameData.Out(1200001);
        Account a = hero(s);
        switch (sub) {
            case 1:
                o.writeInt(a.x);
                o.writeInt(a.y);
                o.writeInt(1);                        // worldId
                GameData.hero(o, a);
                break;
            case 10:
                o.writeUTF(GameData.MAP_KEY);
                o.writeInt(GameData.MAP_VERSION);
                break;
            case 11:
                o.writeLong(GameData.mapSum());
                break;
            case 2:
                GameData.stage1(o);
                break;
            case 3:
                GameData.stage2(o);
                break;
            case 4:
                GameData.stage3(o);
                break;
            case 5:
                GameData.stage4(o);
                break;
            case 6:
                GameData.stage5(o);
                break;
            case 8:
                GameData.stage7(o);
                break;
            case 17:
                GameData.stage16(o, objectRanks);
                break;
            case 9:
                GameData.townInfo(o, a);
                break;
            case 7:
                GameData.stage6(o);
                break;
            default:                                  // 0 and anything else: code only
                break;
        }
        return o.bytes();
    }

    /**
     * 1300000 (UTF target, int tx, ty, own x, own y): a mob label \u2192 1300001 (battle); a free map
     * object \u2192 1300004 + 3 ints + Hero (taken at once), or 1300001 for a guarded one (Battle.GUARDED:
     * its garrison fights, and the fight cannot be refused); another player ("F"/"P" + name, "IF"/"IP"
     * + id) \u2192 1300001 (may be refused for a crystal); "ClanWar", taken objects and the rest \u2192 1300002.
     */
    private static byte[] fight(Session s, DataInputStream in) throws IOException {
        String target = in.readUTF();
        in.readInt();
        in.readInt();
        Account a = hero(s);
        a.x = in.readInt();
        a.y = in.readInt();
        int mob = indexOf(GameData.MOB_NAME, target);
        if (mob >= 0) {
            s.battle = Battle.mob(a, mob);
            return new GameData.Out(1300001).bytes();
        }
        int object = indexOf(GameData.OBJECT_NAME, target);
        if (object >= 0 && objectRanks[object] == 0 && object == Battle.GUARDED) {
            s.battle = Battle.garrison(a, target, object);
            return new GameData.Out(1300001).bytes();
        }
        if (object >= 0 && objectRanks[object] == 0) {
            objectRanks[object] = 1;
            a.gold += GameData.OBJECT_REWARD;
            a.experience += 10;
            GameData.Out o = new GameData.Out(1300004);
            o.writeInt(0);                            // allyDelta
            o.writeInt(1);                            // waveCount
            o.writeInt(1);                            // enemyCount
            GameData.hero(o, a);
            return o.bytes();
        }
        String player = target.startsWith("IF") || target.startsWith("IP") ? playerName(Integer.parseInt(target.substring(2)))
                : target.startsWith("F") || target.startsWith("P") ? target.substring(1) : null;
        if (player != null && !player.equals(a.name)) {  // another player: their hero
            Account other = accounts.get(player);
            s.battle = Battle.player(a, player, other != null ? other.character : 0);
            return new GameData.Out(1300001).bytes();
        }
        return new GameData.Out(1300002).bytes();
    }

    private static Account byId(int id) {
        for (Account a : accounts.values()) {
            if (a.id == id) {
                return a;
            }
        }
        return null;
    }

    /** The name of the player with this id (player cards, the IF/IP fight targets). */
    private static String playerName(int id) {
        Account a = byId(id);
        return a != null ? a.name : "\u0418\u0433\u0440\u043e\u043a " + id;
    }

    /**
     * 1600000: 1600001 + Hero + return x, y after a win (bounty, experience, a kill, the hero's hit
     * points left); 1600002 after a loss or fleeing. A fought battle is kept as a battle record.
     */
    private static byte[] finishBattle(Session s) throws IOException {
        Account a = hero(s);
        Battle b = s.battle;
        s.battle = null;
        if (b != null && b.startWall >= 0) {
            b.store(a.name);
        }
        if (b == null || b.result != Battle.RESULT_WON) {
            return new GameData.Out(1600002).bytes();
        }
        a.gold += b.bounty;
        a.experience += 25;
        a.kills++;
        a.hp = Math.max(1, b.heroHp());
        Battle.Unit hero = b.find(1);                 // the hero stays where his unit ended the fight
        if (hero != null) {
            a.x = (int) hero.x;
            a.y = hero.y;
        }
        if (b.stage == 1) {                           // a guarded object won is taken
            objectRanks[b.index] = 1;
        }
        if (a.experience >= a.level * 100) {
            a.level++;
        }
        GameData.Out o = new GameData.Out(1600001);
        GameData.hero(o, a);
        o.writeInt(a.x);
        o.writeInt(a.y);
        return o.bytes();
    }
}
