package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.microemu.RecordStoreManager;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/**
 * The rules the world jobs rest on: the map cache's space reservation and eviction, the hero's
 * step and wrap rules, and the menu router's navigation values.
 */
public class WorldRulesTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    /** An in-memory RMS whose free space is set by the test. */
    static final class SmallStore extends MemoryRecordStoreManager {
        int available = 100000;

        public int getSizeAvailable(RecordStoreImpl store) {
            return available;
        }
    }

    private RecordStoreManager realStore;

    /** Puts a SmallStore in the emulator for this test; restoreStore puts the real one back. */
    private SmallStore smallStore() {
        realStore = StubServerRule.emulator.getRecordStoreManager();
        SmallStore rms = new SmallStore();
        StubServerRule.emulator.setRecordStoreManager(rms);
        return rms;
    }

    @After
    public void restoreStore() {
        if (realStore != null) {
            StubServerRule.emulator.setRecordStoreManager(realStore);
        }
    }

    private static String[] stores() {
        String[] names = CacheStore.listStores("ll@");
        java.util.Arrays.sort(names);
        return names;
    }

    private static void store(String name, int bytes) {
        assertTrue(CacheStore.reserveSpace(name, bytes));
        CacheStore.writeRecord(name, new byte[bytes], 0);
    }

    @Test
    public void aNewMapStoreEvictsTheOldestStoresUntilItFits() throws Exception {
        SmallStore rms = smallStore();
        store("ll@1@1", 1000);
        store("ll@2@1", 1000);
        store("ll@3@1", 1000);
        assertEquals(1000, CacheStore.readRecord("ll@2@1", 0).length);
        rms.available = 500;
        // 1500 bytes: the two oldest stores go, the newest stays.
        assertTrue(CacheStore.reserveSpace("ll@4@1", 1500));
        assertArrayEquals(new String[] {"ll@3@1", "ll@4@1"}, stores());
        // More than every store together: nothing is evicted and the new store is dropped.
        assertFalse(CacheStore.reserveSpace("ll@5@1", 100000));
        assertArrayEquals(new String[] {"ll@3@1", "ll@4@1"}, stores());
        // A second reservation of a name starts it empty.
        rms.available = 100000;
        assertTrue(CacheStore.reserveSpace("ll@3@1", 10));
        assertNull(CacheStore.readRecord("ll@3@1", 0));
    }

    @Test
    public void aStoreWhoseNameBeginsAnothersLeavesThatOneInTheQueue() throws Exception {
        SmallStore rms = smallStore();
        // Version 1's name begins version 10's: each stays queued, so both can be evicted.
        store("ll@1@10", 1000);
        store("ll@1@1", 1000);
        rms.available = 500;
        assertTrue(CacheStore.reserveSpace("ll@2@1", 1500));
        assertArrayEquals(new String[] {"ll@2@1"}, stores());
    }

    @Test
    public void theHeroStepsAPixelStopsAtABlockedCellSlidesAndWrapsAtTheEdge() {
        SpriteMap map = new SpriteMap();
        map.mapWidth = 3;
        map.mapHeight = 3;
        map.pixelWidth = 3 * Widget.cellWidth;
        map.pixelHeight = 3 * Widget.cellHeight;
        map.blockedCells = new boolean[3][3];
        map.blockedCells[2][1] = true;
        // A 10 x 4 box, 5 px left of and 3 px above the point, in the middle cell.
        PathWalker hero = new PathWalker(54, 54, 4, 10, 5, 3);
        hero.moveInDirection(1, map);
        assertEquals(55, hero.posX);
        for (int i = 0; i < 30; i++) {
            hero.moveInDirection(1, map);
        }
        assertEquals(66, hero.posX);                  // the box ends at 71, the blocked cell starts at 72
        hero.moveInDirection(2, map);                 // right-down: x is blocked, y still moves
        assertEquals(66, hero.posX);
        assertEquals(55, hero.posY);
        // Left of x 0 the map wraps to its right edge (cell 2 of row 0 is free).
        hero.setPosition(0, 20);
        hero.moveInDirection(5, map);
        assertEquals(map.pixelWidth - 1, hero.posX);
        // Directions: only the signs count; 8 is "no move".
        assertEquals(0, hero.directionTo(map, hero.posX + 3, hero.posY - 2));
        assertEquals(4, hero.directionTo(map, hero.posX - 1, hero.posY + 9));
        assertEquals(8, hero.directionTo(map, hero.posX, hero.posY));
    }

    @Test
    public void menuDialogsPackTheirMenuAndOptionAndTheStartMenuHasNoBack() {
        StubServerRule.startClient();
        GameCanvas2 canvas = GameClient.mainMenu;
        canvas.onSoftRight();                         // the start menu (1) has no back: it stays
        assertEquals(1, canvas.currentMenu);
        GameClient.showMenu(71);
        StubServerRule.fire(10);                      // Авто-вход: confirm 9 of menu 71
        assertEquals(14, canvas.currentMenu);
        assertEquals(71000009, canvas.pendingTarget);
        GameClient.autoReconnect = false;
        canvas.onFire();                              // Да
        assertTrue(GameClient.autoReconnect);
        assertEquals(71, canvas.currentMenu);
    }
}
