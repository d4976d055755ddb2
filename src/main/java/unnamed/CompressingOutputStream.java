/*
 * An OutputStream that hands written bytes to a Deflater and copies its compressed output, through
 * a fixed-size buffer, to a LittleEndianWriter. Each write sets new input and drains it, flush
 * pushes pending input out, and finish or close ends the compressed stream.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public class CompressingOutputStream extends OutputStream
{
  protected Deflater compressor;
  protected LittleEndianWriter sink;
  private byte[] buffer;
  private int bufferSize;

  /**
   * Copies compressed chunks of at most bufferSize bytes to the sink until the compressor reports
   * finished or produces no bytes.
   */
  private void drain()
    throws IOException
  {
    while (!compressor.isFinished()) {
      int i = compressor.deflate(buffer, 0, bufferSize);
      if (i <= 0) break;
      sink.write(buffer, 0, i);
    }
  }

  public CompressingOutputStream(LittleEndianWriter writer, Deflater deflater, int size)
  {
    sink = writer;
    buffer = new byte[size];
    bufferSize = size;
    compressor = deflater;
  }

  public void flush()
    throws IOException
  {
    compressor.flushInput();
    drain();
  }

  /**
   * Loops until isDone rather than isFinished, so the output that ends the stream is written too.
   */
  public void finish() throws IOException
  {
    compressor.finish();
    while (!compressor.isDone()) {
      int i = compressor.deflate(buffer, 0, bufferSize);
      if (i <= 0) break;
      sink.write(buffer, 0, i);
    }
  }

  public void write(byte[] data) throws IOException
  {
    write(data, 0, data.length);
  }

  /**
   * Any exception from finishing or closing the sink is dropped.
   */
  public void close()
  {
    try {
      finish();
      sink.close();
    }
    catch (Exception e) {
    }
  }

  public void write(byte[] data, int offset, int length) throws IOException
  {
    compressor.setInput(data, offset, length);
    drain();
  }

  public void write(int b) throws IOException
  {
    // A single byte goes through the array path as a one-element array.
    write(new byte[] { (byte)b }, 0, 1);
  }
}
