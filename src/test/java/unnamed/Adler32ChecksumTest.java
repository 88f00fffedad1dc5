package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Random;
import java.util.zip.Adler32;

import org.junit.Test;

/** The map cache names its stores and checks their content by this checksum. */
public class Adler32ChecksumTest {

  @Test
  public void matchesAdler32OverLongInputsSplitIntoParts() {
    byte[] data = new byte[20000];
    new Random(7).nextBytes(data);
    Adler32Checksum sum = new Adler32Checksum();
    sum.update(new byte[0]);
    sum.updateRange(data, 0, 9000);
    sum.updateRange(data, 9000, data.length - 9000);
    Adler32 expected = new Adler32();
    expected.update(data);
    assertEquals(expected.getValue(), sum.getValue());
  }
}
