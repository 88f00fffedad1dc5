/*
 * Round-trips the settings record through the record store. The first test sets the client's
 * static settings, saves them, and reads record 1 field by field in the order saveSettings writes
 * them. It then overwrites those fields and checks that loadSettings restores them. The second
 * test plants an old-format record plus three extra records, and checks that loading keeps the
 * name but leaves a single record rewritten in the current format.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Rule;
import org.junit.Test;

/** Record 1 of store NewFOWOL: the settings (format 30016), written by saveSettings, read by loadSettings. */
public class SettingsRecordTest {

    @Rule
    public StubServerRule server = new StubServerRule();

    @Test
    public void saveSettingsWritesFormat30016PaddedTo2048BytesAndLoadSettingsReadsItBack() throws Exception {
        // Each field gets a distinct value, so a field read at the wrong offset shows up as a
        // mismatch.
        GameClient.portIndex = 5190;
        GameClient.viewWidth = 176;
        GameClient.viewHeight = 208;
        GameClient.serverId = 8;
        GameClient.playerName = "hero";
        GameClient.autoReconnect = false;
        GameClient.savedToken = "token";
        GameClient.volume = 3;
        GameClient.languageId = 2;
        GameClient.musicOn = false;
        GameClient.gameMode = 0;
        GameClient.viewMode = 0;
        GameClient.friends.removeAllElements();
        GameClient.friends.addElement(new SavedLogin("hero", 1234L));
        // The argument lands in the dayCounter slot; the 3 read back after the name is this value.
        GameClient.saveSettings(3);
        RecordStore store = RecordStore.openRecordStore(GameClient.getStoreName(), false);
        byte[] bytes = store.getRecord(1);
        store.closeRecordStore();
        // The record is padded to a fixed 2048 bytes, so zeros follow the last friend entry.
        assertEquals(2048, bytes.length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        assertEquals(30016, in.readInt());
        assertEquals(5190, in.readInt());
        assertEquals(176, in.readInt());
        assertEquals(208, in.readInt());
        assertEquals(8, in.readInt());
        assertEquals("hero", in.readUTF());
        assertEquals(3, in.readInt());                // dayCounter
        assertTrue(in.readBoolean());                 // notifyEnabled
        assertFalse(in.readBoolean());                // autoReconnect
        assertTrue(in.readBoolean());
        assertEquals("token", in.readUTF());
        assertEquals(3, in.readByte());               // volume
        in.skipBytes(4);                              // speed, mapType, weather, difficulty
        assertEquals(2, in.readByte());               // languageId (cache mode)
        assertFalse(in.readBoolean());                // inBattle
        assertFalse(in.readBoolean());                // musicOn
        assertEquals(0, in.readByte());               // gameMode
        assertEquals(0, in.readByte());               // viewMode
        // The friends list: a count, then a name and a long for each entry.
        assertEquals(1, in.readInt());
        assertEquals("hero", in.readUTF());
        assertEquals(1234L, in.readLong());

        // Each field now differs from what was saved, so every assertion after loadSettings proves
        // the value came from the record.
        GameClient.playerName = "";
        GameClient.savedToken = null;
        GameClient.autoReconnect = true;
        GameClient.dayCounter = 0;
        GameClient.languageId = 1;
        GameClient.musicOn = true;
        GameClient.friends.removeAllElements();

        GameClient.loadSettings();
        assertEquals("hero", GameClient.playerName);
        assertEquals("token", GameClient.savedToken);
        assertFalse(GameClient.autoReconnect);
        assertEquals(3, GameClient.dayCounter);
        assertEquals(2, GameClient.languageId);
        assertFalse(GameClient.musicOn);
        assertEquals(1, GameClient.friends.size());
    }

    @Test
    public void anOutdatedFormatDropsTheCachedServerData() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Format 30005 lacks the port int that 30016 writes after the format number, yet the name
        // must still come out as "old".
        out.writeInt(30005);
        out.writeInt(176);
        out.writeInt(208);
        out.writeInt(8);
        out.writeUTF("old");
        out.writeInt(3);
        RecordStore store = RecordStore.openRecordStore(GameClient.getStoreName(), true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        // Records 2 to 4 mimic cached server replies, which an outdated format must discard.
        for (int i = 2; i <= 4; i++) {
            store.addRecord(new byte[8], 0, 8);        // cached replies
        }
        store.closeRecordStore();

        GameClient.loadSettings();
        assertEquals("old", GameClient.playerName);
        store = RecordStore.openRecordStore(GameClient.getStoreName(), false);
        // Only record 1 survives, and it is rewritten with the current format number.
        assertEquals(1, store.getNumRecords());
        assertEquals(30016, new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt());
        store.closeRecordStore();
    }
}
