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

			startX = start.mFr[0];
			startY = start.mFr[1];
			endX = end.mFr[0];
			endY = end.mFr[1];

		} catch (IOException e) {

		}
	}

}
