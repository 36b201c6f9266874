// Stand-in for the Play Billing client library, served nowhere here. With no Play Store, setup and every
// billing flow answer that billing is unavailable, unless a test's own call sets the next flow's answer.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.Collections;

public class BillingClient {

    public @interface SkuType {
        String INAPP = "inapp";
    }

    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_ALREADY_OWNED = 7;
    }

    private static int nextFlowAnswer = BillingResponse.BILLING_UNAVAILABLE;
    private static BillingFlowParams lastFlow;
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests only. */
    public static void answerNextFlowWith(int responseCode) {
        nextFlowAnswer = responseCode;
    }

    /** For tests only. */
    public static BillingFlowParams lastFlow() {
        return lastFlow;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(BillingResponse.BILLING_UNAVAILABLE);
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        int answer = nextFlowAnswer;
        lastFlow = params;
        nextFlowAnswer = BillingResponse.BILLING_UNAVAILABLE;
        listener.onPurchasesUpdated(answer, answer == BillingResponse.OK
                ? Collections.singletonList(new Purchase(params.getSku())) : null);
        return answer;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
