/*
 * Loads named images page by page, either from cached records or from a server request, and
 * decodes each into an Image stored by name in a shared table. The first page carries the page
 * count, which controls how many more pages are read. Images are read as a name, a length and that
 * many bytes.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageLoader
{
    /**
     * Shared by all loads, so a later image with the same name replaces an earlier one.
     */
    public static Hashtable images = new Hashtable();

    /**
     * Returns the record index after the last page, for example startRecord 10 with 3 pages gives
     * 13.
     */
    public static int loadImages(String loadLabel, String parseLabel, int startRecord, int mapId, boolean loadFromDisk, boolean saveToDisk, int packetId)  throws Exception
    {
        int pagesTotal = 1;

        Packet packet = new Packet();

        // The page count is only known after the first page has been read
        for (int page = 0; page < pagesTotal; ++page)
        {
            // On the first pass the total still reads 1, so the message shows "1/1" until page 0
            // supplies the real count.
            GameClient.loadingIndicator.setMessage((loadFromDisk ? "[Кэш]" : "[Сеть]")+loadLabel+" "+(page+1)+"/"+pagesTotal);

            if (loadFromDisk)
            {
                if (saveToDisk)
                {
                    packet.input = GameClient.readCachedRecord(startRecord+page);
                }
            }
            else
            {
                packet = new Packet(saveToDisk);

                // The request sends packetId, mapId and the zero-based page number after the
                // leading int.
                packet.writeInt(1000000);

                packet.output.writeInt(packetId);
                packet.output.writeInt(mapId);
                packet.output.writeInt(page);

                GameClient.sendPacket(packet);

                // Reads and discards the first int of the response before the page data.
                packet.input.readInt();

                if (saveToDisk)
                {
                    GameClient.writeCachedRecord(startRecord+page, packet.rawResponse);
                }
            }

            if (page == 0)
            {
                // For example 3 here makes the loop run pages 0 to 2.
                pagesTotal = packet.input.readInt();
            }

            int count = packet.input.readInt();

            for (int i = 0; i < count; ++i)
            {
                GameClient.loadingIndicator.setMessage(parseLabel+" "+i+"/"+count);

                String name = packet.input.readUTF();
                int size = packet.input.readInt();

                // Rejects a negative length or one larger than the bytes left, before any array is
                // allocated.
                if (size < 0 || size > packet.input.available())
                {
                    throw new IOException("Invalid image size: " + size);
                }

                byte[] data = new byte[size];

                packet.input.readFully(data);

                images.put(name, Image.createImage(data, 0, data.length));
            }
        }

        return startRecord+pagesTotal;
    }

    public static Image getImage(String key)
    {
        return (Image)images.get(key);
    }
}
