/*
 * Builds and handles a menu of hero classes: the full eight-entry list, or only the four-entry
 * group for the battlefield's current slot when the "back_modi3" flag is 1. getVisibleItems,
 * selectOption and onSelect each rebuild the same slot array from that flag, so a list index means
 * the same character in all three. Picking a class sets GameClient.rank, then either opens
 * crystal-cost dialog 68 or shows screen 3.
 */
package unnamed;

import java.util.Vector;

public final class ClassMenu extends MenuScreen {
  
  public static final int[] classSlots = {
    0, 10, 1, 11, 2, 12, 3, 13
  };
  public static final int[][] classSlotGroups = {
    { 0, 1, 2, 3 },
    { 10, 11, 12, 13 }
  };
  
  /**
   * Maps the battlefield stance to a class id. For example, stance 7 gives 1, and onSelect
   * compares that with the picked slot to reject the hero's current class.
   */
  public static final int[] classOfIndex = {
    0, 1, 2, 3, 0, 0, 0, 1, 2, 3, 10, 11, 12, 13, 10, 11, 12, 13
  };
  
  public ClassMenu(final int menuId, final int width, final int height, final int mode, final String[] tips) {
    super(menuId, width, height, mode, tips);
  }
  
  public final Vector getVisibleItems() {
    Sounds.stop();
    final Vector vector = super.getVisibleItems();
    // Rebuilt on each call and kept parallel to the returned names, so entry i holds the title of
    // the same character as name i.
    options = new Vector();
    // "back_modi3" == 1 means the menu is opened to change the hero's class
    final int[] slots = isIntEqual("back_modi3", 1) ? classSlotGroups[GameClient.battlefield.currentSlot] : classSlots;
    
    for(int i = 0; i < slots.length; ++i) {
      vector.addElement(GameClient.characters[slots[i]].name);
      options.addElement(GameClient.characters[slots[i]].title);
    }
    
    return vector;
  }
  
  public final void selectOption(final int index) {
    final int[] slots = isIntEqual("back_modi3", 1) ? classSlotGroups[GameClient.battlefield.currentSlot] : classSlots;
    Sounds.play(slots[index]);
    super.selectOption(index);
  }
  
  public final int getSelection() {
    final boolean changingClass = isIntEqual("back_modi3", 1);
    setInt("back_modi3", 0);
    // The flag is read before it is cleared, so a class change still returns 37 instead of the
    // parent's selection.
    return changingClass ? 37 : super.getSelection();
  }
  
  public final void onKey(final int dialogId, final boolean confirmed) throws Exception {
    switch (dialogId) {
      case 68 -> {
        // Screen 37 is shown whether or not the dialog was confirmed.
        if (confirmed) GameClient.buyWithCrystals(dialogId);
        showScreen(37);
      }
      default -> {}
    }
  }
  
  public final boolean onSelect(final int index) throws Exception {
    final boolean changingClass = isIntEqual("back_modi3", 1);
    final int[] slots = isIntEqual("back_modi3", 1) ? classSlotGroups[GameClient.battlefield.currentSlot] : classSlots;
    
    if(changingClass) {
      if(slots[index] == classOfIndex[GameClient.battlefield.stance]) {
        GameClient.battleScreen.showMessage("Это твой класс", 4000);
        return false;
      }
      // Rank already holds the chosen class while dialog 68 is open.
      GameClient.rank = slots[index];
      showDialog(68, "Цена " + Integer.toString(GameClient.crystalCost) + "\u0269. Смени класс своего героя.", "Не тратить кристаллы", "Потрать " + Integer.toString(GameClient.crystalCost) + "\u0269 и смени класс", "Отмена", false);
    } else {
      GameClient.rank = slots[index];
      GameClient.energy = GameClient.characters[slots[index]].score;
      showScreen(3);
    }
    
    // Only the two success paths reach this line; choosing your own class returns early and leaves
    // the flag at 1.
    setInt("back_modi3", 0);
    return true;
  }
}
