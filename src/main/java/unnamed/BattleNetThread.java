/*
 * Runs the battle exchange on a background thread, one pass at a time, until the static running
 * flag goes false. Each pass first handles the periodic poll and pause state. While a current
 * Balance exists, it then gets a reply in one of two ways: in a network battle
 * (BattleScreen.firstBattle) it sends a request and reads the reply, and otherwise it reads
 * records from BattleScreen.savedStream. Unit records go into the Balance queue, and end codes
 * stop the loop and set BattleScreen.startPending and pendingStartTime. State is shared with
 * BattleScreen, GameClient and MessageForm through static fields, and launch starts a fresh
 * thread.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class BattleNetThread extends Thread {

  /**
   * Static, so it is shared by every instance; the loop checks it only at the top of each pass, so
   * clearing it stops the thread after the current pass.
   */
  public static boolean running = false;

  /**
   * Replaced on each launch.
   */
  public static BattleNetThread instance;

  public final void run() {
    running = true;
    System.currentTimeMillis();
    // Zeroing startTime makes the first 20-second check pass at once, because the current time
    // minus 0 is far above 20000.
    BattleScreen.startTime = 0L;
    while (running)  {
      // Records the step reached in this pass so that the outer handler can log where an exception
      // came from.
      int phase = 0;
      try {
        phase = 1;
        // Outside a network battle the server is polled every 20 seconds
        if (!BattleScreen.firstBattle && System.currentTimeMillis() - BattleScreen.startTime >= 20000L) {
          BattleScreen.startTime = System.currentTimeMillis();
          Packet packet = new Packet();
          try {
            packet.writeInt(4622000);
            GameClient.sendPacket(packet);
            int code = packet.input.readInt();
            // Reply 4622002 sets paused, and because this is outside a network battle, the next
            // block then ends the loop.
            if (code == 4622002) {
              BattleScreen.paused = true;
            }
          } finally {
            packet.close();
          }
        }
        if (BattleScreen.paused && !BattleScreen.firstBattle)  {
          running = false;
          BattleScreen.startPending = true;
          // Pending start is backdated by 200000 ms from now.
          BattleScreen.pendingStartTime = System.currentTimeMillis() - 200000L;
        }
        // Without a current Balance the pass does nothing but sleep.
        if (Balance.current() != null)  {
          int comm = 2;
          boolean success2 = false;
          DataInputStream dataInputStream = null;
          Packet replyPacket = null;
          // Set to 1 when the saved-stream queue is not empty, so this pass reads no unit records.
          int skipUnits = 0;
          phase = 3;
          if (BattleScreen.paused) {
            // A pause in a network battle sends 1300200 and clears paused. The reply goes through
            // the same reader below, and the loop warns once if a living controlled creature
            // shares the player's teamSide but has a different teamId.
            if (BattleScreen.firstBattle) {
              phase = 4;
              BattleScreen.paused = false;
              Packet packet = new Packet();
              packet.writeInt(1300200);
              GameClient.sendPacket(packet);
              success2 = packet.ok;
              dataInputStream = packet.input;
              replyPacket = packet;
              phase = 5;
              try {
                Creature aCreature[] = Balance.allCreatures();
                for(int k = 0; k < aCreature.length; k++) {
                  Creature creature = aCreature[k];
                  if(!creature.dead && creature.controlled && creature.teamSide==((Balance.current()).player.teamSide) && creature.teamId != ((Balance.current()).player.teamId)) {
                    GameClient.battleScreen.showMessage("Сбежать должны все", 4000);
                    break;
                  }
                }
              } catch (Exception ex) {
              }
              phase = 6;
            }
          } else {
            int j = 7;
            phase = 8;
            // Orders are drained on every unpaused pass, but only the network branch writes them
            // into a packet.
            Order orders[] = Balance.current().drainOutbox();
            if (BattleScreen.firstBattle) {
              phase = 9;
              Packet packet = new Packet();
              packet.writeInt(1300100);
              try {
                // Request body: a boolean, then statusText only if that boolean is true, then the
                // orders. Clearing dialogOpen releases a MessageForm worker that is spinning on
                // it.
                packet.output.writeBoolean (BattleScreen.dialogOpen);
                if(BattleScreen.dialogOpen) packet.output.writeUTF (BattleScreen.statusText);
                BattleScreen.dialogOpen = false;
              } catch (Exception ex) {
                GameClient.logError("Error in BattleTh2 " + ex.toString(),true,true,ex);
              }
              phase = 10;
              sendOrders(packet, orders);
              phase = 11;
              GameClient.sendPacket(packet);
              success2 = packet.ok;
              dataInputStream = packet.input;
              replyPacket = packet;
              phase = 12;
            } else {
              dataInputStream = BattleScreen.savedStream;
              int reading = 1;
              // Reads (int, code) pairs until code 1600 or 1700. Any other code is skipped and the
              // next pair is read.
              if (Balance.current().isQueueEmpty()) {
                do {
                  try {
                    dataInputStream.readInt();
                    switch (dataInputStream.readInt()) {
                    case 1600:
                      reading = 0;
                      success2 = true;
                      break;

                    case 1700:
                      success2 = false;
                      reading = 0;
                      running = false;
                      BattleScreen.startPending = true;
                      int remaining = dataInputStream.readInt();
                      // Example: remaining 5000 and gameTime 3000 start the next step 2000 ms from
                      // now. If gameTime passes remaining, Math.max clamps the delay to 0.
                      BattleScreen.pendingStartTime = System.currentTimeMillis() + Math.max(0, remaining - Balance.current().gameTime);
                      break;

                    default:
                        break;
                    }
                  }
                  catch (Exception ex)
                  {
                    // Any read failure, such as running off the end of the stream, ends the loop
                    // with a start pending now.
                    success2 = false;
                    reading = 0;
                    running = false;
                    BattleScreen.startPending = true;
                    BattleScreen.pendingStartTime = System.currentTimeMillis();
                  }
                } while (reading != 0);
              } else {
                success2 = true;
                skipUnits = 1;
              }
            }
          }
          phase = 13;
          if(success2) {
            try {
              // Incremented once for each pass that has a usable reply.
              Balance.current().kills++;
              // The saved stream has no code, so the default sends it into the unit branch with a
              // count of 1.
              int uid = 1300101;
              if (BattleScreen.firstBattle)
                uid = dataInputStream.readInt();
              if (uid == 1300101)
              {
                if (BattleScreen.firstBattle) {
                  // Network replies carry a short name count and then that many strings, which are
                  // appended while holding the nameList lock.
                  int nUsers = dataInputStream.readShort();
                  synchronized(GameClient.nameList) {
                    for(int j4 = 0; j4 < nUsers; j4 ++) {
                      GameClient.nameList.addElement(dataInputStream.readUTF());
                    }
                  }
                  GameClient.listLoading = true;
                }
                if (skipUnits == 0) {
                  EffectData aunit[] = readUnits(dataInputStream, BattleScreen.firstBattle ? dataInputStream.readInt() : 1);

                  Balance.current().enqueue(aunit);
                }
              } else if (uid == 1300110 || uid == 1300111) {
                // Battle is over
                EffectData aunit1[] = readUnits(dataInputStream, BattleScreen.firstBattle ? dataInputStream.readInt() : 0);

                Balance.current().enqueue(aunit1);
                MessageForm.closeForm();
                TextInputBox.restoreScreen();
                while (GameClient.needRedraw) Thread.yield();

                running = false;
                // Code 1300111 sets useAltScene; code 1300110 clears it.
                BattleScreen.useAltScene = uid != 1300110;
                BattleScreen.startPending = true;
                BattleScreen.pendingStartTime = System.currentTimeMillis();
                Balance.current().endLevel();
              } else if (uid == 1300106)
              {
                // Code 1300106 replaces the current Balance with one built from the rest of the
                // reply.
                Balance.setCurrent(new Balance(GameClient.worldMap, dataInputStream));

              } else if (uid == 1300201) {
                // nothing to do
              } else {
                // Any other code stops the loop and shows a lost-connection error.
                running = false;
                GameClient.logError("Income wrong packet in battle " + uid,true,false,null);
                GameClient.showError("Соединение с сервером потеряно. Перезапустите игру.");
              }
            }
            catch (Exception ex) {
              GameClient.logError("Can't get orders " + ex.toString(),true,true,ex);
            }
            phase = 14;
          } else if (BattleScreen.firstBattle)
          {
            // A failed send in a network battle stops the loop.
            running = false;
            GameClient.logError("BattleNetTh cant send req",true,true,null);
          }
          // The packet is closed only after its input has been read; in saved-stream mode it is
          // null.
          if (replyPacket != null) replyPacket.close();
          phase = 15;
          long now;
          // Stores the milliseconds since the previous connectStart, cast to int, then moves
          // connectStart to now.
          GameClient.lastBattleTime = (int)((now = System.currentTimeMillis()) - GameClient.connectStart);
          GameClient.connectStart = now;
          System.currentTimeMillis();
        }
        try {
          // A 10 ms pause between passes.
          Thread.sleep(10L);
        }
        catch(Exception ex) { }
        Thread.yield();
      }
      catch(Exception ex) {
          // An exception that escapes the inner handlers ends the loop and logs the phase reached.
          running = false;
          GameClient.logError("Error in battleTh " + phase + " " + ex.toString(),true,true,ex);
      }
    }
  }

  /**
   * Each call builds and starts a new thread; all instances share the static running flag.
   */
  public static void launch() {
    instance = null;
    instance = new BattleNetThread();
    instance.start();
  }

  /**
   * A negative count throws. Otherwise each EffectData reads its own record in stream order, and a
   * count of 0 gives an empty array.
   */
  private static EffectData[] readUnits(DataInputStream in, int count) throws Exception {
    if (count < 0) {
      throw new IOException("Invalid unit count " + count);
    }
    Vector units = new Vector();
    for (int i = 0; i < count; i++) {
      units.addElement(new EffectData(in));
    }
    EffectData[] result = new EffectData[units.size()];
    units.copyInto(result);
    return result;
  }

  /**
   * Wire format: an int count, then for each order four ints, a byte kind, an int value and an int
   * delay, which is 25 bytes per order. A write error is logged, and the packet is still sent by
   * the caller.
   */
  private static void sendOrders(Packet packet, Order[] orders) {
    try {
      packet.output.writeInt(orders.length);
      for (int k2 = 0; k2 < orders.length; k2++) {
        Order order = orders[k2];
        packet.output.writeInt(order.startX);
        packet.output.writeInt(order.startY);
        packet.output.writeInt(order.endX);
        packet.output.writeInt(order.endY);
        packet.output.writeByte(order.kind);
        packet.output.writeInt(order.value);
        packet.output.writeInt(order.delay);
      }

    } catch (Exception exception) {
      GameClient.logError("Can't send orders " + exception.toString(),true,true,exception);
    }
  }
}
