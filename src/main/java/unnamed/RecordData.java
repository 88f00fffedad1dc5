/*
 * Loads a record from a stream: a UTF title, rank and subRank as shorts, then points and wins,
 * with some values in between read and discarded. Three arrays follow, each prefixed by its
 * length: a byte for stats and flags, and a short for skillValues. Until load replaces them, the
 * arrays keep their default sizes of 18, 4 and UnitType.typeCount.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class RecordData {
  public String title;
  public int rank;
  public int subRank;
  public boolean[] flags = new boolean[4];
  public int[] stats = new int[18];
  public int points;
  public int wins;
  public int[] skillValues = new int[UnitType.typeCount];
  /**
   * A three-element int array assigned in the static block.
   */
  public static final int[] TITLE_COLOR;

  static {
    String[] rankTitlesInstrumental = { "\u041c\u0435\u043d\u0442\u043e\u0440\u043e\u043c",
        "\u0413\u0435\u043d\u0435\u0440\u0430\u043b\u043e\u043c", "\u0413\u0435\u0440\u043e\u0435\u043c" };
    String[] rankTitles = { "\u041c\u0435\u043d\u0442\u043e\u0440", "\u0413\u0435\u043d\u0435\u0440\u0430\u043b",
        "\u0413\u0435\u0440\u043e\u0439" };
    TITLE_COLOR = new int[]{ 0, 255, 54 };
    int[] warningColor = { 215, 5, 5 };
  }

  public final void load(DataInputStream stream) {
    try {
      // An IOException stops reading without notice, so every field after the failure point keeps
      // its previous value.
      this.title = stream.readUTF();
      this.rank = stream.readShort();
      this.subRank = stream.readShort();
      stream.readInt();
      this.points = stream.readInt();
      stream.readByte();
      this.wins = stream.readShort();
      stream.readInt();
      stream.readShort();
      stream.readShort();
      stream.readBoolean();
      stream.readBoolean();
      // Each length prefix replaces the whole array, so the default size does not limit what is
      // read.
      this.stats = new int[stream.readByte()];
      for (int i = 0; i < this.stats.length; i++) this.stats[i] = stream.readInt();
      this.flags = new boolean[stream.readByte()];
      for (int i = 0; i < this.flags.length; i++) this.flags[i] = stream.readBoolean();
      this.skillValues = new int[stream.readShort()];
      for (int i = 0; i < this.skillValues.length; i++) this.skillValues[i] = stream.readInt();
    } catch (IOException e) { }
  }
}
