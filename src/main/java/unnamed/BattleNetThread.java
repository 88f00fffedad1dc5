package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Background loop that exchanges battle turns with the server while running is true. Any exception
 * escaping an iteration stops the loop and is logged with the phase it reached.
 */
public final class BattleNetThread extends Thread {

  public static boolean running = false;

  public static BattleNetThread instance;

  public final void run() {
    running = true;
    System.currentTimeMillis();
    BattleScreen.lastPingTime = 0L;
    while (running)  {
      // Phase marks how far the iteration got; the outer catch reports it in the log.
      int phase = 0;
      try {
        phase = 1;
        // Outside a network battle the server is polled every 20 seconds
        if (!BattleScreen.firstBattle && System.currentTimeMillis() - BattleScreen.lastPingTime >= 20000L) {
          BattleScreen.lastPingTime = System.currentTimeMillis();
          Packet packet = new Packet();
          packet.begin(4622000);
          Game.sendPacket(packet);
          int code = packet.in.readInt();
          if (code == 4622002) {
            BattleScreen.paused = true;
          }
          packet.close();
        }
        // A pause outside a first battle ends this thread. The pending start is timestamped 200
        // seconds before now.
        if (BattleScreen.paused && !BattleScreen.firstBattle)  {
          running = false;
          BattleScreen.startPending = true;
          BattleScreen.pendingStartTime = System.currentTimeMillis() - 200000L;
        }
        if (Battle.getCurrent() != null)  {
          int comm = 2;
          boolean success2 = false;
          DataInputStream dataInputStream = null;
          int skipUnits = 0;
          phase = 3;
          // A pause during a first battle is cleared, and the request below is answered by a reply
          // that is read like a normal turn.
          if (BattleScreen.paused) {
            if (BattleScreen.firstBattle) {
              phase = 4;
              BattleScreen.paused = false;
              Packet packet = new Packet();
              packet.begin(1300200);
              Game.sendPacket(packet);
              success2 = packet.success;
              dataInputStream = packet.in;
              phase = 5;
              try {
                // Shows the message once if any living, attacking creature is on the player's side
                // but in another team. Errors in the scan are ignored so they cannot stop the
                // exchange.
                Creature aCreature[] = Battle.getCreatures();
                for(int k = 0; k < aCreature.length; k++) {
                  Creature creature = aCreature[k];
                  if(!creature.dead && creature.attacking && creature.teamSide==((Battle.getCurrent()).playerInfo.teamSide) && creature.teamId != ((Battle.getCurrent()).playerInfo.teamId)) {
                    Game.battleScreen.showMessage("Сбежать должны все", 4000);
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
            Order orders[] = Battle.getCurrent().getOrders();
            if (BattleScreen.firstBattle) {
              phase = 9;
              Packet packet = new Packet();
              packet.begin(1300100);
              try {
                // The server gets a boolean and then, only if it is true, the text. Clearing
                // dialogOpen releases the MessageForm thread that is spinning on it.
                packet.out.writeBoolean (BattleScreen.dialogOpen);
                if(BattleScreen.dialogOpen) packet.out.writeUTF (BattleScreen.statusText);
                BattleScreen.dialogOpen = false;
              } catch (Exception ex) {
                Game.logError("Error in BattleTh2 " + ex.toString(),true,true,ex);
              }
              phase = 10;
              sendOrders(packet, orders);
              phase = 11;
              Game.sendPacket(packet);
              success2 = packet.success;
              dataInputStream = packet.in;
              phase = 12;
            } else {
              // The saved stream holds records of an int followed by a code. 1600 means success.
              // 1700 stops the thread and delays the start by remaining minus timeLimit, never
              // below zero; for example, 5000 and 3000 give 2000 ms from now. Any other code keeps
              // the loop reading.
              dataInputStream = BattleScreen.savedStream;
              int reading = 1;
              if (Battle.getCurrent().isRemote()) {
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
                      BattleScreen.pendingStartTime = System.currentTimeMillis() + Math.max(0, remaining - Battle.getCurrent().timeLimit);
                      break;

                    default:
                        break;
                    }
                  }
                  catch (Exception ex)
                  {
                    // A failed read stops the thread and schedules the start for now.
                    success2 = false;
                    reading = 0;
                    running = false;
                    BattleScreen.startPending = true;
                    BattleScreen.pendingStartTime = System.currentTimeMillis();
                  }
                } while (reading != 0);
              } else {
                // A local battle counts as a successful turn, but no units are read.
                success2 = true;
                skipUnits = 1;
              }
            }
          }
          phase = 13;
          if(success2) {
            try {
              Battle.getCurrent().turnCount++;
              // Outside a first battle no reply code is read, so the turn-update branch is taken.
              int uid = 1300101;
              if (BattleScreen.firstBattle)
                uid = dataInputStream.readInt();
              if (uid == 1300101)
              {
                if (BattleScreen.firstBattle) {
                  // The name list is filled while holding the list's own lock.
                  int nUsers = dataInputStream.readShort();
                  synchronized(Game.nameList) {
                    for(int j4 = 0; j4 < nUsers; j4 ++) {
                      Game.nameList.addElement(dataInputStream.readUTF());
                    }
                  }
                  Game.listLoading = true;
                }
                if (skipUnits == 0) {
                  // Only a first battle sends a unit count; otherwise exactly one unit is read.
                  BattleUnit aunit[] = readUnits(dataInputStream, BattleScreen.firstBattle ? dataInputStream.readInt() : 1);

                  Battle.getCurrent().addUnits(aunit);
                }
              } else if (uid == 1300110 || uid == 1300111) {
                // Battle is over
                BattleUnit aunit1[] = readUnits(dataInputStream, BattleScreen.firstBattle ? dataInputStream.readInt() : 0);

                Battle.getCurrent().addUnits(aunit1);
                // Dialogs are closed and any pending redraw is waited out before the thread stops
                // and the battle starts.
                MessageForm.closeForm();
                TextInputBox.restoreScreen();
                while (Game.needRedraw) Thread.yield();

                running = false;
                // Code 1300111 selects the alternative scene.
                BattleScreen.useAltScene = uid != 1300110;
                BattleScreen.startPending = true;
                BattleScreen.pendingStartTime = System.currentTimeMillis();
                Battle.getCurrent().start();
              } else if (uid == 1300106)
              {
                // The current battle is replaced with one built from the rest of the stream.
                Battle.setCurrent(new Battle(Game.worldMap, dataInputStream));

              } else if (uid == 1300201) {
                // nothing to do
              } else {
                // An unknown code stops the thread and shows a fatal error.
                running = false;
                Game.logError("Income wrong packet in battle " + uid,true,false,null);
                Game.showFatal("Соединение с сервером потеряно. Перезапустите игру.");
              }
            }
            catch (Exception ex) {
              Game.logError("Can't get orders " + ex.toString(),true,true,ex);
            }
            phase = 14;
          } else if (BattleScreen.firstBattle)
          {
            running = false;
            Game.logError("BattleNetTh cant send req",true,true,null);
          }
          phase = 15;
          long now;
          // lastBattleTime holds the milliseconds since the previous exchange.
          Game.lastBattleTime = (int)((now = System.currentTimeMillis()) - Game.connectStart);
          Game.connectStart = now;
          System.currentTimeMillis();
        }
        try {
          Thread.sleep(10L);
        }
        catch(Exception ex) { }
        Thread.yield();
      }
      catch(Exception ex) {
          running = false;
          Game.logError("Error in battleTh " + phase + " " + ex.toString(),true,true,ex);
      }
    }
  }

  /**
   * A new thread is started and the instance reference is replaced; an earlier thread is not
   * stopped here.
   */
  public static void launch() {
    instance = null;
    instance = new BattleNetThread();
    instance.start();
  }

  /**
   * A negative count is rejected and zero gives an empty array. A failure partway through discards
   * the units already read.
   */
  private static BattleUnit[] readUnits(DataInputStream in, int count) throws Exception {
    if (count < 0) {
      throw new IOException("Invalid unit count " + count);
    }
    Vector units = new Vector();
    for (int i = 0; i < count; i++) {
      units.addElement(new BattleUnit(in));
    }
    BattleUnit[] result = new BattleUnit[units.size()];
    units.copyInto(result);
    return result;
  }

  /**
   * Wire layout is an int count, then per order four ints, one byte and two ints, 25 bytes each;
   * two orders take 4 + 50 = 54 bytes. A write error is only logged, and the packet is still sent.
   */
  private static void sendOrders(Packet packet, Order[] orders) {
    try {
      packet.out.writeInt(orders.length);
      for (int k2 = 0; k2 < orders.length; k2++) {
        Order order = orders[k2];
        packet.out.writeInt(order.startX);
        packet.out.writeInt(order.startY);
        packet.out.writeInt(order.endX);
        packet.out.writeInt(order.endY);
        packet.out.writeByte(order.kind);
        packet.out.writeInt(order.value);
        packet.out.writeInt(order.delay);
      }

    } catch (Exception exception) {
      Game.logError("Can't send orders " + exception.toString(),true,true,exception);
    }
  }
}
