/*
 * Reads a pair of ImageInfo records after a skipped UTF name and keeps the first two frameIndices
 * of each as the start and end coordinates, rethrowing any IOException unchecked.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class RegionPair {

	public ImageInfo start;
	public ImageInfo end;
	public int startX;
	public int startY;
	public int endX;
	public int endY;

	public RegionPair(DataInputStream in) {
		try {

			in.readUTF(); // name line, skipped
			start = new ImageInfo(in);
			end = new ImageInfo(in);

			startX = start.frameIndices[0];
			startY = start.frameIndices[1];
			endX = end.frameIndices[0];
			endY = end.frameIndices[1];

		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

}
