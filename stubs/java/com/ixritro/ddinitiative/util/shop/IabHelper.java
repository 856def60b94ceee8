package com.ixritro.ddinitiative.util.shop;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the in-app billing helper: no billing service is reached. Setup succeeds and the
 * inventory holds no purchase, so the app stays unpaid. Answers arrive on the main thread, as the
 * store's do.
 */
public class IabHelper {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean asyncInProgress = false;

    public IabHelper(Context context, String base64PublicKey) {
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public static class IabAsyncInProgressException extends Exception {
        IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        handler.post(() -> listener.onIabSetupFinished(new IabResult(IabResult.OK, "Setup successful.")));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        if (asyncInProgress) {
            throw new IabAsyncInProgressException("Another inventory query is in progress.");
        }
        asyncInProgress = true;
        handler.post(() -> {
            asyncInProgress = false;
            listener.onQueryInventoryFinished(new IabResult(IabResult.OK, "Inventory refresh successful."), new Inventory());
        });
    }
}
