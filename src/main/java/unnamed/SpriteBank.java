/*
 * Holds the sprite data for every animation and draws it through MIDP Graphics. loadPalette,
 * loadRegions and loadTables fill the palette, the image-region table and the frame and command
 * tables from three resources, and must succeed before any drawing or measuring call reads them.
 * An animation index picks a run of frame rows, and each row points at a sequence of one-byte
 * command codes and their short operands. drawCommands, drawFrame and the bounds and anchor
 * queries all walk that sequence with the same stride rules. Images are loaded per id with a
 * reference count, and sixteen pooled AnimationPlayer slots track which animation and frame each
 * drawSlot call renders.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteBank {
  /**
   * Fixed pool of 16 players searched by startSlot, resetSlots and drawSlot; players from
   * createSlot are not added here.
   */
  private AnimationPlayer[] slots;
  /**
   * Three bytes per colour (red, green, blue), so colour n starts at byte 3n.
   */
  private byte[] palette;
  /**
   * Two shorts per animation: the first frame row in frameTable, then the value getFrameTime
   * returns.
   */
  private short[] frameIndex;
  /**
   * Four shorts per frame row: command count, the value getFrameOffset returns, the start in
   * commandCodes and the start in commandData.
   */
  private short[] frameTable;
  private byte[] commandCodes;
  private short[] commandData;
  /**
   * One row per region: the image slot in images, then source x, y, width and height for
   * drawRegion.
   */
  private short[][] regions;
  /**
   * Indexed by the position of an id in LookupTables.imageIds; an image stays set while its count
   * in imageRefCounts is above zero.
   */
  private Image[] images;
  private short[] imageRefCounts;
  /**
   * Each group lists seven image ids drawn from one shared resource at different scales; loadImage
   * maps group n to that resource id.
   */
  private static final short[] groupIds1 = { 41, 42, 43, 44, 45, 46, 47 };
  private static final short[] groupIds2 = { 54, 55, 56, 57, 58, 59, 60 };
  private static final short[] groupIds3 = { 67, 68, 69, 70, 71, 72, 73 };
  private static final short[] groupIds4 = { 107, 108, 109, 110, 111, 112, 113 };
  private static final short[] groupIds5 = { 81, 82, 83, 84, 85, 86, 87 };
  private static final short[] groupIds6 = { 94, 95, 96, 97, 98, 99, 100 };
  private static final short[] groupIds7 = { 182, 183, 184, 185, 186, 187, 188 };
  private static final short[] groupIds8 = { 190, 191, 192, 193, 194, 195, 196 };
  private static final short[] groupIds9 = { 198, 199, 200, 201, 202, 203, 204 };
  private static final short[] groupIds10 = { 206, 207, 208, 209, 210, 211, 212 };
  private static final short[] groupIds11 = { 214, 215, 216, 217, 218, 219, 220 };
  private static final short[] groupIds12 = { 222, 223, 224, 225, 226, 227, 228 };
  private static final short[] groupIds13 = { 230, 231, 232, 233, 234, 235, 236 };
  private static final short[] groupIds14 = { 238, 239, 240, 241, 242, 243, 244 };
  /**
   * Kind list n holds the nth id of every group and selects a scale of (8 - n) eighths.
   */
  private static final short[] kindIds1 = { 41, 54, 67, 107, 81, 94, 182, 190, 198, 206, 214, 222, 230, 238 };
  private static final short[] kindIds2 = { 42, 55, 68, 108, 82, 95, 183, 191, 199, 207, 215, 223, 231, 239 };
  private static final short[] kindIds3 = { 43, 56, 69, 109, 83, 96, 184, 192, 200, 208, 216, 224, 232, 240 };
  private static final short[] kindIds4 = { 44, 57, 70, 110, 84, 97, 185, 193, 201, 209, 217, 225, 233, 241 };
  private static final short[] kindIds5 = { 45, 58, 71, 111, 85, 98, 186, 194, 202, 210, 218, 226, 234, 242 };
  private static final short[] kindIds6 = { 46, 59, 72, 112, 86, 99, 187, 195, 203, 211, 219, 227, 235, 243 };
  private static final short[] kindIds7 = { 47, 60, 73, 113, 87, 100, 188, 196, 204, 212, 220, 228, 236, 244 };

  /**
   * Creates the 16 pooled players, each bound to this bank, and 231 empty image slots with zero
   * counts, one per entry searched in LookupTables.imageIds.
   */
  public SpriteBank () {
    AnimationPlayer[] slotArray = new AnimationPlayer[16];
    Image[] images = new Image[231];
    short[] counts = new short[231];
    for (int i = 0; i < 16; i++)
      slotArray[i] = new AnimationPlayer(this);

    for (int j = 0; j < 231; j++) {
      images[j] = null;
      counts[j] = 0;
    }

    this.slots = slotArray;
    this.images = images;
    this.imageRefCounts = counts;
  }

  public final boolean loadPalette (ResourceLoader loader) {
    DataInputStream stream = new DataInputStream(loader.openResource(2));
    // The buffer size comes from the resource index. A short file or I/O error returns false.
    this.palette = new byte[ResourceLoader.getIndexValue(2)];

    try {
      stream.readFully(this.palette);
      stream.close();
    }
    catch (Throwable e) {
      return false;
    }

    return true;
  }

  /**
   * Sets the current colour from palette entry index; index 2 reads bytes 6, 7 and 8, and the
   * masks keep byte values above 127 positive.
   */
  public final void applyColor (Graphics graphics, int index) {
    int i = index * 3;
    byte[] palette = this.palette;
    graphics.setColor(palette[i + 0] & 255, palette[i + 1] & 255, palette[i + 2] & 255);
  }

  public final boolean loadRegions (ResourceLoader loader) {
    DataInputStream stream = new DataInputStream(loader.openResource(4));
    try {
      // Resource 4 holds 343 fixed records of nine bytes each: an unsigned byte, then four
      // big-endian shorts.
      short[][] table = new short[343][5];
      for (int i = 0; i < 343; i++) {
        table[i][0] = (short)stream.readUnsignedByte();
        table[i][1] = stream.readShort();
        table[i][2] = stream.readShort();
        table[i][3] = stream.readShort();
        table[i][4] = stream.readShort();
      }
      this.regions = table;
      return true;
    }
    catch (IOException e) {
      // A read failure leaves no region table at all, so region draws need a later successful
      // load.
      this.regions = (short[][])null;
      return false;
    }
    finally {
      try { stream.close(); } catch (IOException e) {}
    }
  }

  public final boolean loadTables (ResourceLoader loader) {
    try {
      short[] indexBuf = new short[520];
      short[] tableBuf = new short[2808];
      byte[] codeBuf = new byte[1996];
      short[] dataBuf = new short[5336];
      // One stream carries four blocks back to back, so the reads must stay in this order;
      // together they consume 19324 bytes.
      DataInputStream stream = new DataInputStream(loader.openResource(0));
      for (int i = 0; i < indexBuf.length; i++)
        indexBuf[i] = stream.readShort();

      for (int j = 0; j < tableBuf.length; j++)
        tableBuf[j] = stream.readShort();

      for (int k = 0; k < codeBuf.length; k++)
        codeBuf[k] = stream.readByte();

      for (int n = 0; n < dataBuf.length; n++)
        dataBuf[n] = stream.readShort();
      stream.close();

      // The fields are set only after every read succeeds, so a failure keeps any tables from an
      // earlier load.
      this.frameIndex = indexBuf;
      this.frameTable = tableBuf;
      this.commandCodes = codeBuf;
      this.commandData = dataBuf;
      return true;
    }
    catch (Throwable e) {
      return false;
    }
  }

  /**
   * Number of bytes a command takes in commandCodes: code 10 carries a palette index in the next
   * byte (2), code 9 takes 3, and every other code takes 1.
   */
  private final static int commandStrideX (byte code) {
    if (code == 10)
      return 2;
    return code != 9 ? 1 : 3;
  }

  /**
   * Number of shorts a command takes in commandData: region draws (0, 11) and code 9 take 3,
   * anchors (7) take 2, colour changes (10) take none, and every other code takes 4.
   */
  private final static int commandStrideY (byte code) {
    if ((code == 0) || (code == 11) || (code == 9))
      return 3;
    else {
      if (code == 7)
        return 2;
      else
        return code == 10 ? 0 : 4;
    }
  }

  /**
   * Scans from the end of the array; an empty array gives false.
   */
  private final static boolean containsId (int id, short[] ids) {
    int i = ids.length - 1;
    while (i >= 0) {
      if (id == ids[i])
        return true;
      i--;
    }

    return false;
  }

  /**
   * Loads the image for id on its first request and counts every successful request, so the image
   * is dropped only after the same number of releaseImage calls.
   */
  public final boolean loadImage (ResourceLoader loader, int id) {
    int imageSlot;
    // Linear search of LookupTables.imageIds; the position found is the slot shared by images and
    // imageRefCounts. An id that is not listed makes every image method return false.
    for (imageSlot = 0; imageSlot < 231 && id != LookupTables.imageIds[imageSlot]; imageSlot++) {
    }

    if (231 == imageSlot)
      return false;
    else {
      short[] counts;
      // Only a zero count triggers a load; later requests just raise the count.
      if ((counts = this.imageRefCounts)[imageSlot] == 0) {
        int resourceId = -1;
        // Grouped ids load a scaled copy of one shared resource; for example, id 43 is in group 1,
        // so it reads resource 40.
        if (containsId(id, groupIds1))
          resourceId = 40;
        else if (containsId(id, groupIds2))
          resourceId = 53;
        else if (containsId(id, groupIds3))
          resourceId = 66;
        else if (containsId(id, groupIds4))
          resourceId = 106;
        else if (containsId(id, groupIds5))
          resourceId = 80;
        else if (containsId(id, groupIds6))
          resourceId = 93;
        else if (containsId(id, groupIds7))
          resourceId = 181;
        else if (containsId(id, groupIds8))
          resourceId = 189;
        else if (containsId(id, groupIds9))
          resourceId = 197;
        else if (containsId(id, groupIds10))
          resourceId = 205;
        else if (containsId(id, groupIds11))
          resourceId = 213;
        else if (containsId(id, groupIds12))
          resourceId = 221;
        else if (containsId(id, groupIds13))
          resourceId = 229;
        else if (containsId(id, groupIds14))
          resourceId = 237;
        if (resourceId != -1) {
          // Scale is 16.16 fixed point: 65536 is full size and each kind step takes off one
          // eighth, so 57344 is 7/8 and 8192 is 1/8.
          int scale = 65536;
          // Every grouped id appears in exactly one kind list, so grouped ids never keep the
          // full-size default. Id 43 is in kind 3 and gets 40960, five eighths.
          if (containsId(id, kindIds1))
            scale = 57344;
          else if (containsId(id, kindIds2))
            scale = 49152;
          else if (containsId(id, kindIds3))
            scale = 40960;
          else if (containsId(id, kindIds4))
            scale = 32768;
          else if (containsId(id, kindIds5))
            scale = 24576;
          else if (containsId(id, kindIds6))
            scale = 16384;
          else if (containsId(id, kindIds7))
            scale = 8192;
          this.images[imageSlot] = loader.loadScaledImage(resourceId, scale, scale);
        }
        else
          this.images[imageSlot] = loader.loadImage(id);
        // A failed load returns false without counting, so the slot stays empty and a later call
        // tries again.
        if (this.images[imageSlot] == null)
          return false;
        // After each new image the code requests a collection, sleeps 25 ms and yields, which
        // gives the collector and other threads a chance to run before returning.
        System.gc();

        try {
          Thread.sleep(25L);
        }
        catch (Exception ignored) {
        }

        Thread.yield();
      }

      counts[imageSlot]++;
      return true;
    }
  }

  /**
   * Decrements the count for id and drops the image when the count reaches zero. A release at zero
   * count changes nothing but still returns true; only an unknown id gives false.
   */
  public final boolean releaseImage (ResourceLoader loader, int id) {
    int imageSlot;
    for (imageSlot = 0; imageSlot < 231 && id != LookupTables.imageIds[imageSlot]; imageSlot++) {
    }

    if (231 == imageSlot)
      return false;
    else {
      short count;
      if ((count = this.imageRefCounts[imageSlot]) > 0) {
        short next = (short)(count - 1);
        if (0 == next)
          this.images[imageSlot] = null;
        this.imageRefCounts[imageSlot] = next;
      }
      return true;
    }
  }

  /**
   * Returns a new player bound to this bank; it is not one of the 16 pooled slots, so startSlot
   * and drawSlot never see it.
   */
  public final AnimationPlayer createSlot () {
    return new AnimationPlayer(this);
  }

  /**
   * Walks the command list of one frame and draws it at x, y, with every operand used as an offset
   * from that point; a negative index draws nothing.
   */
  public final void drawCommands (Graphics graphics, int index, int frame, int x, int y) {
    if (index >= 0) {
      // The clip is saved because a code 1 command narrows it with clipRect; it is restored once,
      // after the whole frame.
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      int clipped = 0;
      short frameTable[] = this.frameTable;
      // The frame row is the animation's first row plus frame, at four shorts per row; index 3
      // with frameIndex[6] = 10 and frame 2 gives row 12, so base 48.
      int base = (this.frameIndex[index * 2 + 0] + frame) * 4;
      short commandCount = frameTable[base+0];
      // Start offsets are read unsigned, so lists starting past 32767 still resolve.
      int codeIndex = frameTable[base+2] & 65535;
      int dataIndex = frameTable[base+3] & 65535;
      short commandData[] = this.commandData;
      short regions[][] = this.regions;
      Image[] images = this.images;
      byte[] commandCodes = this.commandCodes;
      for (int i = 0; i != commandCount; i++) {
        byte code;
        // Codes 0 and 11 draw an image region, codes 2 and 7 are stepped over without drawing, and
        // the rest go to executeCommand.
        if (((code = commandCodes[codeIndex]) != 0) && (code != 11)) {
          if ((code != 2) && (code != 7)) {
            executeCommand(graphics, x, y, codeIndex, dataIndex);
            if (code == 1)
              clipped = 1;
          }
          codeIndex += commandStrideX(code);
          dataIndex += commandStrideY(code);
        }
        else {
          int regionIndex = commandData[dataIndex + 0] & 65535;
          int px = x + commandData[dataIndex + 1];
          int py = y + commandData[dataIndex + 2];
          short[] region;
          Image image;
          // The region's first field picks the image slot; an image that is not loaded is skipped
          // rather than treated as an error.
          if ((image = images[(region = regions[regionIndex])[0] & 65535]) != null) {
            // This value is drawRegion's transform argument: 0 leaves the region as it is and 2 is
            // Sprite.TRANS_MIRROR, so code 11 draws it mirrored. The final 20 is TOP | LEFT.
            int anchor = code == 0 ? 0 : 2;
            graphics.drawRegion(image, region[1], region[2], region[3], region[4], anchor, px, py, 20);
          }
          // A region command takes one code byte and three data shorts, matching commandStrideX
          // and commandStrideY.
          codeIndex++;
          dataIndex += 3;
        }
      }
      if (clipped != 0)
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
  }

  /**
   * Performs one non-region command from the four operands at dataIndex, adding x and y to
   * positions but not to sizes.
   */
  private final void executeCommand (Graphics graphics, int x, int y, int commandIndex, int dataIndex) {
    byte[] commandCodes = this.commandCodes;
    short[] commandData = this.commandData;
    switch (commandCodes[commandIndex]) {
      case 1:
        graphics.clipRect(x + commandData[dataIndex], y + commandData[dataIndex + 1], commandData[dataIndex + 2], commandData[dataIndex + 3]);
        break;
      case 3:
      case 4:
      case 5:
      case 6:
        int px = x + commandData[dataIndex];
        int py = y + commandData[dataIndex + 1];
        short w = commandData[dataIndex + 2];
        short h = commandData[dataIndex + 3];
        switch (commandCodes[commandIndex]) {
          case 3:
            // MIDP outlines cover width + 1 pixels, so subtracting one makes the outline span
            // exactly w by h; the outlined arc does the same.
            graphics.drawRect(px, py, w - 1, h - 1);
            break;
          case 4:
            graphics.fillRect(px, py, w, h);
            break;
          case 5:
            graphics.drawArc(px, py, w - 1, h - 1, 0, 360);
            break;
          case 6:
            graphics.fillArc(px, py, w, h, 0, 360);
          }
        break;
      case 8:
        graphics.drawLine(x + commandData[dataIndex], y + commandData[dataIndex + 1], x + commandData[dataIndex + 2], y + commandData[dataIndex + 3]);
        break;
      case 9:
        if (commandData[dataIndex + 2] != -1)
          return;
        break;
      case 10:
        // The palette index is the code byte that follows, which is why code 10 strides two bytes.
        applyColor(graphics, commandCodes[commandIndex + 1]);
    }
  }

  public final int getFrameTime (int index) {
    return this.frameIndex[index * 2 + 1];
  }

  /**
   * Reads the second short of the frame row, using the same row arithmetic as drawCommands.
   */
  public final short getFrameOffset (int index, int frame) {
    short[] frameTable = this.frameTable;
    int base = (this.frameIndex[index * 2 + 0] + frame) * 4;
    return frameTable[base + 1];
  }

  /**
   * Returns the command's left x offset: the second operand for region draws, the first for box
   * codes, anchors and code 9, and the smaller x of a line's two ends; other codes give 0.
   */
  private int minCoord (int commandIndex, int dataIndex) {
    byte code;
    switch (code = this.commandCodes[commandIndex]) {
      case 0:
      case 11:
        return this.commandData[dataIndex + 1];
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 9:
        return this.commandData[dataIndex];
      case 8:
        short first = this.commandData[dataIndex];
        short second = this.commandData[dataIndex + 2];
        if (first < second)
          return first;
        return second;
    }
    return 0;
  }

  /**
   * Returns the command's top y offset in the same layout: the third operand for region draws, the
   * second for box codes and anchors, and the smaller of a line's two y values.
   */
  private int maxCoord (int commandIndex, int dataIndex) {
    byte code;
    switch (code = this.commandCodes[commandIndex]) {
      case 0:
      case 11:
        return this.commandData[dataIndex + 2];
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 9:
        return this.commandData[dataIndex + 1];
      case 8:
        short first = this.commandData[dataIndex + 1];
        short second = this.commandData[dataIndex + 3];
        if (first < second)
          return first;
        return second;
    }
    return 0;
  }

  /**
   * Region draws take their width from the region table, box codes their third operand, and lines
   * the absolute x distance; code 9 and unlisted codes such as 7 and 10 give 0.
   */
  private int widthOf (int commandIndex, int dataIndex) {
    switch (this.commandCodes[commandIndex]) {
      case 0:
      case 11:
        short regionRef;
        int regionIndex = (regionRef = this.commandData[dataIndex + 0]) & 65535;
        return this.regions[regionIndex][3];
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
        return this.commandData[dataIndex + 2];
      case 8:
        int delta;
        if ((delta = this.commandData[dataIndex + 2] - this.commandData[dataIndex]) < 0)
          return -delta;
        return delta;
      case 9:
        return 0;
    }
    return 0;
  }

  /**
   * Works like widthOf on the vertical axis: region height, fourth operand, or the absolute y
   * distance of a line.
   */
  private int heightOf (int commandIndex, int dataIndex) {
    switch (this.commandCodes[commandIndex]) {
      case 0:
      case 11:
        short regionRef;
        int regionIndex = (regionRef = this.commandData[dataIndex + 0]) & 65535;
        return this.regions[regionIndex][4];
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
        return this.commandData[dataIndex + 3];
      case 8:
        int delta;
        if ((delta = this.commandData[dataIndex + 3] - this.commandData[dataIndex + 1]) < 0)
          return -delta;
        return delta;
      case 9:
        return 0;
    }
    return 0;
  }

  /**
   * Returns the frame's horizontal extent, from the leftmost start to the rightmost end over every
   * command except colour changes. A rect at x -5 with width 10 and a line from x 3 to 12 give
   * ends 5 and 12, so the result is 17.
   */
  public final int getBoundsWidth (int index, int frame) {
    int minValue = 99999999;
    // If no command is measured, the sentinels remain, and their difference is what gets truncated
    // to a short.
    int maxValue = -99999999;
    int unusedA = 0;
    int unusedB = 0;
    int base = (this.frameIndex[index * 2 + 0] + frame) * 4;
    short commandCount = this.frameTable[base + 0];
    short codeIndex = this.frameTable[base + 2];
    short dataIndex = this.frameTable[base + 3];
    for (int i = 0; i < commandCount; i++) {
      byte code;
      switch (code = this.commandCodes[codeIndex]) {
        case 10:
          break;
        default:
          int min;
          int end = (min = minCoord(codeIndex, dataIndex)) + widthOf(codeIndex, dataIndex);
          if (min < minValue)
            minValue = min;
          if (end > maxValue)
            maxValue = end;
          break;
      }
      // Strides are applied for every code, including skipped colour changes, so the two cursors
      // stay aligned.
      codeIndex += commandStrideX(code);
      dataIndex += commandStrideY(code);
    }
    return (short)(maxValue - minValue);
  }

  /**
   * Repeats the getBoundsWidth walk on the vertical axis, pairing maxCoord (a top y) with
   * heightOf.
   */
  public final int getBoundsHeight (int index, int frame) {
    int minValue = 99999999;
    int maxValue = -99999999;
    int unusedA = 0;
    int unusedB = 0;
    int base = (this.frameIndex[index * 2 + 0] + frame) * 4;
    short commandCount = this.frameTable[base + 0];
    short codeIndex = this.frameTable[base + 2];
    short dataIndex = this.frameTable[base + 3];
    for (int i = 0; i < commandCount; i++) {
      byte code;
      switch (code = this.commandCodes[codeIndex]) {
        case 10:
          break;
        default:
          int max;
          int end = (max = maxCoord(codeIndex, dataIndex)) + heightOf(codeIndex, dataIndex);
          if (max < minValue)
            minValue = max;
          if (end > maxValue)
            maxValue = end;
          break;
      }
      codeIndex += commandStrideX(code);
      dataIndex += commandStrideY(code);
    }
    return (short)(maxValue - minValue);
  }

  /**
   * Counts the code 7 commands in the frame and returns the first operand of the one numbered
   * anchorIndex, counting from 0; an index past the last anchor gives 0.
   */
  public final int getAnchorX (int index, int frame, int anchorIndex) {
    short[] frameTable = this.frameTable;
    byte[] commandCodes = this.commandCodes;
    int base = (this.frameIndex[index * 2 + 0] + frame) * 4;
    short commandCount = frameTable[base+0];
    int codeIndex = frameTable[base+2];
    int dataIndex = frameTable[base+3];
    int anchorCount = 0;
    for (int i = 0; i < commandCount; i++) {
      byte code;
      if ((code = commandCodes[codeIndex]) == 7) {
        if (anchorCount == anchorIndex)
          return minCoord(codeIndex, dataIndex);
        anchorCount++;
      }
      codeIndex += commandStrideX(code);
      dataIndex += commandStrideY(code);
    }
    return 0;
  }

  /**
   * Same search as getAnchorX, but returns the anchor's second operand.
   */
  public final int getAnchorY (int index, int frame, int anchorIndex) {
    short[] frameTable = this.frameTable;
    byte[] commandCodes = this.commandCodes;
    int base = (this.frameIndex[index * 2 + 0] + frame) * 4;
    short commandCount = frameTable[base+0];
    int codeIndex = frameTable[base+2];
    int dataIndex = frameTable[base+3];
    int anchorCount = 0;
    for (int i = 0; i < commandCount; i++) {
      byte code;
      if((code = commandCodes[codeIndex]) == 7) {
        if (anchorCount == anchorIndex)
          return maxCoord(codeIndex, dataIndex);
        anchorCount++;
      }
      codeIndex += commandStrideX(code);
      dataIndex += commandStrideY(code);
    }
    return 0;
  }

  /**
   * Starts animation id in a free pooled slot unless an active slot already plays it, which also
   * returns true. The scan stops at the first inactive slot, and false means all 16 slots are
   * active.
   */
  public final boolean startSlot (int id, boolean looping, boolean backward) {
    AnimationPlayer[] slots = this.slots;
    int i = 0;
    AnimationPlayer slot;
    while ((slot = slots[i++]).active) {
      if (slot.index == id)
        return true;
      if (i >= 16)
        break;
    }

    if (slot.active)
      return false;
    else {
      slot.select(id, looping, backward);
      // Set after select, so every start through this method leaves pingPong off whatever select
      // set.
      slot.pingPong = false;
      return true;
    }
  }

  /**
   * Calls advance with id on all 16 pooled slots, from the last to the first.
   */
  public final void resetSlots (int id) {
    AnimationPlayer[] slots = this.slots;
    int i = 16;
    do {
      i--;
      slots[i].advance(id);
    } while (i != 0);
  }

  /**
   * Draws the current frame of the highest-numbered slot whose index equals id and returns true,
   * without checking whether that slot is active; false means no slot holds id.
   */
  public final boolean drawSlot (Graphics graphics, int id, int x, int y) {
    AnimationPlayer[] slots = this.slots;
    int i = 16;
    do {
      i--;
      AnimationPlayer slot;
      if ((slot = slots[i]).index == id) {
        drawCommands(graphics, id, slot.frame, x, y);
        return true;
      }
    } while (i != 0);
    return false;
  }

  /**
   * Packs a palette entry as opaque 0xAARRGGBB for setColor(int); red 0x12, green 0x34 and blue
   * 0x56 give 0xFF123456.
   */
  public final int paletteColor (int index) {
    int i = index * 3;
    byte[] palette;
    return 255 << 24 | ((palette = this.palette)[i] & 255) << 16 | (palette[i + 1] & 255) << 8 | palette[i + 2] & 255;
  }

  /**
   * Draws only a frame's vector commands, scaled by 16.16 factors and optionally mirrored about x,
   * y; region draws, clips and anchors are stepped over without drawing.
   */
  public final void drawFrame (Graphics graphics, int index, int frame, int x, int y, int scaleX, int scaleY, boolean flipX, boolean flipY) {
    int base = (this.frameIndex[index * 2 + 0] + frame) * 4;
    short commandCount = this.frameTable[base + 0];
    short codeIndex = this.frameTable[base + 2];
    short dataIndex = this.frameTable[base + 3];
    short[] commandData = this.commandData;
    byte[] commandCodes = this.commandCodes;
    for (int i = 0; i < commandCount; i++) {
      // Each operand is shifted into 16.16 form and passed with its scale to FixedMath.mul, then
      // rounded up on the way back: adding 65535 before >> 16 turns 0x28000 (2.5) into 3.
      int x1 = FixedMath.mul(commandData[dataIndex] << 16, scaleX) + 65535 >> 16;
      int y1 = FixedMath.mul(commandData[dataIndex + 1] << 16, scaleY) + 65535 >> 16;
      int x2 = FixedMath.mul(commandData[dataIndex + 2] << 16, scaleX) + 65535 >> 16;
      int y2 = FixedMath.mul(commandData[dataIndex + 3] << 16, scaleY) + 65535 >> 16;
      byte code = commandCodes[codeIndex];

      // A line mirrors both of its ends. For box codes the first pair is a corner and the second a
      // size, so the new corner is minus the far edge: a box at 2 with size 5 spans 2 to 7 and
      // flips to -7 to -2.
      if (flipX)
        if (code == 8) {
          x1 = -x1;
          x2 = -x2;
        }
        else
          x1 = -x1 - x2;
      if (flipY)
        if (code == 8) {
          y1 = -y1;
          y2 = -y2;
        }
        else
          y1 = -y1 - y2;

      switch (code) {
        case 3:
          graphics.drawRect(x + x1, y + y1, x2, y2);
          break;
        case 4:
          graphics.fillRect(x + x1, y + y1, x2, y2);
          break;
        case 5:
          graphics.drawArc(x + x1, y + y1, x2, y2, 0, 360);
          break;
        case 6:
          graphics.fillArc(x + x1, y + y1, x2, y2, 0, 360);
          break;
        case 8:
          graphics.drawLine(x + x1, y + y1, x + x2, y + y2);
          break;
        case 10:
          // A colour change reads its palette index from the next code byte, as in executeCommand.
          graphics.setColor(paletteColor(this.commandCodes[codeIndex + 1]));
      }
      codeIndex += commandStrideX(code);
      dataIndex += commandStrideY(code);
    }
  }

  /**
   * True only for a listed id whose count is above zero, that is, between a successful loadImage
   * and the releaseImage that brings its count back to zero.
   */
  public final boolean isLoaded (int id) {
    int imageSlot;
    for (imageSlot = 0; imageSlot < 231 && id != LookupTables.imageIds[imageSlot]; imageSlot++) {
    }

    if (231 == imageSlot)
      return false;
    if (this.imageRefCounts[imageSlot] != 0)
      return true;
    return false;
  }
}
