/*
 * Checks PageParser on a tiny vector stream: a filled path, plus a second glyph that reuses the
 * same Path object through its number at a new point. It also checks the IOException messages for
 * an unknown command and for a size string with too few values.
 */
package com.velrotor.reader.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.graphics.Color;
import android.graphics.RectF;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageParserTest {

  @Test
  public void parsesFilledPathsAndReusedGlyphs() throws IOException {
    // a red square of 100 units, filled, then drawn again at (200, 300) through its path number:
    // a path is numbered by the 1-based offset of its B command in the stream
    String vec = "Sff0000BM00000000L00640000L00640064L00000064FG8#0#200#300!";
    List<Glyph> glyphs = new ArrayList<>();
    // B is the eighth character of the stream, so the G command refers to path 8. The assertSame
    // below shows that the reused glyph shares that very Path object.
    PageParser.parseContent(new StringReader(vec), glyphs, 0);

    assertEquals(2, glyphs.size());
    Glyph square = glyphs.get(0);
    assertEquals(Color.RED, square.paint.getColor());
    // The first glyph draws at its path's own coordinates, so it carries no point.
    assertNull(square.point);
    RectF bounds = new RectF();
    square.path.computeBounds(bounds, true);
    assertEquals(new RectF(0, 0, 100, 100), bounds);

    Glyph reused = glyphs.get(1);
    assertSame(square.path, reused.path);
    assertEquals(200f, reused.point.x, 0f);
    assertEquals(300f, reused.point.y, 0f);
  }

  @Test
  public void rejectsUnknownCommandsAndShortSizes() {
    try {
      PageParser.parseContent(new StringReader("BX"), new ArrayList<Glyph>(), 0);
      fail("unknown command accepted");
    } catch (IOException expected) {
      // X follows B as the second character, hence byte 2 in the message, counted from 1 like the
      // path numbers.
      assertEquals("Error parsing content read 'X', at byte 2", expected.getMessage());
    }
    try {
      // A string of two values is rejected for an array of four.
      PageParser.parseSizes(new int[4], "1#2");
      fail("short size string accepted");
    } catch (IOException expected) {
      assertEquals("Size information string is to short", expected.getMessage());
    }
  }
}
