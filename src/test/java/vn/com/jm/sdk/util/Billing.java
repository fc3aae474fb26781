package vn.com.jm.sdk.util;

/** Test code alone sets the billing stand-in to paid. */
public class Billing {
    public static void setPaid(boolean paid) {
        IabHelper.paid = paid;
    }
}
