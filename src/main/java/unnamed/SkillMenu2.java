/*
 * Menu for the skill whose index is stored under "CurSkill". It prepends a header row with the
 * skill's current level and name and routes options 0 and 1 to selectSkill. Confirming option 1
 * checks gold, budget and maximum level before sending an upgrade request and refreshing
 * battlefield state from the reply.
 */
package unnamed;

import java.util.Vector;

public final class SkillMenu2 extends MenuScreen {

   public SkillMenu2(int menuId, int originX, int originY, int selection, String[] itemTexts) {
      super(menuId, originX, originY, selection, itemTexts);
   }

   /**
    * The header is inserted at index 0 after hidden rows are removed; e.g. level 2 of a skill
    * named Fire shows as "(2)Fire".
    */
   public final Vector getVisibleItems() {
      int skill = this.getInt("CurSkill");
      Vector items;
      (items = super.getVisibleItems()).insertElementAt((new StringBuffer()).append("(").append(Integer.toString(GameClient.battlefield.baseStats[skill])).append(")").append(UnitType.types[skill].name).toString(), 0);
      return items;
   }

   public final void selectOption(int index) {
      int skill = this.getInt("CurSkill");
      if(index == 0) {
         this.getWidget().selectSkill(skill, 0, true);
      } else if(index == 1) {
         this.getWidget().selectSkill(skill, 1, false);
      }

   }

   public final boolean onSelect(int index) throws Exception {
      int skill = this.getInt("CurSkill");
      if(index == 1) {
         boolean allowed = true;
         if(GameClient.battlefield.gold <= 0) {
            allowed = false;
            showToast(GameTextData.resultMessages[2]);
         }

         // The skill's cost at the current battlefield level, plus its entry in bonusStats, must
         // not exceed points.
         if(UnitType.types[skill].statValues[GameClient.battlefield.level] + GameClient.battlefield.bonusStats[skill] > GameClient.battlefield.points) {
            showToast(GameTextData.resultMessages[4]);
            allowed = false;
         }

         // The next level must still be an index into levels, e.g. four levels allow at most level
         // 3.
         if(GameClient.battlefield.baseStats[skill] + 1 > UnitType.types[skill].levelCosts.length - 1) {
            showToast("Не допускается");
            allowed = false;
         }

         // Every check runs before this, so each failing reason shows its own toast.
         if(allowed) {
            GameClient.loadingIndicator.show(false, true);
            GameClient.loadingIndicator.setProgress(10);
            Packet packet = new Packet();
            boolean upgraded = false;

            try {
               packet.writeInt(1402000);
               packet.output.writeInt(skill);
               GameClient.sendPacket(packet);
               // The battlefield is only re-read when the reply starts with 1402001. On any other
               // reply or exception the state stays as it was, and the screen change and success
               // toast below are skipped.
               if(packet.input.readInt() == 1402001) {
                  GameClient.battlefield.load(packet.input);
                  upgraded = true;
               }
            } catch (Exception e) {
            }

            ProgressBar.resetAll();
            if(upgraded) {
               // Screen 7 when gold has reached zero, otherwise screen 8.
               if(GameClient.battlefield.gold == 0) {
                  this.showScreen(7);
               } else {
                  this.showScreen(8);
               }

               showToast(GameTextData.resultMessages[1]);
            }
         }
      }

      // Always true, whatever the index and whether the upgrade happened.
      return true;
   }
}
