/*
 * Drives the buy tab of LoginBuyActivity under Robolectric against ContentServer, using the open,
 * tab and wait helpers of LoginBuyActivityTest. One test clicks a product with no store purchase
 * set and expects a dialog, an open activity and no access. The other sets an OpenIabHelper test
 * purchase and expects the activity to finish with RESULT_OK and Authenticate to succeed.
 * Registered orders outlive a test, so refund clears the test purchase and refunds that one order
 * after every test, whatever order JUnit picks.
 */
package com.velrotor.reader.ui;

import static com.velrotor.reader.ui.LoginBuyActivityTest.await;
import static com.velrotor.reader.ui.LoginBuyActivityTest.dialogMessage;
import static com.velrotor.reader.ui.LoginBuyActivityTest.open;
import static com.velrotor.reader.ui.LoginBuyActivityTest.selectTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ListView;

import com.velrotor.reader.R;
import com.velrotor.reader.base.model.ProvisionalKt.ProvisionalItem;
import com.velrotor.reader.base.network.URLHelper;
import com.velrotor.reader.model.network.Authenticate;
import com.velrotor.stub.ContentServer;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuyFragmentTest {

  private static final ProvisionalItem SOUTH = new ProvisionalItem("velrotor", 2023, 102L, "Velrotor South", "2024-04-17", 4, 1, 1,
      null, false, Collections.emptyList(), Collections.emptyList(), null);

  @After
  public void refund() throws Exception {
    // Cleared first so that the next test's click starts without a purchase. The refund response
    // is closed so no connection stays open.
    OpenIabHelper.setTestPurchase(null);
    // the stand-in keeps orders for the whole run: give this one back
    URLHelper.getResponse(ContentServer.start() + "update_order.php?order_id=GPA.test-1&product_id=velrotor.south.single&state=REFUNDED", false).close();
  }

  private static ListView products(Activity activity) throws InterruptedException {
    // Tab index 2 holds the products. Its list is the container's first child and fills
    // asynchronously, so the count is awaited before the list is returned.
    selectTab(activity, 2);
    ListView list = (ListView) ((ViewGroup) activity.findViewById(R.id.loginbuy_container)).getChildAt(0);
    await(() -> list.getAdapter().getCount() > 0);
    return list;
  }

  @Test
  public void buyTabListsTheIssuesProductsAndAnUnpaidAttemptGivesNoAccess() throws Exception {
    ContentServer.start();
    LoginBuyActivity activity = open(SOUTH);
    ListView list = products(activity);
    assertEquals(2, list.getAdapter().getCount());
    // Items are strings of a product id with its type in parentheses. Index 1, the single issue,
    // is the one both tests click.
    assertEquals("velrotor.south.monthly (subscription)", list.getAdapter().getItem(0));
    assertEquals("velrotor.south.single (singleissue)", list.getAdapter().getItem(1));

    shadowOf(list).performItemClick(1);
    await(() -> dialogMessage() != null);
    assertEquals("User canceled.", dialogMessage());
    assertFalse(activity.isFinishing());
    assertFalse(Authenticate.authenticate("velrotor", 2023).isOk());
  }

  @Test
  public void aStorePurchaseIsRegisteredWithTheServerAndOpensTheIssue() throws Exception {
    ContentServer.start();
    OpenIabHelper.setTestPurchase(new Purchase("inapp", "{\"orderId\":\"GPA.test-1\",\"productId\":\"velrotor.south.single\","
        + "\"purchaseTime\":1713300000000,\"purchaseState\":0}", "", "com.google.play"));
    LoginBuyActivity activity = open(SOUTH);
    shadowOf(products(activity)).performItemClick(1);
    await(activity::isFinishing);

    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    // no credentials: the server grants the issue for the order the app registered
    assertTrue(Authenticate.authenticate("velrotor", 2023).isOk());
  }
}
