package vn.com.jm.sdk;

/**
 * What the game hears from JMSDK.buyItem.
 */
public interface PaymentCallback {
    void onPaymentSuccess();

    void onPaymentError(String errorMessage);
}
