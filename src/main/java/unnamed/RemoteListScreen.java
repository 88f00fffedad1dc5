/*
 * Lists strings received from the server below the base menu items. getVisibleItems sends a
 * request packet and reads back a status, a message and a count-prefixed list of strings. The
 * message goes into a static field that selectOption later shows again.
 */
package unnamed;

import java.util.Vector;

/** Screen listing the wards received from the server. **/
public final class RemoteListScreen extends MenuScreen {

    /**
     * Static, so shared by every instance. selectOption displays whatever the last fetch left here.
     */
    private static String errorText = "";

    @Override
    public final boolean onSelect(int idx) throws Exception {
        return true;
    }

    @Override
    public final void selectOption(int code) {
        showMessage(errorText);
    }

    public RemoteListScreen(int id,
            int x, int y, int width,
            String text[]) {

        super(id, x, y, width, text);
    }

    @Override
    public final void onOpen() {
    }

    /** FIXME Too much magical numbers here. **/
    @Override
    public final Vector getVisibleItems() {
        // baseSize is the number of base menu items, so a failure partway through the read can cut
        // the list back to them.
        Vector result = super.getVisibleItems();
        int baseSize = result.size();
        GameClient.loadingIndicator.show(false, true);
        GameClient.loadingIndicator.setProgress(10);
        Packet packet = new Packet();

        // Set before the request, so if the status does not match or the read fails, the error
        // text is what remains to be shown.
        errorText = "Произошла ошибка!";

        try {
            packet.writeInt(35 * 120 * 1000);
            GameClient.sendPacket(packet);

            // The reply is read from the same packet's input stream after sendPacket returns.
            int status = packet.input.readInt();
            // Only this status adds rows; any other value adds nothing and leaves the error text
            // in place.
            if (status == 4200001) {
                errorText = packet.input.readUTF();
                result.addElement("Подопечные:");
                int count = packet.input.readInt();
                for (int i = 0; i < count; i++) {
                    String str = packet.input.readUTF();
                    result.addElement(str);
                }
            }
        } catch (Exception e) {
            // Drops the header and any names added before the exception; for example, 3 base items
            // plus a header and 2 names gives size 6, which is cut back to 3.
            result.setSize(baseSize);
            errorText = "Произошла ошибка!";
        }

        // Runs on both success and failure, so the progress bars are reset and a message is shown
        // after every fetch.
        ProgressBar.resetAll();
        showMessage(errorText);

        return result;
    }
}
