/*
 * A request and response buffer: callers write into output, which fills an in-memory buffer, then
 * beginRead installs the reply bytes as input for reading. With keepCopy set, beginRead also keeps
 * the reply array in rawResponse. close releases both sides and nulls the streams, so the packet cannot
 * be used afterwards.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Packet {

   public ByteArrayOutputStream buffer;
   public DataOutputStream output;
   public ByteArrayInputStream source;
   public DataInputStream input;
   public boolean ok = false;
   public boolean keepCopy = false;
   public byte[] rawResponse = null;


   public Packet() {
      this.buffer = new ByteArrayOutputStream();
      this.output = new DataOutputStream(this.buffer);
   }

   public Packet(boolean keepCopy) {
      this.keepCopy = keepCopy;
      this.buffer = new ByteArrayOutputStream();
      this.output = new DataOutputStream(this.buffer);
   }

   /**
    * Writes four big-endian bytes and turns an IOException into a RuntimeException, so callers
    * need no handler.
    */
   public final void writeInt(int value) {
      try {
         this.output.writeInt(value);
      } catch (IOException e) {
         throw new RuntimeException(e.toString());
      }
   }

   /**
    * Each call replaces the input stream, which reads the given array from its start; rawResponse refers
    * to the same array object.
    */
   public final void beginRead(byte[] data, boolean flag) {
      if(this.keepCopy) {
         this.rawResponse = data;
      }

      this.source = new ByteArrayInputStream(data);
      this.input = new DataInputStream(this.source);
      this.ok = true;
   }

   /**
    * Every stream is null-checked, so a second call finds them gone and only clears the references
    * again.
    */
   public final void close() throws IOException {
      if(this.buffer != null) {
         this.buffer.reset();
         this.buffer.close();
         this.buffer = null;
      }

      if(this.output != null) {
         this.output.close();
         this.output = null;
      }

      this.rawResponse = null;
      if(this.source != null) {
         this.source.close();
      }

      if(this.input != null) {
         this.input.close();
      }

      this.source = null;
      this.input = null;
   }
}
