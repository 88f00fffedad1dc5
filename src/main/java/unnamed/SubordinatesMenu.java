/*
 * Fetches the subordinates list from the server while a loading overlay and wait dialog show,
 * appends a header and names to the base items, and opens the reply text, which selectOption opens
 * again.
 */
package unnamed;

import java.util.Vector;

public final class SubordinatesMenu extends Menu {
    private static String errorText = "";

    public SubordinatesMenu(int i, int i1, int i2, int i3, String[] items) {
        super(i, i1, i2, i3, items);
    }

    public final void selectOption(int i) {
        openText(errorText);
    }

    public final void onCreate() { }

    public final Vector getVisibleItems() {
        Vector items = super.getVisibleItems();
        int baseSize = items.size();
        GameMain.loadingScreen.showSimple(false, true);
        GameMain.loadingScreen.setProgress(10);
        GameMain.showWaitDialog(8800063);
        // Stays as the shown text when the reply code is not 4200001; then nothing is added.
        errorText = "Произошла ошибка";

        // Any exception removes the items read before the failure from the list again. The
        // wait dialog and overlay are still closed below.
        try {
            GameMain.writeSession(4200000);
            GameMain.sendRequest();
            int response;
            if ((response = GameMain.inputStream.readInt()) == 4200001) {
                // Reply layout: a text, a count, then that many names.
                errorText = GameMain.inputStream.readUTF();
                items.addElement("Подопечные:");
                int count = GameMain.inputStream.readInt();
                for (int i = 0; i < count; i++) {
                    items.addElement(GameMain.inputStream.readUTF());
                }
            }
        } catch (Exception ignored) {
            items.setSize(baseSize);
            errorText = "Произошла ошибка";
        }

        // Reached on success and failure alike, since every exception is caught above.
        GameMain.hideWaitDialog();
        LoadingOverlay.resetState();
        openText(errorText);
        return items;
    }

    public final boolean onSelect(int i) throws Exception {
        return true;
    }
}
