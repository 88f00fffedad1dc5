/*
 * Menu whose list is extended from the server. collectVisible() shows a loading overlay, sends a
 * request, and on the expected reply appends a header and the names read. The server's text, or an
 * error text, is shown and reused by selectItem().
 */
package unnamed;

import java.util.Vector;

public final class SubscribersScreen extends ChoiceMenu
{

    private static String errorText = "";

    public SubscribersScreen(int x, int y, int width, int height, String[] items) {
        super(x, y, width, height, items);
    }

    public final void selectItem(int index) {
        this.showText(errorText);
    }

    public final void onInit() {
    }

    public final Vector collectVisible() {
        Vector items = super.collectVisible();
        int baseSize = items.size();
        GameState.loadingOverlay.showLoadingSimple(false, true);
        GameState.loadingOverlay.setProgress(10);
        GameState.resetNetwork();
        errorText = "Произошла ошибка";
        try {
            GameState.setTimeout(4200000);
            GameState.sendRequest();
            int reply;
            // Any other reply adds nothing and leaves the error text in place.
            if ((reply = GameState.input.readInt()) == 4200001) {
                errorText = GameState.input.readUTF();
                items.addElement("Подопечные:");
                int count = GameState.input.readInt();

                for (int i = 0; i < count; ++i) {
                    String name = GameState.input.readUTF();
                    items.addElement(name);
                }
            }
        } catch (Exception ignored) {
            // The list is cut back to the parent's items, dropping any partial header or names.
            items.setSize(baseSize);
            errorText = "Произошла ошибка";
        }

        LoadingOverlay.dismissLoading();
        this.showText(errorText);
        return items;
    }

    public final boolean isSelectable(int index) throws Exception {
        return true;
    }
}
