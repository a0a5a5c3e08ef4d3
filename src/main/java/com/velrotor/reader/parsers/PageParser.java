/*
 * Decodes page glyph files. Each file has a size header of four '#'-separated integers ended by
 * '!', followed by one-letter drawing commands. parseContent builds Paths from these commands and
 * emits a Glyph for each filled path or for each reference to an earlier path. readSizeInfo and
 * parseSizes handle the '!'-terminated numeric fields.
 */
package com.velrotor.reader.parsers;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.Log;
import android.util.SparseArray;

import java.io.IOException;
import java.io.Reader;
import java.util.List;

/**
 * Parser for .glyph files
 */
public final class PageParser {

    private static final String tag = PageParser.class.getSimpleName();

    private PageParser() {
    }


    /**
     * 'B' starts a path; 'M'/'L' take one 8-hex-digit point and 'C' three; 'S' takes a 6-hex-digit
     * colour; 'F' stores and emits the path; 'G' reuses a stored path. 'M', 'L', 'C' and 'F' act
     * on the path from the latest 'B'. Any other char throws IOException.
     */
    public static void parseContent(Reader instream, List<Glyph> l, int bytesConsumed) throws IOException {
        // counter is the 0-based offset of the next command, e.g. header "600#800#0#0" (11 chars)
        // plus '!' puts the first command at 12.
        int counter = bytesConsumed + 1;
         Path bP = null;
        // Paths keyed by the offset of their 'B', which is how 'G' refers to them.
        SparseArray<Path> path = new SparseArray<Path>(500);
        char lineColorBuffer[] = new char[6];
        char pointBuffer[] = new char[8];
        char pathInfoBuffer[] = new char[30];
        int pathNo = 0;
        int p[] = new int[4];
        Paint paint = null;
        int codebefore;

        do {
            codebefore = instream.read();
            if ((char) codebefore == '\uffff') { // Reached EOF
                break;
            }
            switch ((char) codebefore) {
                case 'B':
                    bP = new Path();
                    pathNo = counter;
                    counter++;
                    break;
                case 'M':
                    instream.read(pointBuffer);
                    // High 16 bits are X and low 16 bits Y, e.g. "00640032" gives X = 100 and Y =
                    // 50.
                    int moveLong = Integer.parseInt(String.valueOf(pointBuffer), 16);
                    int moveX = moveLong >> 16;
                    int moveY = moveLong & 0xffff;
                    bP.moveTo(moveX, moveY);
                    counter += 9;
                    break;
                case 'L':
                    instream.read(pointBuffer);
                    int lineLong = Integer.parseInt(String.valueOf(pointBuffer), 16);
                    int lineX = lineLong >> 16;
                    int lineY = lineLong & 0xffff;
                    bP.lineTo(lineX, lineY);
                    counter += 9;
                    break;
                case 'C':
                    instream.read(pointBuffer);
                    int curve1Long = Integer.parseInt(String.valueOf(pointBuffer), 16);
                    int curve1X = curve1Long >> 16;
                    int curve1Y = curve1Long & 0xffff;
                    instream.read(pointBuffer);
                    int curve2Long = Integer.parseInt(String.valueOf(pointBuffer), 16);
                    int curve2X = curve2Long >> 16;
                    int curve2Y = curve2Long & 0xffff;
                    instream.read(pointBuffer);
                    int curve3Long = Integer.parseInt(String.valueOf(pointBuffer), 16);
                    int curve3X = curve3Long >> 16;
                    int curve3Y = curve3Long & 0xffff;
                    bP.cubicTo(curve1X, curve1Y, curve2X, curve2Y, curve3X, curve3Y);
                    counter += 25;
                    break;
                case 'S': // Set paint color
                    instream.read(lineColorBuffer);
                    String lineColor = new String(lineColorBuffer);
                    // A new Paint per 'S', so glyphs until the next 'S' share it; glyphs before
                    // any 'S' get a null paint.
                    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    // E.g. "FF0000" becomes "#FF0000", opaque red.
                    paint.setColor(Color.parseColor("#" + lineColor));
                    counter += 7;
                    break;
                case 'F': // Fill path
                    path.put(pathNo,bP);
                    Glyph glyph = new Glyph(bP, paint);
                    l.add(glyph);
                    counter += 1;
                    break;
                case 'G': // Get Path
                    // p[0] is the offset key of a stored path; p[2] and p[3] become the glyph's
                    // point.
                    String sPath = readSizeInfo(instream, pathInfoBuffer);
                    parseSizes(p, sPath);
                    Path temp = path.get(p[0]);
                    PointF tempPoint = new PointF(p[2], p[3]);
                    glyph = new Glyph(temp, tempPoint, paint);
                    l.add(glyph);
                    counter += 1;
                    // Adds the field length plus its '!' to the one already counted for 'G'.
                    counter += sPath.length() + 1;
                    break;
                default:
                    throw new IOException("Error parsing content read '" + (char) codebefore + "', at byte " + counter);
            }
        } while (true);
    }

    /**
     * Splits on '#' into p in order, e.g. "10#20#300#400" gives {10, 20, 300, 400}. A non-integer
     * value is logged and its slot keeps its old value. Fewer than three separators throws
     * IOException.
     */
    public static void parseSizes(int[] p, String sSizes) throws IOException {
        if (sSizes == null) {
            throw new IOException("Size information string is null");
        }

        int i = 0;
        int o = 0;
        int valueIndex = 0;
        while ((o = sSizes.indexOf('#', i)) != -1) {
            String sValue = sSizes.substring(i, o);
            try {
                p[valueIndex] = Integer.parseInt(sValue);
            } catch (NumberFormatException e) {
                Log.w(tag, "Unable to parse number: " + sValue);
            }
            valueIndex++;
            i = o + 1;
        }
        if (valueIndex != 3) {
            throw new IOException("Size information string is to short");
        }
        String sValue = sSizes.substring(i, sSizes.length());
        try {
            p[valueIndex] = Integer.parseInt(sValue);
        } catch (NumberFormatException e) {
            Log.w(tag, "Unable to parse number: " + sValue);
        }
    }

    /**
     * Reads chars until '!' or end of stream and returns the text before the terminator, which is
     * consumed but excluded. A 30-char buffer allows at most 29 chars; filling it without a
     * terminator throws IOException.
     */
    public static String readSizeInfo(Reader instream, char[] pageInfoBuffer) throws IOException {
        int byteCounter;
        for (byteCounter = 0; pageInfoBuffer.length > byteCounter; byteCounter++) {
            pageInfoBuffer[byteCounter] = (char) instream.read();
            if (pageInfoBuffer[byteCounter] == '!' || pageInfoBuffer[byteCounter] == '\uffff') {
                break;
            }
        }
        if (pageInfoBuffer.length <= byteCounter)
            throw new IOException("Error reading size information");
        return new String(pageInfoBuffer, 0, byteCounter);
    }

}
