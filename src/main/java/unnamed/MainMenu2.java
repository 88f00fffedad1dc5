/*
 * Main menu with three options: new game, continue, and exit.
 */
package unnamed;

public final class MainMenu2 extends ChoiceMenu {
    public MainMenu2(final int x, final int y, final String hint) {
        super(x, y, hint);
        options = Prop.splitOptions("Выбери и начни новую игру|Продолжи игру с места последнего выхода|Выйти из игры");
    }
    
    public final void onActionText(final int x, final boolean forward, final String text) throws Exception {
        // Do nothing
    }
    
    /**
     * Returns true only for indices 0 to 2. For each of them it first stores a flag string and
     * sets a highlight value; any other index changes nothing and returns false.
     */
    public final boolean isSelectable(final int index) throws Exception {        
        switch(index) {
            case 0: // Начать новую игру
                // A value of "1" marks a new game, while the continue branch below stores "0".
                setString("flg_NewGame", "1");
                setHighlight(2);
                break;
            case 1: // Продолжить игру
                setString("flg_NewGame", "0");
                setHighlight(3);
                break;
            case 2: // Выйти из игры
                setString("flg_toExit", "0");
                setHighlight(18);
                break;
            default: return false;
        }
        
        return true;
    }
}
