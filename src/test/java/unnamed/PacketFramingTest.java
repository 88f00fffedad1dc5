/*
 * Checks the client's packet framing against in-memory streams: connect swaps GameClient's private
 * socket streams by reflection, so sendPacket writes into a buffer and reads a prepared reply
 * frame. One test traces a well-formed 300-byte exchange byte by byte. One feeds three malformed
 * replies and expects the lost-connection dialog after each. One captures System.out to see an
 * error report arrive.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;

/**
 * GameClient.sendPacket's framing: a 4-byte length, little-endian, each byte XOR 0x80, then the
 * big-endian body; the reply framed the same way, 1..500000 bytes.
 */
public class PacketFramingTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * A fresh buffer for each test, since JUnit builds a new instance per test method; it collects
     * everything sendPacket writes.
     */
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();

    /** Puts the client's socket streams on the given reply bytes and a buffer for the request. */
    private void connect(byte[] reply) throws Exception {
        set("socketOut", sent);
        set("socketIn", new ByteArrayInputStream(reply));
    }

    private static void set(String field, Object value) throws Exception {
        // Both socket fields are static, so the value is set with a null target once the field is
        // made accessible.
        Field f = GameClient.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** A frame: length bytes (little-endian, XOR 0x80), then the body: int code, then zeros. */
    private static byte[] frame(int length, int code, int bodyBytes) {
        byte[] frame = new byte[4 + bodyBytes];
        for (int k = 0; k < 4; k++) {
            // Byte k holds bits 8k..8k+7 of the length; for 300 (0x12C) that gives 2C 01 00 00,
            // which XOR 0x80 turns into AC 81 80 80.
            frame[k] = (byte) (((length >> (8 * k)) & 0xFF) ^ 0x80);
        }
        // Bodies shorter than 4 bytes stay all zero, as the empty reply needs.
        if (bodyBytes >= 4) {
            frame[4] = (byte) (code >> 24);
            frame[5] = (byte) (code >> 16);
            frame[6] = (byte) (code >> 8);
            frame[7] = (byte) code;
        }
        return frame;
    }

    private static Packet request() throws Exception {
        Packet packet = new Packet();
        packet.writeInt(1000000);
        packet.output.write(new byte[296]);           // 300-byte body
        return packet;
    }

    @Test
    public void requestAndReplyCarryTheirLengthLittleEndianXor0x80() throws Exception {
        connect(frame(300, 1000001, 300));
        Packet packet = request();
        assertTrue(GameClient.sendPacket(packet));
        byte[] bytes = sent.toByteArray();
        // The request body is 300 bytes (a 4-byte int plus 296 zeros), so its prefix is the AC 81
        // 80 80 traced in frame, and the total is 4 + 300.
        assertArrayEquals(new byte[] {(byte) 0xAC, (byte) 0x81, (byte) 0x80, (byte) 0x80}, Arrays.copyOf(bytes, 4));
        assertEquals(304, bytes.length);
        assertEquals(0x00, bytes[4]);                 // body: int 1000000 = 00 0F 42 40
        assertEquals(0x0F, bytes[5]);
        assertEquals(1000001, packet.input.readInt());
        // The reply code took 4 of the 300 body bytes, leaving 296 unread.
        assertEquals(296, packet.input.available());
    }

    @Test
    public void aBadReplyFailsTheRequestWithTheLostConnectionDialog() throws Exception {
        StubServerRule.startClient();
        byte[][] replies = {
            frame(0, 0, 0),                           // empty
            frame(500001, 1000001, 8),                // longer than 500000
            frame(300, 1000001, 100),                 // the stream ends inside the body
        };
        for (byte[] reply : replies) {
            connect(reply);
            // Reset before each reply, so the check on menu 14 shows a new switch to the dialog
            // and not the state left by the previous case.
            GameClient.mainMenu.currentMenu = 1;
            assertFalse(GameClient.sendPacket(request()));
            assertEquals(14, GameClient.mainMenu.currentMenu);
            assertEquals(21, GameClient.mainMenu.pendingTarget);
            assertTrue(GameClient.mainMenu.headerText.startsWith("Соединение с сервером потеряно"));
        }
    }

    @Test
    public void anErrorReportReachesTheReportPort() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            GameClient.playerName = "test";
            GameClient.logError("Can't send SMS", true, false, null);
            String report = "[client error report] test || newgameclient053 || Can't send SMS";
            // Polls up to 100 times at 20 ms, about two seconds, because the report arrives
            // asynchronously; the finally block restores System.out even when the assertion fails.
            for (int i = 0; i < 100 && !printed.toString("UTF-8").contains(report); i++) {
                Thread.sleep(20);                     // the stand-in prints what its report port read
            }
            assertTrue(printed.toString("UTF-8").contains(report));
        } finally {
            System.setOut(out);
        }
    }
}
