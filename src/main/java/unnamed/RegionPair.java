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
		// A read failure is swallowed; any field not yet assigned stays null or 0.
		try {

			in.readUTF(); // name line, skipped
			start = new ImageInfo(in);
			end = new ImageInfo(in);

			startX = start.frameIndices[0];
			startY = start.frameIndices[1];
			endX = end.frameIndices[0];
			endY = end.frameIndices[1];

		} catch (IOException e) {

		}
	}

}
