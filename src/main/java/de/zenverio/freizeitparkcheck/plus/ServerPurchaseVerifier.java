/*
 * Checks an in-app purchase against the app's server before the purchase library accepts it: the
 * single purchase's sku and token are sent through the premium endpoint, and the listener gets
 * either the purchase list back or an error with code -1. The request runs synchronously inside
 * doVerify, so the calling thread waits for the server's answer.
 */
package de.zenverio.freizeitparkcheck.plus;

import android.util.Log;

import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.PremiumEndpoint;
import de.zenverio.freizeitparkcheck.api.message.PremiumMessage;
import de.zenverio.freizeitparkcheck.api.result.StatusResult;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;

import org.solovyev.android.checkout.BasePurchaseVerifier;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;

import retrofit2.Call;
import retrofit2.Response;

public class ServerPurchaseVerifier extends BasePurchaseVerifier {
    @Override
    protected void doVerify(@Nonnull List<Purchase> purchases, @Nonnull RequestListener<List<Purchase>> requestListener) {
       Log.d("ServerPurchaseVerifier", "Starting purchase verification");

       // An empty list is refused here before any network call, as is a list with several
       // purchases.
       if(purchases.size() != 1) {
           requestListener.onError(-1, new ArrayIndexOutOfBoundsException("Only one Product allowed."));
           return;
       }

        Purchase purchase = purchases.get(0);
        PremiumMessage message = new PremiumMessage(purchase.sku, purchase.token);
        Call<StatusResult> request = HttpClient.getHttpClient().create(PremiumEndpoint.class).premium(message);
        try {
            Response<StatusResult> execute = request.execute();
            // All three must hold: a 2xx status, a parsed body and the server's own success flag.
            // A 200 response whose flag is false is reported as an invalid purchase.
            if (execute.isSuccessful() && execute.body() != null && execute.body().isSuccess()) {
                requestListener.onSuccess(purchases);
                Log.d("ServerPurchaseVerifier", "Finishing purchase verification");
            } else {
                Log.d("ServerPurchaseVerifier", "Finishing purchase verification with error");
                requestListener.onError(-1, new IllegalArgumentException("Purchase Invalid"));
            }
        } catch (IOException e) {
            Log.d("ServerPurchaseVerifier", "Finishing purchase verification with exception");
            // Network and I/O failures pass the original exception on.
            requestListener.onError(-1, e);
        }
    }
}
