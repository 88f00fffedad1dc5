/*
 * Drives three clan screens told apart by menuId: 55 lists actions on the member whose code is in
 * the widget's pendingCode, 57 lists rank toggles for that member, and 99 picks a gold amount for
 * a treasury transfer. getVisibleItems builds or filters each screen's options, selectOption shows
 * a text for the option at an index, onSelect acts on a choice, and onKey handles the answer to
 * the dialogs onSelect opens. The static rank flags and log strings are shared state filled by
 * loadClanState from a server reply. Screen 55 reloads them each time its options are built, and
 * screen 57 reloads them after each rank change. transferAmount carries the amount picked on
 * screen 99 to the confirmation handled in onKey.
 */
package unnamed;

import java.util.Vector;

public final class ClanMenu extends MenuScreen {
   /**
    * Rank flags of the selected member, set in this class only by loadClanState; screen 57 uses
    * each one to choose between its two labels for that rank.
    */
   public static boolean isGeneral;
   public static boolean isGerold;
   public static boolean isDoznavatel;
   public static boolean isSledopyt;
   public static boolean isVerbovshik;
   public static boolean isKurant;
   public static boolean isKaznachey;
   /**
    * Amount picked on screen 99; onSelect stores it and onKey sends it when the command 10 dialog
    * is confirmed. It starts at 0.
    */
   private int transferAmount = 0;
   /**
    * Log texts filled by loadClanState. selectOption shows transitionLog for option 4, battleLog
    * for option 5 and duelLog for option 6, or a fixed text when the string is empty.
    */
   public static String transitionLog = "";
   public static String duelLog = "";
   public static String battleLog = "";

   public ClanMenu(int id, int parentId, String title) {
      super(id, parentId, title);
   }

   /**
    * Returns the option list for the current menuId; screens other than 55, 57 and 99 fall through
    * to the inherited list.
    */
   public final Vector getVisibleItems() {
      int count;
      if (super.menuId == 99) {
         // amount input for a transfer from the clan treasury
         this.getWidget().editable = false;
         this.getWidget().showValue = true;
         this.getWidget().unitLabel = "\u0417\u043e\u043b\u043e\u0442\u043e\u0268";
         this.getWidget().minValue = 1;
         // The range is 1..ClanInfo.gold, so gold 50 allows 1 to 50 and defaultValue becomes 49.
         // Screen 99 is only opened when gold > 0, so maxValue never falls below minValue.
         this.getWidget().maxValue = ClanInfo.gold;
         this.getWidget().value = 1;
         this.getWidget().defaultValue = ClanInfo.gold - 1;
         this.showMessage("\u0421\u043a\u043e\u043b\u044c\u043a\u043e \u0437\u043e\u043b\u043e\u0442\u0430 \u0438\u0437 \u043a\u0430\u0437\u043d\u044b \u0434\u0430\u0442\u044c \u0441\u043e\u043a\u043b\u0430\u043d\u043e\u0432\u0446\u0443");
         return null;
      } else {
         if (super.menuId == 55) {
            // Reloads the member's rank flags and the three logs each time screen 55's options are
            // built, so screen 57 and options 4 to 6 use fresh data; the ClanInfo checks below are
            // not changed by this call.
            loadClanState(this);
            // Hidden marks from the previous build are cleared first, so each build starts with
            // every option in and count holds only this build's hides.
            this.clearHidden();
            count = 0;
            // Options 0, 2 and 7 are also hidden when pendingCode equals the battlefield
            // leaderCode, whatever the ClanInfo flags say.
            if (this.getWidget().pendingCode == GameClient.battlefield.leaderCode) {
               this.hideItem(0);
               ++count;
            }

            // Options 1 to 6 are each hidden when hasGeneral and their matching ClanInfo flag are
            // false.
            if (!ClanInfo.hasGeneral && !ClanInfo.canDonate) {
               this.hideItem(1);
               ++count;
            }

            if (!ClanInfo.hasGeneral && !ClanInfo.canKick || this.getWidget().pendingCode == GameClient.battlefield.leaderCode) {
               this.hideItem(2);
               ++count;
            }

            if (!ClanInfo.hasGeneral && !ClanInfo.canAppoint) {
               this.hideItem(3);
               ++count;
            }

            if (!ClanInfo.hasGeneral && !ClanInfo.canViewTransitions) {
               this.hideItem(4);
               ++count;
            }

            // Options 5 and 6 share one flag, so they are always hidden together.
            if (!ClanInfo.hasGeneral && !ClanInfo.canViewBattles) {
               this.hideItem(5);
               ++count;
               this.hideItem(6);
               ++count;
            }

            if (!ClanInfo.hasGeneral || this.getWidget().pendingCode == GameClient.battlefield.leaderCode) {
               this.hideItem(7);
               ++count;
            }

            // Only eight options (0–7) can be counted, so option 8 is hidden whenever at least one
            // of them was left in.
            if (count < 8) {
               this.hideItem(8);
            }

            return super.getVisibleItems();
         }

         if (super.menuId == 57) {
            // Builds its own label list instead of using the inherited one, one label per rank,
            // each chosen by that rank's flag from the last loadClanState reply. The general entry
            // is added only when hasGeneral is true, giving 7 entries then and 6 otherwise.
            Vector options = new Vector();
            this.clearHidden();
            if (!ClanInfo.hasGeneral) {
               this.hideItem(0);
            } else {
               options.addElement(isGeneral ? "\u041e\u0442\u043d\u044f\u0442\u044c \u0413\u0435\u043d\u0435\u0440\u0430\u043b\u0430" : "\u0421\u0434\u0435\u043b\u0430\u0442\u044c \u0413\u0435\u043d\u0435\u0440\u0430\u043b\u043e\u043c");
            }

            options.addElement(isKurant ? "\u041e\u0442\u043d\u044f\u0442\u044c \u041a\u0443\u0440\u0441\u0430\u043d\u0442\u0430" : "\u0421\u0434\u0435\u043b\u0430\u0442\u044c \u041a\u0443\u0440\u0441\u0430\u043d\u0442\u043e\u043c");
            options.addElement(isVerbovshik ? "\u041e\u0442\u043d\u044f\u0442\u044c \u0412\u0435\u0440\u0431\u043e\u0432\u0449\u0438\u043a\u0430" : "\u0421\u0434\u0435\u043b\u0430\u0442\u044c \u0412\u0435\u0440\u0431\u043e\u0432\u0449\u0438\u043a\u043e\u043c");
            options.addElement(isGerold ? "\u041e\u0442\u043d\u044f\u0442\u044c \u0413\u0435\u0440\u043e\u043b\u044c\u0434\u0430" : "\u0421\u0434\u0435\u043b\u0430\u0442\u044c \u0413\u0435\u0440\u043e\u043b\u044c\u0434\u043e\u043c");
            options.addElement(isKaznachey ? "\u041e\u0442\u043d\u044f\u0442\u044c \u041a\u0430\u0437\u043d\u0430\u0447\u0435\u044f" : "\u0421\u0434\u0435\u043b\u0430\u0442\u044c \u041a\u0430\u0437\u043d\u0430\u0447\u0435\u0435\u043c");
            options.addElement(isDoznavatel ? "\u041e\u0442\u043d\u044f\u0442\u044c \u0414\u043e\u0437\u043d\u0430\u0432\u0430\u0442\u0435\u043b\u044f" : "\u0421\u0434\u0435\u043b\u0430\u0442\u044c \u0414\u043e\u0437\u043d\u0430\u0432\u0430\u0442\u0435\u043b\u0435\u043c");
            options.addElement(isSledopyt ? "\u041e\u0442\u043d\u044f\u0442\u044c \u0421\u043b\u0435\u0434\u043e\u043f\u044b\u0442\u0430" : "\u0421\u0434\u0435\u043b\u0430\u0442\u044c \u0421\u043b\u0435\u0434\u043e\u043f\u044b\u0442\u043e\u043c");
            return options;
         }
      }

      return super.getVisibleItems();
   }

   // Fetches the selected member's ranks and the clan logs from the server.
   private static void loadClanState(ClanMenu menu) {
      // Request 4490030 carries pendingCode; the reply's fields are read in a fixed order that
      // must match the order the server writes them.
      GameClient.loadingIndicator.show(false, true);
      GameClient.loadingIndicator.setProgress(10);
      Packet packet = new Packet();

      try {
         packet.output.writeInt(4490030);
         packet.output.writeInt(menu.getWidget().pendingCode);
         GameClient.sendPacket(packet);
         int reply;
         // On reply 4490031 the flags and logs are overwritten; any other reply resets menu.screen
         // and leaves the old flags and logs in place.
         if ((reply = packet.input.readInt()) == 4490031) {
            // The first boolean is read and dropped so the seven rank flags after it are read from
            // the right place.
            packet.input.readBoolean();
            isGeneral = packet.input.readBoolean();
            isKurant = packet.input.readBoolean();
            isVerbovshik = packet.input.readBoolean();
            isGerold = packet.input.readBoolean();
            isKaznachey = packet.input.readBoolean();
            isDoznavatel = packet.input.readBoolean();
            isSledopyt = packet.input.readBoolean();
            transitionLog = packet.input.readUTF();
            duelLog = packet.input.readUTF();
            battleLog = packet.input.readUTF();
         } else {
            menu.screen.resetState();
         }
      } catch (Exception e) {
      }

      // Runs after a good reply, another reply or a swallowed exception alike.
      ProgressBar.resetAll();
   }

   /**
    * Shows a text for the option at index without acting on it: screen 55 has a text per index,
    * screen 57 shows one text for every index, and other screens defer to the inherited method.
    */
   public final void selectOption(int index) {
      MenuScreen target;
      String text;
      StringBuffer buffer;
      if (super.menuId == 55) {
         switch(index) {
         case 0:
            target = this;
            buffer = new StringBuffer();
            buffer.append("\u041f\u0435\u0440\u0435\u043c\u0435\u0441\u0442\u0438\u0442\u044c\u0441\u044f \u043a \u0434\u0440\u0443\u0433\u0443. \u0426\u0435\u043d\u0430 ");
            // The text includes GameClient.scoutCost, the same cost onSelect checks against the
            // battlefield's crystals before asking to confirm.
            buffer.append(GameClient.scoutCost);
            buffer.append('\u0269');
            text = buffer.toString();
            break;
         case 1:
            // The text depends on hasGeneral; without it GameClient.retryCount is passed to
            // GameClient.format with '$' as the marker.
            if (ClanInfo.hasGeneral) {
               target = this;
               text = "\u0414\u0430\u0442\u044c \u043b\u044e\u0431\u0443\u044e \u0441\u0443\u043c\u043c\u0443 \u0438\u0437 \u043a\u0430\u0437\u043d\u044b \u044d\u0442\u043e\u043c\u0443 \u0441\u043e\u043a\u043b\u0430\u043d\u043e\u0432\u0446\u0443";
            } else {
               target = this;
               text = GameClient.format("\u0414\u0430\u0442\u044c \u043b\u044e\u0431\u0443\u044e \u0441\u0443\u043c\u043c\u0443 \u0438\u0437 \u043a\u0430\u0437\u043d\u044b \u044d\u0442\u043e\u043c\u0443 \u0441\u043e\u043a\u043b\u0430\u043d\u043e\u0432\u0446\u0443, \u043d\u043e \u043d\u0435 \u0431\u043e\u043b\u044c\u0448\u0435 $% \u0432 \u0434\u0435\u043d\u044c \u043e\u0442 \u043a\u0430\u0437\u043d\u044b \u0432 \u0441\u0443\u043c\u043c\u0435 \u043d\u0430 \u0432\u0441\u0435 \u043f\u0435\u0440\u0435\u0432\u043e\u0434\u044b", '$', new String[]{Integer.toString(GameClient.retryCount)});
            }
            break;
         case 2:
            target = this;
            text = "\u0418\u0441\u043a\u043b\u044e\u0447\u0438 \u0435\u0433\u043e \u0438\u0437 \u043a\u043b\u0430\u043d\u0430";
            break;
         case 3:
            target = this;
            text = "\u0417\u0430\u0431\u0440\u0430\u0442\u044c \u0438\u043b\u0438 \u0434\u0430\u0442\u044c \u0437\u0432\u0430\u043d\u0438\u0435 \u043a\u043b\u0430\u043d\u0435\u0440\u0443";
            break;
         case 4:
            // An empty log gives a fixed text instead of a heading with nothing under it.
            if (transitionLog.length() > 0) {
               target = this;
               buffer = new StringBuffer();
               buffer.append("\u0421\u043e\u0432\u0435\u0440\u0448\u0435\u043d\u043d\u044b\u0435 \u043f\u0435\u0440\u0435\u0445\u043e\u0434\u044b:").append('\n');
               buffer.append(transitionLog);
               text = buffer.toString();
            } else {
               target = this;
               text = "\u041f\u0435\u0440\u0435\u0445\u043e\u0434\u043e\u0432 \u043d\u0435 \u0431\u044b\u043b\u043e";
            }
            break;
         // Options 5 and 6 share a heading and an empty-log text, but option 5 shows battleLog and
         // option 6 shows duelLog.
         case 5:
            if (battleLog.length() > 0) {
               target = this;
               buffer = new StringBuffer();
               buffer.append("\u0421\u043e\u0432\u0435\u0440\u0448\u0435\u043d\u043d\u044b\u0435 \u0431\u043e\u0438:").append('\n');
               buffer.append(battleLog);
               text = buffer.toString();
            } else {
               target = this;
               text = "\u0411\u043e\u0435\u0432 \u043d\u0435 \u0431\u044b\u043b\u043e";
            }
            break;
         case 6:
            if (duelLog.length() > 0) {
               target = this;
               buffer = new StringBuffer();
               buffer.append("\u0421\u043e\u0432\u0435\u0440\u0448\u0435\u043d\u043d\u044b\u0435 \u0431\u043e\u0438:").append('\n');
               buffer.append(duelLog);
               text = buffer.toString();
            } else {
               target = this;
               text = "\u0411\u043e\u0435\u0432 \u043d\u0435 \u0431\u044b\u043b\u043e";
            }
            break;
         case 7:
            target = this;
            text = "\u041e\u0442\u0434\u0430\u0442\u044c \u0435\u043c\u0443 \u0432\u043b\u0430\u0441\u0442\u044c \u043d\u0430\u0434 \u043a\u043b\u0430\u043d\u043e\u043c, \u0442\u044b \u043f\u0435\u0440\u0435\u0441\u0442\u0430\u043d\u0435\u0448\u044c \u0431\u044b\u0442\u044c \u043b\u0438\u0434\u0435\u0440\u043e\u043c";
            break;
         case 8:
            target = this;
            text = "\u042d\u0442\u043e \u0442\u044b";
            break;
         // Indexes outside 0 to 8 show nothing.
         default:
            return;
         }

         target.showMessage(text);
      } else {
         if (super.menuId == 57) {
            this.showMessage("\u041d\u0430\u0437\u043d\u0430\u0447\u044c \u0438\u043b\u0438 \u043e\u0442\u043d\u0438\u043c\u0438 \u0437\u0432\u0430\u043d\u0438\u0435");
         } else {
            super.selectOption(index);
         }

      }
   }

   /**
    * Handles a dialog answer by its command: the action goes to the server only when confirmed is
    * true, but the next screen is shown either way.
    */
   public final void onKey(int command, boolean confirmed) throws Exception {
      MenuScreen target;
      switch(command) {
      case 10:
         if (confirmed) {
            GameClient.loadingIndicator.show(false, true);
            GameClient.loadingIndicator.setProgress(10);
            Packet packet = new Packet();

            try {
               // Request 4490040 carries the member's code and transferAmount; on reply 4490041
               // the toast includes an int read from the reply, otherwise a fixed toast is shown.
               packet.output.writeInt(4490040);
               packet.output.writeInt(this.getWidget().pendingCode);
               packet.output.writeInt(this.transferAmount);
               GameClient.sendPacket(packet);
               int reply;
               if ((reply = packet.input.readInt()) == 4490041) {
                  showToast(GameClient.format("\u041f\u0435\u0440\u0435\u0432\u0435\u0434\u0435\u043d\u043e %\u025a", packet.input.readInt()));
               } else {
                  showToast("\u0417\u0430\u043f\u0440\u0435\u0449\u0435\u043d\u043e");
               }
            } catch (Exception e) {
            }

            ProgressBar.resetAll();
         }

         target = this;
         // command is reused to hold the screen to show; after a transfer that is screen 55 again.
         command = 55;
         break;
      case 106:
      case 110:
         if (confirmed) {
            // Commands 106 and 110 are passed on unchanged as the town action; onSelect opens 106
            // from option 7 of screen 55.
            GameClient.sendTownAction(command);
         }

         // 110 sets the stored value menu51Ind to 0 and goes to screen 51; 106 goes to screen 48.
         if (command == 110) {
            this.setInt("menu51Ind", 0);
            target = this;
            command = 51;
         } else {
            target = this;
            command = 48;
         }
         break;
      case 107:
      // 107 comes from option 0 and 109 from option 2 of screen 55; both end on screen 51 with
      // menu51Ind set to 0.
      case 109:
         if (confirmed) {
            GameClient.sendTownAction(command);
         }

         this.setInt("menu51Ind", 0);
         target = this;
         command = 51;
         break;
      default:
         return;
      }

      target.showScreen(command);
   }

   /**
    * Acts on a chosen option; it returns false only for screen 55 indexes that have no action
    * here, and true in all other cases.
    */
   public final boolean onSelect(int index) throws Exception {
      if (super.menuId == 99) {
         // The chosen value is kept in a field because showDialog only passes back command 10 and
         // the confirmation flag.
         this.transferAmount = this.getWidget().value;
         // Title and body get the same formatted question, with the amount passed in at the '$'
         // marker.
         String title = GameClient.format("\u041f\u0435\u0440\u0435\u0432\u0435\u0441\u0442\u0438 \u0441\u043e\u043a\u043b\u0430\u043d\u043e\u0432\u0446\u0443 $\u025a \u0438\u0437 \u043a\u0430\u0437\u043d\u044b \u043a\u043b\u0430\u043d\u0430?", '$', new String[]{String.valueOf(this.transferAmount)});
         String text = GameClient.format("\u041f\u0435\u0440\u0435\u0432\u0435\u0441\u0442\u0438 \u0441\u043e\u043a\u043b\u0430\u043d\u043e\u0432\u0446\u0443 $\u025a \u0438\u0437 \u043a\u0430\u0437\u043d\u044b \u043a\u043b\u0430\u043d\u0430?", '$', new String[]{String.valueOf(this.transferAmount)});
         // The answer comes back to onKey as command 10, which sends the transfer only when it is
         // confirmed.
         this.showDialog(10, title, text, "\u0414\u0430", "\u041d\u0435\u0442", false);
      }

      Packet packet;
      // Request 4490010 carries the member's code and the index as given. The flags are reloaded
      // and screen 57 shown again afterwards, so its labels follow the server's state whether or
      // not the change was allowed.
      if (super.menuId == 57) {
         GameClient.loadingIndicator.show(false, true);
         GameClient.loadingIndicator.setProgress(10);
         packet = new Packet();

         try {
            packet.output.writeInt(4490010);
            packet.output.writeInt(this.getWidget().pendingCode);
            packet.output.writeInt(index);
            GameClient.sendPacket(packet);
            int reply;
            if ((reply = packet.input.readInt()) == 4490011) {
               showToast("\u0423\u0441\u043f\u0435\u0445!");
            } else {
               showToast("\u0417\u0430\u043f\u0440\u0435\u0449\u0435\u043d\u043e");
            }
         } catch (Exception e) {
         }

         ProgressBar.resetAll();
         loadClanState(this);
         this.showScreen(57);
      }

      if (super.menuId == 55) {
         switch(index) {
         case 0:
            // The crystal check is local and runs before any dialog; with 30 crystals and a cost
            // of 50 only the toast appears.
            if (GameClient.battlefield.crystals < GameClient.scoutCost) {
               showToast("\u041d\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442 \u043a\u0440\u0438\u0441\u0442\u0430\u043b\u043b\u043e\u0432!");
            } else {
               this.showConfirm(107, new StringBuffer().append("\u041f\u0435\u0440\u0435\u043c\u0435\u0441\u0442\u0438\u0442\u044c\u0441\u044f \u043a \u0434\u0440\u0443\u0433\u0443. \u0426\u0435\u043d\u0430 ").append(GameClient.scoutCost).append('\u0269').toString());
            }
            break;
         case 1:
            if (ClanInfo.gold > 0) {
               this.showScreen(99);
            } else {
               showToast("\u041a\u0430\u0437\u043d\u0430 \u043f\u0443\u0441\u0442\u0430!");
            }
            break;
         case 2:
            this.showConfirm(109, "\u0412\u044b\u0433\u043d\u0430\u0442\u044c \u0438\u0437 \u043a\u043b\u0430\u043d\u0430?");
            break;
         case 3:
            this.showScreen(57);
            break;
         // Options 4 to 6 fall to default here, because their logs are only shown by selectOption.
         case 7:
            this.showConfirm(106, "\u0422\u044b \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0442\u0435\u043b\u044c\u043d\u043e \u0445\u043e\u0447\u0435\u0448\u044c \u043e\u0442\u0434\u0430\u0442\u044c \u0432\u043b\u0430\u0441\u0442\u044c \u043d\u0430\u0434 \u0441\u0432\u043e\u0438\u043c \u043a\u043b\u0430\u043d\u043e\u043c \u0434\u0440\u0443\u0433\u043e\u043c\u0443 \u0438\u0433\u0440\u043e\u043a\u0443???");
            break;
         // Option 8 goes straight to screen 51 without a dialog.
         case 8:
            this.showScreen(51);
            break;
         default:
            return false;
         }
      }

      return true;
   }
}
