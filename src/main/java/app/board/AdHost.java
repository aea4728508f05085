/*
 * Two calls let a consent flow ask whether ads are visible and report that consent arrived.
 */
package app.board;

/**
 * The host that waits for consent: AdManager keeps it while consent is asked and calls
 * onConsentReady once an answer arrives. A retry is made only while it is shown.
 */
public interface AdHost {
    boolean isShown();

    void onConsentReady();
}
