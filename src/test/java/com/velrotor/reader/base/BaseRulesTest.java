/*
 * Checks base rules that need no screen: placeholder replacement in URLs, the common URL
 * parameters, Moshi parsing of an available-issues answer, date direction values and neighbour
 * days, and how a failed HTTP status is reported. Each test builds its own inputs, so none depends
 * on another.
 */
package com.velrotor.reader.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.squareup.moshi.Moshi;
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory;
import com.velrotor.reader.base.exception.HttpException;
import com.velrotor.reader.base.model.ProvisionalKt;
import com.velrotor.reader.base.model.ProvisionalKt.ProvisionalItem;
import com.velrotor.reader.base.model.json.HybridSectionFrontPageParser;
import com.velrotor.reader.base.network.ApiDateDirections;
import com.velrotor.reader.base.network.RequestsKt;
import com.velrotor.reader.base.network.URLHelper;
import com.velrotor.reader.base.utils.DateHelper;
import com.velrotor.reader.base.utils.Replace;
import com.velrotor.reader.base.utils.User;

import java.util.Calendar;
import java.util.Collections;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseRulesTest {
  /**
   * A single item with two cover alternatives, three sections in different shapes (two objects and
   * one bare number) and one replace entry.
   */
  private static final String AVAILABLE = "{\"generated\":\"2024-05-02 10:00\",\"titles\":\"velrotor/101\",\"limit\":14,"
      + "\"date_direction\":0,\"date_offset\":0,\"items\":[{\"customer\":\"velrotor\",\"catalog\":5012,\"folder_id\":101,"
      + "\"title\":\"Velrotor North 02.05.2024\",\"publication_date\":\"2024-05-02\",\"pages\":24,\"spread_version\":3,"
      + "\"articles_imported\":true,\"archive\":\"true\","
      + "\"image_alternatives\":[{\"url\":\"http://h/c480.jpg\",\"width\":480,\"height\":640},"
      + "{\"url\":\"http://h/c960.jpg\",\"width\":960,\"height\":1280}],"
      + "\"sections\":[{\"front_page\":1,\"page_teaser_image_alternatives\":[{\"url\":\"http://h/p[PAGE].jpg\",\"width\":300,\"height\":400}]},"
      + "{\"front_page\":9,\"page_teaser_image_alternatives\":[]},17],"
      + "\"replace\":[{\"customer\":\"velrotor\",\"catalog\":5011}]}]}";

  @Test
  public void fillsPlaceholdersPlainAndUrlEncoded() {
    // A placeholder may appear as [NAME] or URL-encoded as %5BNAME%5D, and a name that occurs
    // twice is filled in both places.
    Replace replace = Replace.of("http://h/a.php?t=[TITLES]&d=%5BDATE%5D&t2=[TITLES]&x=[EXTRAS]");
    replace.put("TITLES", "velrotor%2F101").put("DATE", "tomorrow");
    assertTrue(replace.containsKey("DATE"));
    assertFalse(replace.containsKey("LIMIT"));
    // EXTRAS had no value put in, so its placeholder is left as it was.
    assertEquals("http://h/a.php?t=velrotor%2F101&d=tomorrow&t2=velrotor%2F101&x=[EXTRAS]", replace.getResult().toString());
  }

  @Test
  public void addsTheCommonParametersEncoded() {
    String url = URLHelper.prepareUrl("http://h/a.php?app=[APP]&platform=[PLATFORM]&device=[DEVICE_ID]&id=[ID]");
    // APP, PLATFORM and DEVICE_ID are filled, while ID, which has no common value, stays as
    // written.
    assertEquals("http://h/a.php?app=com.velrotor.reader&platform=android&device=" + User.getDeviceId() + "&id=[ID]", url);
  }

  @Test
  public void parsesTheAvailableAnswerLikeTheContentApi() throws Exception {
    // HybridSectionFrontPageParser is added before the reflective Kotlin factory, so Moshi asks it
    // first, and the sections list turns into the three front pages asserted below even though its
    // entries mix objects and a bare number.
    Moshi moshi = new Moshi.Builder().add(new HybridSectionFrontPageParser()).add(new KotlinJsonAdapterFactory()).build();
    ProvisionalKt available = moshi.adapter(ProvisionalKt.class).fromJson(AVAILABLE);
    ProvisionalItem item = available.getProvisionalItems().get(0);
    assertEquals("velrotor/101", item.getCustomer() + "/" + item.getFolderId());
    assertEquals(5012, item.getCatalog());
    // The content version comes from spread_version, which is 3 in the fixture.
    assertEquals(3, item.getContentVersion());
    assertTrue(item.isArticlesImported());
    // Of the 480 and 960 wide covers, the one with the highest resolution is chosen.
    assertEquals("http://h/c960.jpg", item.getCoverImageUrl());
    // The trailing date is removed from the title.
    assertEquals("Velrotor North", item.getTitleWithNoDate());
    // An archive value of "true", given as a string, yields the type "archive".
    assertEquals("archive", item.getInsertValues().getAsString("type"));
    assertEquals(3, item.getFrontPages().size());
    // [PAGE] in the teaser URL is replaced by the front page number, so p[PAGE].jpg becomes
    // p1.jpg.
    assertEquals("http://h/p1.jpg", item.getFrontPages().get(0).findImageWithHighestResolution().getUrl());
    // An empty list of alternatives gives null instead of an image.
    assertNull(item.getFrontPages().get(1).findImageWithHighestResolution());
    // A section given as the bare number 17 becomes a front page with that page number.
    assertEquals(17, item.getFrontPages().get(2).getPageNumber());
    assertEquals(5011, item.getReplaceList().get(0).getCatalog());
    // removeAll with the same item must empty the list, which requires the parsed list to be
    // mutable.
    available.getProvisionalItems().removeAll(Collections.singletonList(item));
    assertTrue(available.getProvisionalItems().isEmpty());
  }

  @Test
  public void dateDirectionsAndNeighbourDays() {
    assertEquals(0, ApiDateDirections.BOTH.INSTANCE.getValue());
    assertEquals(-1, ApiDateDirections.PAST.INSTANCE.getValue());
    assertEquals(1, ApiDateDirections.FUTURE.INSTANCE.getValue());
    Calendar day = DateHelper.toCalendar(DateHelper.getToday());
    day.add(Calendar.DAY_OF_MONTH, 1);
    // %tF formats the date as year-month-day, the form getTomorrow and getYesterday must return.
    assertEquals(DateHelper.getTomorrow(), String.format("%tF", day));
    day.add(Calendar.DAY_OF_MONTH, -2);
    assertEquals(DateHelper.getYesterday(), String.format("%tF", day));
  }

  @Test
  public void failedStatusIsAnHttpException() {
    // The interceptor answers every request with 404 without touching the network.
    OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> new Response.Builder()
        .request(chain.request()).protocol(Protocol.HTTP_1_1).code(404).message("Not Found")
        .body(ResponseBody.create(MediaType.parse("text/plain"), "")).build()).build();
    try {
      RequestsKt.executeRequest(client, "http://h/rss.xml?password=secret", false);
      fail();
    } catch (HttpException e) {
      assertEquals(404, e.getStatusCode());
      // The exception message must not contain the password value from the request's query.
      assertFalse(e.getMessage().contains("secret"));
    }
  }
}
