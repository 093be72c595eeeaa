/*
 * Shows the user's membership status and a list of purchasable in-app products through the
 * Checkout billing library. Product IDs come from the premium endpoint once per process and are
 * kept in a static list. They are then loaded into a Checkout inventory, whose callback builds one
 * clickable row per known SKU, plus a free trial row when Settings allows it. A tapped row starts
 * a purchase through the activity's purchase flow. A successful purchase is consumed, user data is
 * downloaded again, and the status and product list are rebuilt.
 */
package de.zenverio.freizeitparkcheck.plus;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import de.zenverio.freizeitparkcheck.Freizeitparkcheck;
import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.PremiumEndpoint;
import de.zenverio.freizeitparkcheck.api.result.PremiumResult;
import de.zenverio.freizeitparkcheck.api.result.StatusResult;
import de.zenverio.freizeitparkcheck.events.CompleteListener;
import de.zenverio.freizeitparkcheck.settings.DownloadSettings;
import de.zenverio.freizeitparkcheck.settings.Settings;
import de.zenverio.freizeitparkcheck.util.BlurViewUtil;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.EmptyRequestListener;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.Sku;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PlusSubscribeActivity extends AppCompatActivity {

    /**
     * Bound to this activity and the application's billing object. It is started in onCreate,
     * receives activity results and is stopped in onDestroy.
     */
    ActivityCheckout mCheckout;
    /**
     * Set by InventoryCallback and read by expandProductTree, so rows can only be built after an
     * inventory load has finished.
     */
    private Inventory.Product mProducts;
    private LinearLayout productContainer;
    /**
     * Static, so IDs fetched from the server outlive this screen; once set, loadSKUData skips the
     * network call.
     */
    private static List<String> productIds = null;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plus_subscribe);

        mCheckout = Checkout.forActivity(this, ((Freizeitparkcheck) getApplication()).getBilling());

        setSupportActionBar(findViewById(R.id.toolbar));

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.freizeitpark_plus);

        productContainer = findViewById(R.id.products_container);

        mCheckout.start();
        // Product rows later fetch this flow with getPurchaseFlow, which routes purchase results
        // to PurchaseListener.
        mCheckout.createPurchaseFlow(new PurchaseListener());

        progressBar = findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
        // The status labels come straight from Settings, while the product list fills in
        // asynchronously once IDs and inventory arrive.
        loadSKUData();
        loadUserStatus();
    }

    /**
     * Posts to the UI thread so it can be called from billing or network callbacks. If
     * BlurViewUtil returns no dialog, nothing is shown; a null message keeps the dialog's default
     * text.
     */
    public void showErrorMessage(final String message) {
        runOnUiThread(() -> {
            Dialog dialog = BlurViewUtil.showBlurView(PlusSubscribeActivity.this, R.id.error_ok_button);
            if (dialog == null) {
                return;
            }

            if (message != null) {
                TextView error_message = dialog.findViewById(R.id.error_message);
                error_message.setText(message);
            }
        });
    }

    /**
     * Reuses the error dialog layout, swapping its icon for a tick.
     */
    public void showSuccessMessage(final String message) {
        runOnUiThread(() -> {
            Dialog dialog = BlurViewUtil.showBlurView(PlusSubscribeActivity.this, R.id.error_ok_button);
            if (dialog == null) {
                return;
            }

            ImageView imageView = dialog.findViewById(R.id.info_icon);
            imageView.setImageResource(R.drawable.tick);

            if (message != null) {
                TextView error_message = dialog.findViewById(R.id.error_message);
                error_message.setText(message);
            }
        });
    }

    private void loadUserStatus() {
        TextView statusLabelTextView = findViewById(R.id.status_value_label);
        TextView durationLabelTextView = findViewById(R.id.duration_value_label);
        TextView durationTextView = findViewById(R.id.duration_label);

        // Duration rows use INVISIBLE rather than GONE, so the layout keeps their space for
        // standard members.
        durationTextView.setVisibility(Settings.isPremium() ? View.VISIBLE : View.INVISIBLE);
        durationLabelTextView.setVisibility(Settings.isPremium() ? View.VISIBLE : View.INVISIBLE);

        statusLabelTextView.setText(getString(Settings.isPremium() ? R.string.plus_mitglied : R.string.standard_mitglied));

        if (!Settings.isPremium()) {
            return;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());

        // A lifetime membership, or one without an end date, shows the lifetime text. Otherwise
        // the end time is printed as day.month.year hours:minutes in the default locale.
        if (Settings.PREMIUM_LIFETIME || Settings.PREMIUM_UNTIL == null) {
            durationLabelTextView.setText(R.string.lifetime);
        } else {
            durationLabelTextView.setText(sdf.format(Settings.PREMIUM_UNTIL));
        }
    }

    private void loadSKUData() {
        progressBar.setVisibility(View.VISIBLE);
        if (productIds != null) {
            loadSKUs(productIds);
        } else {
            Call<PremiumResult> call = HttpClient.getHttpClient().create(PremiumEndpoint.class).getProducts(true);
            call.enqueue(new Callback<PremiumResult>() {
                @Override
                public void onResponse(Call<PremiumResult> call, Response<PremiumResult> response) {
                    // A response without a body leaves productIds null, so the next visit asks the
                    // server again.
                    if (response.body() != null) {
                        productIds = response.body().getData();
                        loadSKUs(productIds);
                    }
                }

                @Override
                public void onFailure(Call<PremiumResult> call, Throwable t) {
                    progressBar.setVisibility(View.GONE);
                    showErrorMessage(getString(R.string.plus_package_load_error));
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        mCheckout.stop();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The purchase flow's result comes back through onActivityResult, so it is forwarded to
        // the checkout here.
        mCheckout.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Requests details for every given ID as an in-app product, together with all existing
     * purchases. The result arrives in InventoryCallback.
     */
    private void loadSKUs(List<String> plus_1_month) {
        Inventory.Request mProductRequest = Inventory.Request.create()
                .loadAllPurchases()
                .loadSkus(ProductTypes.IN_APP, plus_1_month);
        mCheckout.makeInventory().load(mProductRequest, new InventoryCallback());
    }

    /**
     * Downloads fresh user data, then refreshes both the status labels and the product list on the
     * UI thread. This can drop the trial row if the trial flag changed. Errors are ignored.
     */
    final void updateUser() {
        DownloadSettings.getInstance().downloadUserData(new CompleteListener() {
            @Override
            public void onComplete() {
                runOnUiThread(() -> {
                    loadUserStatus();
                    expandProductTree();
                });
            }

            @Override
            public void onError(Throwable e) {

            }
        });
    }

    private void expandProductTree() {
        // Clearing first lets repeated calls, e.g. from updateUser, rebuild the list without
        // duplicating rows.
        productContainer.removeAllViews();

        // When billing is not supported, the list stays empty.
        if (!mProducts.supported) {
            return;
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        if(Settings.CAN_ACTIVATE_TRIAL) {
            View trialItem = inflater.inflate(R.layout.cell_iap_product, productContainer, false);
            TextView trialLabelTextView = trialItem.findViewById(R.id.package_label);
            TextView trialPricingTextView = trialItem.findViewById(R.id.pricing_label);
            trialLabelTextView.setText(R.string.plus_trial_3_days);
            trialPricingTextView.setText(R.string.plus_price_free);
            // A successful activation refreshes the user. An unsuccessful HTTP status shows
            // nothing; only a transport failure shows the trial error dialog.
            trialItem.setOnClickListener(v -> {
                Call<StatusResult> call = HttpClient.getHttpClient().create(PremiumEndpoint.class).activateTrial();
                call.enqueue(new Callback<StatusResult>() {
                    @Override
                    public void onResponse(Call<StatusResult> call, Response<StatusResult> response) {
                        if (response.isSuccessful()) {
                            updateUser();
                        }
                    }

                    @Override
                    public void onFailure(Call<StatusResult> call, Throwable t) {
                        showErrorMessage(getString(R.string.plus_trial_activation_error));
                    }
                });
            });
            productContainer.addView(trialItem);
        }

        // Rows follow the server's ID order; IDs without a SKU in the inventory are skipped.
        for (final String s : productIds) {
            Sku sku = mProducts.getSku(s);

            if (sku == null) {
                continue;
            }

            final View items = inflater.inflate(R.layout.cell_iap_product, productContainer, false);

            TextView packageLabelTextView = items.findViewById(R.id.package_label);
            TextView pricingLabelTextView = items.findViewById(R.id.pricing_label);

            packageLabelTextView.setText(sku.getDisplayTitle());
            // The amount is in micro-units: 4990000 divided by 1,000,000 gives 4.99. It is printed
            // with two decimals and the currency code, using the default locale's decimal
            // separator.
            pricingLabelTextView.setText(String.format(Locale.getDefault(), "%.2f %s", (double) sku.detailedPrice.amount / 1000000d, sku.detailedPrice.currency));

            // whenReady holds the purchase until billing is connected. The outcome reaches
            // PurchaseListener through the shared purchase flow.
            items.setOnClickListener(view -> mCheckout.whenReady(new Checkout.EmptyListener() {
                @Override
                public void onReady(BillingRequests billingRequests) {
                    billingRequests.purchase(ProductTypes.IN_APP, s, null, mCheckout.getPurchaseFlow());
                }
            }));
            productContainer.addView(items);
        }

        progressBar.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Consumes a just-made purchase so the product can be bought again, then refreshes the user
     * and shows a success dialog. On error it calls itself with the same purchase, so it keeps
     * retrying until a consume succeeds.
     */
    private void consumeProduct(final Purchase purchase) {
        mCheckout.whenReady(new Checkout.EmptyListener() {
            @Override
            public void onReady(BillingRequests requests) {
                requests.consume(purchase.token, new EmptyRequestListener<Object>() {
                    @Override
                    public void onSuccess(@Nonnull Object result) {
                        super.onSuccess(result);
                        Log.d("PlusSubscribeActivity", "Purchase successful");
                        updateUser();
                        showSuccessMessage(getString(R.string.purchase_success_message));
                    }

                    @Override
                    public void onError(int response, @Nonnull Exception e) {
                        consumeProduct(purchase);
                    }
                });
            }
        });
    }

    /**
     * Consumes with an empty listener, ignoring the outcome; used for purchases already present
     * when the inventory loads.
     */
    private void consumeBackground(final Purchase purchase) {
        mCheckout.whenReady(new Checkout.EmptyListener() {
            @Override
            public void onReady(BillingRequests requests) {
                requests.consume(purchase.token, new EmptyRequestListener<Object>() {

                });
            }
        });
    }

    /**
     * Receives results of the purchase flow started by product rows. A completed purchase goes to
     * consumeProduct, and any error shows the purchase error dialog.
     */
    private class PurchaseListener extends EmptyRequestListener<Purchase> {

        @Override
        public void onSuccess(Purchase purchase) {
            consumeProduct(purchase);
        }

        @Override
        public void onError(int response, Exception e) {
            showErrorMessage(getString(R.string.plus_purchase_error));
        }
    }

    private class InventoryCallback implements Inventory.Callback {
        @Override
        public void onLoaded(Inventory.Products products) {
            // Only the in-app product type is read, matching the request built in loadSKUs.
            mProducts = products.get(ProductTypes.IN_APP);

            // expandProductTree touches views, so it is posted to the UI thread.
            runOnUiThread(() -> expandProductTree());

            // Purchases already owned at load time are consumed silently, without refreshing the
            // user or showing a message.
            if (mProducts.supported) {
                List<Purchase> purchases = mProducts.getPurchases();
                if (purchases.size() > 0) {
                    for (int i = 0; i < purchases.size(); i++) {
                        consumeBackground(purchases.get(i));
                    }
                }
            }
        }
    }
}
