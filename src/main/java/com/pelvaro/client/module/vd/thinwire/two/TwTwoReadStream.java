/*
 * Decodes the compact encodings of a thinwire drawing stream on top of the primitive reads a
 * subclass supplies: variable-length integers, colours, packed point and size pairs, rectangles,
 * palettes, clip regions and bitmaps. Relative coordinates are added to a running last coordinate,
 * so the order of reads matters; reInitialize or resetLastCoordinate restart that chain. Palette,
 * clip region and bitmap commands carry reference numbers; each such method gets the referenced
 * entry from MemoryCache as another stream, checks its leading type byte and decodes the body from
 * that stream. coordBuffer and sizeBuffer are scratch points overwritten by each call that uses
 * them.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import com.pelvaro.client.graphics.CtxDimension;
import com.pelvaro.client.graphics.CtxPoint;
import com.pelvaro.client.graphics.CtxRectangle;
import com.pelvaro.client.module.ReadStream;
import com.pelvaro.client.module.vd.thinwire.bitmap.Bitmap;
import com.pelvaro.client.module.vd.thinwire.bitmap.GraphicsContext;

import java.io.IOException;

public abstract class TwTwoReadStream implements ReadStream {
  private CtxPoint coordBuffer = new CtxPoint();
  private CtxPoint sizeBuffer = new CtxPoint();
  /**
   * Running absolute position that relative coordinates are added to; getLastCoordinate returns
   * this live object, so a caller changing it moves the base.
   */
  private CtxPoint lastCoordinate = new CtxPoint();

  void reInitialize() {
    resetLastCoordinate();
  }

  /**
   * Turns a delta into an absolute point and makes it the new base: with base (10,5), delta (3,-2)
   * becomes (13,3), and the next delta is added to (13,3).
   */
  public void translatePoint(CtxPoint p) {
    p.translate(lastCoordinate.x, lastCoordinate.y);
    lastCoordinate.setLocation(p);
  }

  protected void resetLastCoordinate() {
    lastCoordinate.setLocation(0, 0);
  }

  public void resetLastCoordinate(CtxPoint p) {
    lastCoordinate.setLocation(p);
  }

  CtxPoint getLastCoordinate() {
    return lastCoordinate;
  }

  /**
   * Little-endian base-128: each byte with its high bit set adds its low seven bits at the current
   * shift, and the first byte with the high bit clear supplies the top bits. Bytes 0x85 0x02 give
   * 5, then 2 << 7 | 5 = 261.
   */
  public int readVarUInt() throws IOException {
    int value = 0;
    int shift = 0;
    int b;
    for (b = readByte() & 0xff; (b & 0x80) != 0; b = readByte() & 0xff) {
      value |= (b & 0x7f) << shift;
      shift += 7;
    }
    return b << shift | value;
  }

  public int readRGB() throws IOException {
    // The low 24 bits of the result hold the three bytes in reverse order: 0x112233 read as BGR
    // gives 0x332211 there.
    int bgr = readUInt3();
    return (bgr << 16) | (0x0000ff00 & bgr) | (bgr >>> 16);
  }

  public int readBGR() throws IOException {
    return readUInt3();
  }

  /**
   * Fills dest[offset] through dest[offset + length - 1], one three-byte read each; a length of 0
   * reads nothing.
   */
  public void readBGR(int[] dest, int offset, int length) throws IOException {
    int finalPixel = offset + length;
    for (int count = offset; count < finalPixel; count++)
      dest[count] = readUInt3();
  }

  public int readRGB16() throws IOException {
    // Expands a 16-bit colour into a 24-bit value, replicating the top bits into the low bits.
    int rgb16 = readUInt2();
    // Bits 10-14, 5-9 and 0-4 become the top five bits of the red, green and blue bytes; bit 15 is
    // dropped.
    rgb16 = ((rgb16 << 9) | (rgb16 << 3)) & 0x00f800f8 | ((rgb16 << 6) & 0x0000f800);
    // Copying each byte's top three bits into its low three keeps full intensity full: 0x7fff
    // becomes 0xf8f8f8, then 0xffffff.
    return rgb16 | ((rgb16 >> 5) & 0x00070707);
  }

  /**
   * Same expansion as the single-value readRGB16, repeated inline for each entry.
   */
  public void readRGB16(int[] dest, int offset, int length) throws IOException {
    int finalPixel = offset + length;
    for (int count = offset; count < finalPixel; count++) {
      int rgb16 = readUInt2();
      rgb16 = ((rgb16 << 9) | (rgb16 << 3)) & 0x00f800f8 | ((rgb16 << 6) & 0x0000f800);
      rgb16 = rgb16 | ((rgb16 >> 5) & 0x00070707);
      dest[count] = rgb16;
    }
  }

  /**
   * The start index and cache reference come from this stream, the palette body from the cached
   * entry. The count is stored minus one, so index 10 with a count byte of 3 sets entries 10 to
   * 13. Type 4 entries pass readByte's signed value. An unknown type throws before any entry
   * changes.
   */
  public void cmdChangePalette(GraphicsContext c, MemoryCache cache) throws IOException {
    int index = readUInt1();
    int paletteRef = readUInt2();
    TwTwoReadStream cacheInput = cache.readObject(paletteRef);
    int objId = cacheInput.readUInt1();
    int count = cacheInput.readUInt1() + 1;
    int lastEntry = index + count;
    switch (objId) {
      case 3: // RGB palette
        for (; index < lastEntry; index++)
          c.setPaletteEntry(index, cacheInput.readRGB());
        break;
      case 4: // index palette
        for (; index < lastEntry; index++)
          c.setPaletteEntry(index, cacheInput.readByte());
        break;
      default:
        String errorMesage = "entry " + paletteRef + " is type " + objId + "; expected 3 or 4";
        throw new IOException(errorMesage);
    }
    c.paletteChanged();
  }

  /**
   * The top three bits of the first byte pick the layout. Five-bit fields are sign-extended by
   * shifting them to the top and back, so 0x1F gives -1 and 0x0F gives 15; the 8-bit fields use
   * readByte unmasked and are signed too.
   */
  public void readIntXY(CtxPoint p) throws IOException {
    int firstByte = readByte() & 0xff;
    int flags = firstByte >> 5;
    switch (flags) {
      case 0x00: // Only x, 5-bit field.
        p.x = ((firstByte & 0x1F) << 27) >> 27;
        p.y = 0;
        break;
      case 0x01: // Only y, 5-bit field.
        p.y = ((firstByte & 0x1F) << 27) >> 27;
        p.x = 0;
        break;
      case 0x02: // x 5-bit, y 8-bit.
        p.x = ((firstByte & 0x1F) << 27) >> 27;
        p.y = readByte();
        break;
      case 0x03: // y 5-bit, x 8-bit.
        p.y = ((firstByte & 0x1F) << 27) >> 27;
        p.x = readByte();
        break;
      // Bit 5 of the first byte belongs to y here, which is why flags 4 and 5 share this case; y
      // is 14-bit signed, x 16-bit signed.
      case 0x04: // x 16-bit, y 14-bit.
      case 0x05:
        p.y = (firstByte & 0x3F) << 26;
        p.y |= (readByte() & 0xFF) << 18;
        p.y >>= 18;
        p.x = (readByte() & 0xFF) << 24;
        p.x |= (readByte() & 0xFF) << 16;
        p.x >>= 16;
        break;
      case 0x06: // x 32-bit, y 30-bit.
      case 0x07:
        p.y = (firstByte & 0x3F) << 26;
        p.y |= (readByte() & 0xFF) << 18;
        p.y |= (readByte() & 0xFF) << 10;
        p.y |= (readByte() & 0xFF) << 2;
        p.y >>= 2;
        p.x = (readByte() & 0xFF) << 24;
        p.x |= (readByte() & 0xFF) << 16;
        p.x |= (readByte() & 0xFF) << 8;
        p.x |= readByte() & 0xFF;
        break;
    }
  }

  /**
   * The top two bits pick the layout; all fields are unsigned and height comes first. With 0x1A,
   * flags are 0, height is 3 and width 2.
   */
  public void readUIntXY(CtxDimension d) throws IOException {
    int firstByte = readByte() & 0xff;
    int flags = firstByte >> 6;
    switch (flags) {
      case 0x00: // x and y 3-bit fields.
        d.height = (firstByte & 0x38) >> 3;
        d.width = (firstByte & 0x07);
        break;
      case 0x01: // x 8-bit, y 6-bit.
        d.height = (firstByte & 0x3F);
        d.width = (readByte() & 0xFF);
        break;
      case 0x02: // x 16-bit, y 14-bit.
        d.height = (firstByte & 0x3F) << 8;
        d.height |= (readByte() & 0xFF);
        d.width = (readByte() & 0xFF) << 8;
        d.width |= (readByte() & 0xFF);
        break;
      case 0x03: // x 32-bit, y 30-bit.
        d.height = (firstByte & 0x3F) << 24;
        d.height |= (readByte() & 0xFF) << 16;
        d.height |= (readByte() & 0xFF) << 8;
        d.height |= (readByte() & 0xFF);
        d.width = (readByte() & 0xFF) << 24;
        d.width |= (readByte() & 0xFF) << 16;
        d.width |= (readByte() & 0xFF) << 8;
        d.width |= (readByte() & 0xFF);
        break;
    }
  }

  /**
   * Same layout as the dimension form, with y in place of height and x in place of width.
   */
  public void readUIntXY(CtxPoint p) throws IOException {
    int firstByte = readByte() & 0xff;
    int flags = firstByte >> 6;
    switch (flags) {
      case 0x00: // x and y 3-bit fields.
        p.y = (firstByte & 0x38) >> 3;
        p.x = (firstByte & 0x07);
        break;
      case 0x01: // x 8-bit, y 6-bit.
        p.y = (firstByte & 0x3F);
        p.x = (readByte() & 0xFF);
        break;
      case 0x02: // x 16-bit, y 14-bit.
        p.y = (firstByte & 0x3F) << 8;
        p.y |= (readByte() & 0xFF);
        p.x = (readByte() & 0xFF) << 8;
        p.x |= (readByte() & 0xFF);
        break;
      case 0x03: // x 32-bit, y 30-bit.
        p.y = (firstByte & 0x3F) << 24;
        p.y |= (readByte() & 0xFF) << 16;
        p.y |= (readByte() & 0xFF) << 8;
        p.y |= (readByte() & 0xFF);
        p.x = (readByte() & 0xFF) << 24;
        p.x |= (readByte() & 0xFF) << 16;
        p.x |= (readByte() & 0xFF) << 8;
        p.x |= readByte() & 0xFF;
        break;
    }
  }

  public void readCoordinate(CtxPoint p) throws IOException {
    readIntXY(p);
    translatePoint(p);
  }

  /**
   * Unsigned and absolute; the base is left alone, so a later readCoordinate is still relative to
   * the previous base.
   */
  public void readAbsoluteCoordinate(CtxPoint p) throws IOException {
    readUIntXY(p);
  }

  /**
   * Only the origin is relative and moves the base; the size is read unsigned and leaves the base
   * alone.
   */
  public void readRectangle(CtxRectangle r) throws IOException {
    readCoordinate(coordBuffer);
    r.x = coordBuffer.x;
    r.y = coordBuffer.y;

    readUIntXY(coordBuffer);
    r.width = coordBuffer.x;
    r.height = coordBuffer.y;
  }

  /**
   * Both origin and size are unsigned and absolute, and the base is unchanged.
   */
  public void readAbsoluteRectangle(CtxRectangle r) throws IOException {
    readUIntXY(coordBuffer);
    r.x = coordBuffer.x;
    r.y = coordBuffer.y;

    readUIntXY(coordBuffer);
    r.width = coordBuffer.x;
    r.height = coordBuffer.y;
  }

  public void cmdChangeClipRegionSimple(GraphicsContext c) throws IOException {
    c.setClipRegionSize(1);
    readRectangle(c.getClipRegionArea(0));
  }

  /**
   * The region origin is read as a relative coordinate, so after this step the base equals that
   * origin.
   */
  public void cmdChangeClipRegionComplex(GraphicsContext c, MemoryCache cache) throws IOException {
    readCoordinate(coordBuffer);
    int regionRef = readUInt2();

    TwTwoReadStream cacheInput = cache.readObject(regionRef);
    // Starts the cached stream's chain at the region origin, so rectangles inside the entry are
    // relative to it and then to one another.
    cacheInput.resetLastCoordinate(lastCoordinate);

    byte objId = cacheInput.readByte();
    if (objId != 5) { // clip region
      String errorMesage = "entry " + regionRef + " is type " + objId + "; expected 5";
      throw new IOException(errorMesage);
    }

    cacheInput.readUIntXY(sizeBuffer);
    // The count is stored minus two, so a stored 0 means two rectangles. A size below 2 can only
    // come from a negative decoded value or one that wraps when 2 is added. With 10 bytes left,
    // size may be at most 6.
    int size = cacheInput.readVarUInt() + 2;
    // Every further rectangle takes at least two bytes of the cache entry.
    if (size < 2 || size - 1 > cacheInput.available() / 2) {
      String errorMesage = "entry " + regionRef + " has invalid region count " + size;
      throw new IOException(errorMesage);
    }

    c.setClipRegionSize(size);

    // The first rectangle takes its origin from this stream and its size from the entry header.
    c.getClipRegionArea(0).setBounds(coordBuffer.x, coordBuffer.y, sizeBuffer.x, sizeBuffer.y);
    for (int i = 1; i < size; i++)
      cacheInput.readRectangle(c.getClipRegionArea(i));
  }

  final Bitmap readBrushPaletted(MemoryCache cache) throws IOException {
    int paletteRef = readUInt2();
    int bitmapRef = readUInt2();
    return readBrush(cache, paletteRef, bitmapRef);
  }

  /**
   * Unlike readBitmapUnpaletted, a brush bitmap is neither looked up in nor stored in the
   * expanded-bitmap cache.
   */
  final Bitmap readBrushUnpaletted(MemoryCache cache) throws IOException {
    int bitmapRef = readUInt2();
    return readBitmap(cache, bitmapRef, false);
  }

  // This method does not do its own caching.
  private final Bitmap readBrush(MemoryCache cache, int paletteRef, int bitmapRef)
      throws IOException {
    // The expanded form of a brush bitmap is not kept in the cache.
    Bitmap bitmap = readBitmap(cache, bitmapRef, false);
    // A negative reference means no palette; the bitmap keeps whatever make produced.
    if (paletteRef >= 0) {
      TwTwoReadStream paletteStream = cache.readObject(paletteRef);
      int objId = paletteStream.readUInt1();
      switch (objId) {
        case 3: // RGB palette
          bitmap.setPalette(paletteStream.readRgbPalette());
          break;
        case 4: // index palette
          bitmap.setPalette(paletteStream.readIndexPalette());
          break;
        default:
          String errorMesage = "entry " + paletteRef + " is type " + objId + "; expected 3 or 4";
          throw new IOException(errorMesage);
      }
    }
    return bitmap;
  }

  /**
   * Bit 0 of the control byte says whether a palette reference comes before the bitmap reference;
   * -1 skips the palette step.
   */
  final Bitmap readBitmap(MemoryCache cache) throws IOException {
    int control = readUInt1();
    boolean hasPalette = (control & 0x01) != 0;
    int paletteRef = hasPalette ? readUInt2() : -1;
    int bitmapRef = readUInt2();
    return readBitmap(cache, paletteRef, bitmapRef);
  }

  final Bitmap readBitmapPaletted(MemoryCache cache) throws IOException {
    int paletteRef = readUInt2();
    int bitmapRef = readUInt2();
    return readBitmap(cache, paletteRef, bitmapRef);
  }

  final Bitmap readBitmapUnpaletted(MemoryCache cache) throws IOException {
    int bitmapRef = readUInt2();
    return readBitmap(cache, bitmapRef, true);
  }

  // Does its own caching so be wary about calling this method twice with the same cache entry;
  // it might do the wrong thing if the palette has changed.
  final Bitmap readBitmap(MemoryCache cache, int paletteRef, int bitmapRef) throws IOException {
    // A cached expanded bitmap is shared, so setting its palette below replaces the palette seen
    // by every holder of that object.
    Bitmap bitmap = readBitmap(cache, bitmapRef, true);
    if (paletteRef >= 0) {
      TwTwoReadStream paletteStream = cache.readObject(paletteRef);
      int objId = paletteStream.readUInt1();
      switch (objId) {
        case 3: // RGB palette
          bitmap.setPalette(paletteStream.readRgbPalette());
          break;
        case 4: // index palette
          bitmap.setPalette(paletteStream.readIndexPalette());
          break;
        default:
          String errorMesage = "entry " + paletteRef + " is type " + objId + "; expected 3 or 4";
          throw new IOException(errorMesage);
      }
    }
    return bitmap;
  }

  // Reads a bitmap from the cache; when keepExpandedForm is set, the expanded form is looked up
  // in and stored back into the cache.
  final private Bitmap readBitmap(MemoryCache cache, int bitmapRef, boolean keepExpandedForm)
      throws IOException {
    Bitmap bitmap = null;
    if (keepExpandedForm)
      bitmap = cache.getExpandedBitmap(bitmapRef);
    // Reached on a cache miss, or always when the expanded form is not kept.
    if (bitmap == null) {
      TwTwoReadStream bitmapStream = cache.readObject(bitmapRef);
      int objId = bitmapStream.readUInt1();
      //  Consider moving this work over to the Bitmap class.
      if (objId != 1) { // bitmap
        String errorMesage = "entry " + bitmapRef + " is type " + objId + "; expected 1";
        throw new IOException(errorMesage);
      }

      int bitmapControl = bitmapStream.readUInt1();
      bitmapStream.readUIntXY(coordBuffer);  // coordBuffer = size;
      // Dimensions are stored minus one, so a stored (0,0) gives a 1x1 bitmap; make reads the
      // pixel data from the same entry after this header.
      bitmap = Bitmap.make(bitmapStream, bitmapControl, coordBuffer.x + 1, coordBuffer.y + 1);

      if (keepExpandedForm)
        cache.cacheExpandedBitmap(bitmapRef, bitmap);
    }
    return bitmap;
  }

  /**
   * Reads the whole table in one call, three bytes per entry in red, green, blue order, packed as
   * 0xRRGGBB; the entry count is stored minus one.
   */
  final int[] readRgbPalette() throws IOException {
    int size = readUInt1() + 1;
    int[] palette = new int[size];
    int bufferSize = size * 3;
    byte[] buffer = new byte[bufferSize];
    readBytes(buffer, 0, bufferSize);
    int offset = 0;
    for (int i = 0; i < size; i++) {
      int red = buffer[offset++] << 16;
      int rg = red | ((buffer[offset++] & 0xff) << 8);
      palette[i] = rg | (buffer[offset++] & 0xff);
    }

    return palette;
  }

  /**
   * The entry count is stored minus one; the index bytes are returned as read.
   */
  final byte[] readIndexPalette() throws IOException {
    int size = readUInt1() + 1;
    byte[] palette = new byte[size];
    readBytes(palette, 0, size);
    return palette;
  }
}
