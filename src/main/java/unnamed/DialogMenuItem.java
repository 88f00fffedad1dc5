/*
 * Runs a two-entry menu: entry 0 moves to a friend for Prop.price and entry 1 removes a member
 * from the clan. isSelectable raises a confirmation prompt tagged 107 or 109, and onAction
 * receives that tag back. selectItem only shows the matching text.
 */
package unnamed;

public final class DialogMenuItem extends ChoiceMenu {
    public DialogMenuItem(int eventId, int xOffset, String prompt) {
        super(eventId, xOffset, prompt);
    }

    public final void selectItem(int index) {
        String message;
        switch (index) {

        case 0:
            message = "Переместиться к другу. Цена " + Prop.price + "\u0269";
            break;

        case 1:
            message = "Исключи его из клана";
            break;

        default:
            return;
        }

        showText(message);
    }

    public final void onAction(int action, boolean payload) throws Exception {
        switch (action) {

        case 107:
        case 109:
            // Prop.handleAction runs only when payload is true; the index reset and highlight 51
            // follow either way.
            if (payload) {
                Prop.handleAction(action);
            }
            setInt("menu51Ind", 0);
            setHighlight(51);
            break;
        }
    }

    public final boolean isSelectable(int index) throws Exception {
        switch (index) {

        case 0:
            // stepIndex is weighed against the price; if it is lower, only a toast appears and no
            // prompt opens.
            if (Prop.player.stepIndex < Prop.price) {
                ChoiceMenu.showToast("Не хватает кристаллов!");
            } else {
                showPrompt(107, "Переместиться к другу. Цена " + Prop.price + "\u0269");
            }
            return true;

        case 1:
            showPrompt(109, "Выгнать из клана?");
            return true;
        }

        return false;
    }
}
