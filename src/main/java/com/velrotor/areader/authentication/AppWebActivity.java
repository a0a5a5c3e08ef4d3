package com.velrotor.areader.authentication;

import android.app.Activity;
import android.os.Bundle;

import com.trab.finansavisen.R;
import com.velrotor.reader.base.utils.User;

/**
 * Hosts the web login: {@link AppWebFragment} on the OAuth page of the customer and this installation.
 */
public class AppWebActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Only on first creation. After recreation the fragment manager restores the fragment, and
    // adding it again would stack a second login page.
    if (savedInstanceState == null) {
      String url = String.format(getString(R.string.aid_url_authenticate_oauth), getString(R.string.customer_prefix), User.getDeviceId());
      getFragmentManager().beginTransaction().add(android.R.id.content, AppWebFragment.newInstance(url, "about:blank")).commit();
    }
  }
}
