/*
 * Loads packaged resources by index, building each path from a base prefix plus a name from
 * AssetIndex.fileNames, and returns images, streams or raw bytes. loadScaledImage keeps the last
 * resource's bytes cached by index and passes them to decodePngScaled. decodePngScaled rebuilds
 * the PNG at a new size: it keeps IHDR, PLTE, tRNS and IEND, and replaces the pixel data with a
 * nearest-neighbour resample written as an uncompressed zlib stream. It recomputes chunk CRCs from
 * a table built in the constructor. loadImage and clearCache drop the cached bytes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader
implements LookupTables, SizeTable, AssetIndex, PlaybackTables
{
private String basePath;
/**
 * Shared by every instance; each path build clears it before appending.
 */
private static StringBuffer pathBuffer = new StringBuffer(80);
private int[] crcTable;
/**
 * Index whose bytes sit in cachedData, or -1 when nothing is cached.
 */
private int loadedIndex;
private byte[] cachedData;

public ResourceLoader()
{
	this("");
initCrcTable();
}

public ResourceLoader(String path)
{
	this.basePath = path;
initCrcTable();
}

public static final int getIndexValue(int index)
{	return AssetIndex.fileSizes[index];	}

public static final String getFileName(int index)
{	return AssetIndex.fileNames[index];	}

public final Image loadImage(int index)
{
// Resetting the cache here means a later loadScaledImage call re-reads its resource.
loadedIndex = -1;
cachedData = null;
try
{
	pathBuffer.delete(0, pathBuffer.length());
	pathBuffer.append(basePath);
	pathBuffer.append(getFileName(index));
	return Image.createImage(pathBuffer.toString());
}
catch(Throwable t)
{	return null;	}
}

public final InputStream openResource(int index)
{
	pathBuffer.delete(0, pathBuffer.length());
	pathBuffer.append(basePath);
	pathBuffer.append(getFileName(index));
	return getClass().getResourceAsStream(pathBuffer.toString());
}

public final byte[] readResourceBytes(int index)
{
	int size = 0;
	byte[] data = null;
	InputStream in = null;
	try
	{
		in = openResource(index);
		while (in.read() >= 0)	{	size++;	}
	}
	catch(Exception e)
	{	}
	finally
	{
		try	{	in.close();	}	catch(Exception e)	{	}
		GameScreen.sleepMs(25);
	}
data = new byte[size];
	try
	{
		if ((in = openResource(index)) == null) return null;
		new DataInputStream(in).readFully(data);
		return data;
	}
	catch(Exception e)
	{	return null;	}
	finally
	{
		try	{	in.close();	}	catch(Exception e)	{	}
	}
}

public final void clearCache()
{
	cachedData = null;
GameScreen.sleepMs(25);
}

public final Image loadScaledImage(int index, int scaleX, int scaleY)
{
if (index != loadedIndex)
{
	loadedIndex = index;
	cachedData = readResourceBytes(index);
}
if (cachedData == null)
{	return null;	}
// An index whose read failed keeps loadedIndex set with a null cache, so repeat calls return null
// without reading again.
return decodePngScaled(cachedData, 0, scaleX, scaleY);
}

public final Image decodePngScaled(byte[] pngData, int offset, int scaleX, int scaleY)
{
int headerStart = 0;
int headerLen = 0;
int paletteStart = 0;
int paletteLen = 0;
int transStart = 0;
int transLen = 0;
int idatStart = 0;
int iendStart = 0;
int iendLen = 0;
// Returns null unless the data starts with the 8-byte PNG signature.
if (toUnsigned(pngData[offset++]) != 137 || toUnsigned(pngData[offset++]) != 80 || toUnsigned(pngData[offset++]) != 78 || toUnsigned(pngData[offset++]) != 71 || toUnsigned(pngData[offset++]) != 13 || toUnsigned(pngData[offset++]) != 10 || toUnsigned(pngData[offset++]) != 26 || toUnsigned(pngData[offset++]) != 10)
{	return null;	}
	while (offset < pngData.length && iendStart == 0) {
		int length = readInt(pngData, offset);
		int type = readInt(pngData, offset + 4);

		if (type == 0x49484452) { // IHDR
			headerStart = offset;
			headerLen = length;
		} else if (type == 0x504C5445) { // PLTE
			paletteStart = offset;
			paletteLen = length;
		} else if (type == 0x74524E53) { // tRNS
			transStart = offset;
			transLen = length;
		} else if (type == 0x49444154) { // IDAT
			idatStart = offset;
		} else if (type == 0x49454E44) { // IEND
			iendStart = offset;
			iendLen = length;
		}
		// Each chunk is a 4-byte length, a 4-byte type, the data and a 4-byte CRC, hence 12 plus
		// length.
		offset += 12 + length;
	}
int srcWidth = readInt(pngData, headerStart + 8);
int srcHeight = readInt(pngData, headerStart + 8 + 4);
// scaleX is 16.16 fixed point, and adding 32768 before the shift rounds to nearest: width 40 at
// scale 0x8000 gives 20.
int dstWidth = FixedMath.mul(srcWidth << 16, scaleX) + 32768 >> 16;
int dstHeight = FixedMath.mul(srcHeight << 16, scaleY) + 32768 >> 16;
if (dstWidth <= 0)
{dstWidth = 1;}
if (dstHeight <= 0)
{dstHeight = 1;}
// zlib header and stored block header (7), one filter byte per row plus pixels, adler32 (4)
int idatLen = 7 + (dstWidth * dstHeight + dstHeight) + 4;
// IHDR, PLTE, IDAT and IEND are always written
int chunkCount = 4;
int totalLen = headerLen + paletteLen + idatLen + iendLen;
if (transLen > 0)
{
	chunkCount++;
	totalLen += transLen;
}
// PNG signature
totalLen += 8;
byte[] newPng = new byte[totalLen + chunkCount * 12];
// Copies the signature, the IHDR length, type and data, so outOffset lands on the IHDR CRC; width
// and height sit at bytes 16 and 20 because IHDR must be the first chunk.
System.arraycopy(pngData, 0, newPng, 0, 8 + headerLen + 8);
int outOffset = 0 + (8 + headerLen + 8);
writeInt(dstWidth, newPng, 16);
writeInt(dstHeight, newPng, 20);
// The CRC covers the chunk type and data, starting at byte 12.
writeInt(crc32(newPng, 12, headerLen + 4), newPng, outOffset);
outOffset += 4;
System.arraycopy(pngData, paletteStart, newPng, outOffset, paletteLen + 12);
outOffset += paletteLen + 12;
if (transLen > 0) {
	System.arraycopy(pngData, transStart, newPng, outOffset, transLen + 12);
	outOffset += transLen + 12;
}
writeInt(idatLen, newPng, outOffset);
outOffset += 4;
writeInt(0x49444154, newPng, outOffset);
outOffset += 4;
resampleImage(pngData, idatStart + 8, srcWidth, srcHeight, newPng, outOffset, dstWidth, dstHeight);
// The IDAT CRC starts 4 bytes back so that it covers the type field.
int crc = crc32(newPng, outOffset - 4, idatLen + 4);
outOffset += idatLen;
writeInt(crc, newPng, outOffset);
outOffset += 4;
System.arraycopy(pngData, iendStart, newPng, outOffset, iendLen + 12);
return Image.createImage(newPng, 0, newPng.length);
}

// Nearest-neighbour scaling of one-byte-per-pixel rows into a stored (uncompressed) zlib stream
private void resampleImage(byte[] srcPixels, int srcOffset, int srcWidth, int srcHeight, byte[] dstPixels, int dstOffset, int dstWidth, int dstHeight)
{
int pos = dstOffset;
System.arraycopy(srcPixels, srcOffset, dstPixels, pos, 3);
	pos += 3;
int rawLen = dstWidth * dstHeight + dstHeight;
// Stored-block LEN and NLEN are little-endian, and the whole image must fit in one block below
// 65536 bytes.
writeShort((short) rawLen, dstPixels, pos);
	pos += 2;
writeShort((short) ~rawLen, dstPixels, pos);
	pos += 2;
	srcOffset += 7;
int srcStepX = srcWidth << 1;
int srcStepY = srcHeight << 1;
int srcRow = 0;
int srcStride = srcWidth + 1;
int dstStepX = dstWidth << 1;
int dstStepY = dstHeight << 1;
int dstRow = 0;
int dstStride = dstWidth + 1;
// Error terms run at twice the scale, starting at half a step. For a source 4 wide and a
// destination 2 wide, only source columns 1 and 3 push errX past 8, so those two are emitted.
int errY = srcHeight;
int doneY = 0;
while (doneY == 0) {
	errY += dstStepY;
	while (errY > srcStepY) {
		errY -= srcStepY;
		int srcCol = 0;
		int dstCol = 0;
		int errX = srcWidth;
		int doneX = 0;
		while (doneX == 0) {
			errX += dstStepX;
			while (errX > srcStepX) {
				errX -= srcStepX;
				// The +1 skips each row's filter byte; destination filter bytes stay 0 from the
				// new array.
				dstPixels[pos + dstCol + dstRow * dstStride + 1] = srcPixels[srcOffset + srcCol + srcRow * srcStride + 1];
				if (++dstCol >= dstWidth) {
					doneX = 1;
					break;
				}
			}
			++srcCol;
		}
		if (++dstRow >= dstHeight) {
			doneY = 1;
			break;
		}
	}
++srcRow;
}
// Adler-32 starts at 1 and covers only the raw row bytes after the 7 header bytes; it is stored
// big-endian.
writeInt(adler32(dstPixels, 1, dstOffset + 7, rawLen), dstPixels, pos + rawLen);
}

private void initCrcTable()
{
this.crcTable = new int[256];
// Builds the table-driven CRC-32 that PNG chunk checksums use.
for (int i = 0; i <= 255; i++)
{
	int c = i;
for (int k = 8; k > 0; k--)
{
if ((c & 1) == 1)
{
	c = c >>> 1 ^ -306674912;
}
else
{	c >>>= 1;	}
}
crcTable[i] = c;
}
}

public final int adler32(byte[] data, int adler, int start, int length)
{
int s1 = adler & 65535;
int s2 = adler >>> 16;
while (true)
{
	int remaining = length;
	length = remaining - 1;
	if (remaining <= 0)
	{	break;	}
	// Both sums are kept modulo 65521, as Adler-32 requires.
	s1 = (s1 + (data[start++] & 255)) % 65521;
	s2 = (s2 + s1) % 65521;
}
	int result;
return result = s2 << 16 | s1;
}

public final int crc32(byte[] data, int start, int length)
{
int crc = -1;
for (int n = start; n < start + length; n++)
{
	crc = (crc >>> 8) ^ this.crcTable[0xFF & data[n] ^ crc & 255];
}
return crc = ~crc;
}

private int readInt(byte[] data, int offset)
{
	int value;
// Reads a big-endian 32-bit value, as used by PNG lengths, types and dimensions.
return value = (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | (data[offset + 3] & 0xFF);
}

private void writeInt(int value, byte[] data, int offset)
{
data[offset] = (byte) (value >> 24 & 255);
data[offset + 1] = (byte) (value >> 16 & 255);
data[offset + 2] = (byte) (value >> 8 & 255);
data[offset + 3] = (byte) (value & 255);
}

private void writeShort(short value, byte[] data, int offset)
{
	data[offset] = (byte) (value & 255);
	data[offset + 1] = (byte) (value >> 8 & 255);
}

private int toUnsigned(byte b)
{	return 255 & b;	}
}
