/*
 * Hosts a KioskGridFragment below a toolbar with an up button, a progress bar and an optional
 * archive search. onCreate reads the title and catalog titles from the intent, loads the current
 * kiosk config to set the login and purchase flags, and passes the titles and a cover-card flag to
 * the fragment. The search menu item closes this screen and opens archive search with the same
 * titles. A result for request 9001 refreshes the user and opens the returned provisional item.
 */
package com.velrotor.reader.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;

import com.velrotor.reader.ArchiveSearchActivity;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.base.model.ProvisionalKt;
import com.velrotor.reader.base.utils.AppConfig;
import com.velrotor.reader.base.utils.UserConfig;
import com.velrotor.reader.ui.kioskcontent.KioskFragment;
import com.velrotor.reader.ui.kioskcontent.KioskGridFragment;

import org.json.JSONObject;

/**
 *  Overrides setProgressVisible from BaseActivity to show this activity's own progress bar.
 */
public class GridActivity extends BaseActivity implements KioskFragment.OnScrolledListener {

	private ProgressBar progressBar;
	/**
	 * Catalog titles from the "extra_titles" extra. They go both to the grid fragment and to
	 * archive search.
	 */
	private String[] titles;
	/**
	 * Kiosk config for the current user config. loadConfig fills it, and it must be set before
	 * onCreate builds the fragment arguments.
	 */
	private JSONObject config;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_grid);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		headerbarAutoHideEnabled = false;

		registerHeaderbar(findViewById(R.id.headerbar));

		setupToolbar();

		getToolbar().setNavigationOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		final ActionBar homeUpActionBar = getSupportActionBar();
		homeUpActionBar.setDisplayHomeAsUpEnabled(true);
		setTitle(getIntent().getStringExtra("extra_title"));

		titles = getIntent().getStringArrayExtra("extra_titles");

		// Has to come before the arguments below, because they read config.
		loadConfig();

		final Bundle arguments = new Bundle();
		arguments.putStringArray("com.velrotor.areader.titles_in_grid_kiosk_fragment", titles);
		arguments.putBoolean("com.velrotor.areader.toolbar_top_padding", true);
		// The kiosk config value wins; optBoolean falls back to the resource boolean only when the
		// key is absent.
		arguments.putBoolean("com.velrotor.areader.sections_under_cover_card", config.optBoolean("show_sections_under_cover_card", appResources.getBoolean(R.bool.show_sections_under_cover_card)));
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// replace swaps out whatever fragment already sits in the placeholder, including one
		// restored from saved state.
		transaction.replace(R.id.fragment_placeholder, KioskGridFragment.newInstance(arguments), "com.velrotor.areader.GRID_FRAGMENT_TAG");
		transaction.commit();
	}

	private void loadConfig() {
		config = AppConfig.getInstance().getKiosks().getKiosk(UserConfig.getCurrentConfig());

		// Each flag takes the kiosk config value when present and otherwise the matching resource
		// default.
		supportsLogin = config.optBoolean("supports_login", appResources.getBoolean(R.bool.loginbuy_show_login_tab));
		supportsSubscriptionNumber = config.optBoolean("supports_subscription_number", appResources.getBoolean(R.bool.loginbuy_show_subscription_tab));
		supportsBuy = config.optBoolean("supports_buy", appResources.getBoolean(R.bool.loginbuy_show_buy_tab));
		supportsVoucher = config.optBoolean("supports_voucher", appResources.getBoolean(R.bool.loginbuy_show_voucher_tab));
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu1) {
		getMenuInflater().inflate(R.menu.grid_activity_menu, menu1);
		final MenuItem searchItem = menu1.findItem(R.id.menu_search);
		if (searchItem != null) {
			// Search stays hidden unless the archive_search resource is true.
			searchItem.setVisible(appResources.getBoolean(R.bool.archive_search));
		}
		return super.onCreateOptionsMenu(menu1);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		final int id = item.getItemId();
		if (id == R.id.menu_search) {
			// Finishing first takes this screen off the back stack, so pressing back in archive
			// search does not return here.
			finish();
			final Intent intent = new Intent(this, ArchiveSearchActivity.class);
			intent.putExtra("extra_titles", titles);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onScrolled(int firstVisibleItem, int totalItems, int dy) {
		// Actionbar scroll animation
		updateHeaderbarOnScroll(totalItems, dy);
	}

	@Override
	public void setProgressVisible(boolean progressVisible) {
		if (progressVisible) {
			progressBar.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The progress bar appears at once. It is hidden again on a non-OK result or when no
		// provisional item came back; on success it stays up while openProvisional runs.
		if (requestCode == 9001) {
			setProgressVisible(true);
			if(resultCode == RESULT_OK) {
				refreshUser();
				setResult(RESULT_OK);
				final ProvisionalKt.ProvisionalItem catalogProvisionalId = (ProvisionalKt.ProvisionalItem) data.getSerializableExtra("catalog_id_key");
				final String refId = data.getStringExtra("refid");
				final int pageToOpenOnStart = data.getIntExtra(
						"com.velrotor.reader.action.PAGE_TO_OPEN_ON_START", 1);
				final boolean reorderArticleToFront = data.getBooleanExtra("extra_reorder_article_to_front", false);

				if(catalogProvisionalId != null) {
					openProvisional(catalogProvisionalId, refId, reorderArticleToFront, pageToOpenOnStart);
				} else {
					setProgressVisible(false);
				}
			} else {
				setProgressVisible(false);
			}
		}
		// super is called for every request code, including 9001.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
