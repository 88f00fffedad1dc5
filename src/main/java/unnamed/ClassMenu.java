package unnamed;

import java.util.Vector;

public final class ClassMenu extends Menu {
  
  /**
   * Order in which the eight class slots are listed when picking a class freely, alternating
   * between the two groups.
   */
  public static final int[] classSlots = {
    0, 10, 1, 11, 2, 12, 3, 13
  };
  /**
   * When changing class, only the four slots of the hero's current classGroup are offered;
   * classGroup must be 0 or 1.
   */
  public static final int[][] classSlotGroups = {
    { 0, 1, 2, 3 },
    { 10, 11, 12, 13 }
  };
  
  /**
   * Maps a player class id to the slot used in classSlots and classSlotGroups, so ids 4 to 6 fall
   * back to slot 0 and ids 14 to 17 repeat slots 10 to 13.
   */
  public static final int[] classOfIndex = {
    0, 1, 2, 3, 0, 0, 0, 1, 2, 3, 10, 11, 12, 13, 10, 11, 12, 13
  };
  
  public ClassMenu(final int menuId, final int width, final int height, final int mode, final String[] tips) {
    super(menuId, width, height, mode, tips);
  }
  
  public final Vector getVisibleItems() {
    SoundPlayer.stop();
    final Vector vector = super.getVisibleItems();
    // Rebuilt on every call so the info texts stay aligned by index with the labels appended
    // below.
    options = new Vector();
    // "back_modi3" == 1 means the menu is opened to change the hero's class
    final int[] slots = intEquals("back_modi3", 1) ? classSlotGroups[GameMain.playerState.classGroup] : classSlots;
    
    for(int i = 0; i < slots.length; ++i) {
      vector.addElement(GameMain.characters[slots[i]].label);
      options.addElement(GameMain.characters[slots[i]].info);
    }
    
    return vector;
  }
  
  public final void selectOption(final int index) {
    final int[] slots = intEquals("back_modi3", 1) ? classSlotGroups[GameMain.playerState.classGroup] : classSlots;
    // Indexes slots by the same rule as getVisibleItems, so index must be below the length of the
    // list currently shown.
    SoundPlayer.play(slots[index]);
    super.selectOption(index);
  }
  
  public final int getSelected() {
    final boolean changingClass = intEquals("back_modi3", 1);
    // Clears the class-change flag as it is read, so the next call falls back to the normal
    // selection.
    setInt("back_modi3", 0);
    return changingClass ? 37 : super.getSelected();
  }
  
  public final void onToggle(final int dialogId, final boolean confirmed) throws Exception {
    switch (dialogId) {
      case 68 -> {
        if (confirmed) GameMain.buyCrystals(dialogId);
        gotoScreen(37);
      }
      default -> {}
    }
  }
  
  public final boolean onSelect(final int index) throws Exception {
    final boolean flag = intEquals("back_modi3", 1);
    final int[] slots = intEquals("back_modi3", 1) ? classSlotGroups[GameMain.playerState.classGroup] : classSlots;
    
    if(flag) {
      // Comparing through classOfIndex stops the hero paying to switch to the class already held.
      if(slots[index] == classOfIndex[GameMain.playerState.classId]) {
        GameMain.gameScreen.showMessage("Это твой класс", 4000);
        return false;
      }
      GameMain.selectedClass = slots[index];
      showDialog(68, "Цена " + Integer.toString(GameMain.classChangePrice) + "\u0269. Смени класс своего героя.", "Не тратить кристаллы", "Потрать " + Integer.toString(GameMain.classChangePrice) + "\u0269 и смени класс", "Отмена", false);
    } else {
      GameMain.selectedClass = slots[index];
      GameMain.selectedClassCode = GameMain.characters[slots[index]].classCode;
      gotoScreen(3);
    }
    
    // Reached on both paths except the same-class refusal, which keeps change mode active.
    setInt("back_modi3", 0);
    return true;
  }
}
