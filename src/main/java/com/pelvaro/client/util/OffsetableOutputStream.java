/*
 * Builds a byte stream in which variable-length blobs are referenced by offset. Each
 * writeWithOffset or writeWithBigOffset call queues the blob with the stream position of its
 * placeholder and writes 2 or 4 zero bytes there. toByteArray then appends all 2-byte-offset blobs
 * in call order, then all 4-byte-offset blobs. It patches each placeholder with the little-endian
 * position of its blob in the final array. The two pending lists are state shared by the write,
 * reset and output methods.
 */
package com.pelvaro.client.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public final class OffsetableOutputStream extends ByteArrayOutputStream
{
  public OffsetableOutputStream()
  {
  }

  public OffsetableOutputStream(int size)
  {
    super(size);
  }
  
  public final void writeWithOffset(byte i) {
    byte[] b = { i };
    writeWithOffset(b, 0, 1);
  }

  
  public final void writeWithOffset(byte[] b)
  {
    // A null or empty blob is not queued, so its placeholder stays zero.
    if (b!=null && b.length!=0)
    {
      // size() is read before the placeholder bytes are written, so it is the index of the first
      // placeholder byte patched later.
      NumberedObject no = new NumberedObject(size(),b);
      gPendingData.addElement(no);
    }
      
    write(0);      
    write(0);
  }

  public final void writeWithBigOffset(byte[] b)
  {
    if (b!=null && b.length!=0)
    {
      NumberedObject no = new NumberedObject(size(),b);
      gPendingBigData.addElement(no);
    }
      
    write(0);      
    write(0);
    write(0);      
    write(0);
  }

  public final void writeWithOffset(byte[] b, int off, int len) {
    // Copies only a slice that is not the whole array; a null b passes through and leaves a zero
    // placeholder.
    if (b != null && (off != 0 || (len != b.length)))
    {
      byte[] newb = new byte[len];
      System.arraycopy(b, off, newb, 0, len);
      b = newb;
    }
    
    writeWithOffset(b);
  }

  
  public final void writeWithBigOffset(byte[] b, int off, int len) {
    if (b != null && (off != 0 || (len != b.length)))
    {
      byte[] newb = new byte[len];
      System.arraycopy(b, off, newb, 0, len);
      b = newb;
    }
    
    writeWithBigOffset(b);
  }
  
  public final byte[] toByteArray()
  {
    if (!gPendingData.isEmpty() || !gPendingBigData.isEmpty())
    {
      // super.toByteArray returns a copy, so patching leaves the buffered bytes untouched and
      // repeated calls give the same result.
      byte[] sourcePackage = super.toByteArray();
      ByteArrayOutputStream baosOffsetData = new ByteArrayOutputStream();
      
      Enumeration e = gPendingData.elements();
      int offset;
      while (e.hasMoreElements())
      {
        // Example: with 10 buffered bytes, blobs of 3 and 5 bytes get offsets 10 and 13, and a big
        // blob queued after them gets 18.
        offset = baosOffsetData.size()+sourcePackage.length;
        NumberedObject no = (NumberedObject) e.nextElement();
        byte[] b = (byte[])no.object;
        baosOffsetData.write(b,0,b.length);
        sourcePackage[no.number] = (byte)offset;
        sourcePackage[no.number+1] = (byte)(offset>>8);
      }
      byte[] offsetData = baosOffsetData.toByteArray();
      
      baosOffsetData = new ByteArrayOutputStream();
      
      e = gPendingBigData.elements();
      while (e.hasMoreElements())
      {
        // Big-offset data follows all of the 2-byte-offset data. Its placeholder takes the
        // offset as four little-endian bytes.
        offset = baosOffsetData.size()+sourcePackage.length+offsetData.length;
        NumberedObject no = (NumberedObject) e.nextElement();
        byte[] b = (byte[])no.object;
        baosOffsetData.write(b,0,b.length);
        sourcePackage[no.number] = (byte)offset;
        sourcePackage[no.number+1] = (byte)(offset>>8);
        sourcePackage[no.number+2] = (byte)(offset>>16);
        sourcePackage[no.number+3] = (byte)(offset>>24);
      }
      byte[] offsetBigData = baosOffsetData.toByteArray();
      
      byte[] b = new byte[sourcePackage.length+offsetData.length+offsetBigData.length];
      System.arraycopy(sourcePackage,0,b,0,sourcePackage.length);
      System.arraycopy(offsetData,0,b,sourcePackage.length,offsetData.length);
      System.arraycopy(offsetBigData,0,b,sourcePackage.length+offsetData.length,offsetBigData.length);
      return b;
    }
    else
    {
      return super.toByteArray();
    }
  }
  
  public final void writeTo(OutputStream out)
  throws IOException
  {
    byte[] b = toByteArray();
    
    out.write(b,0,b.length);
  }
  
  
  /**
   * Unlike OutputStream.write(byte[]), this declares no IOException, so callers need no try block.
   */
  public void write(byte[] b) {
    write(b, 0, b.length);
  }

  
  public final void reset()
  {
    super.reset();
    // Clears queued blobs so their recorded positions are not patched into data written after the
    // reset.
    gPendingData.removeAllElements();
    gPendingBigData.removeAllElements();
  }

  
  public final int sizeWithOffsetData()
  {
    // Adds only the 2-byte-offset blobs; big-offset blobs are not counted.
    int size = super.size();
    
    Enumeration e = gPendingData.elements();
    while (e.hasMoreElements())
    {
      NumberedObject no = (NumberedObject) e.nextElement();
      byte[] b = (byte[])no.object;
      size += b.length;
    }
    
    return size;
  }
  
  public final String toString()
  { 
    byte[] b = toByteArray();
    // Decodes with the platform default charset.
    String s = new String(b);
    
    return s;
  }
  
  /**
   * Each element pairs a placeholder position, used as an index into the buffered bytes, with its
   * byte[] blob.
   */
  private Vector gPendingData = new Vector();
  private Vector gPendingBigData = new Vector();
}
