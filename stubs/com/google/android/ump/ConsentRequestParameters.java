// Stand-in for the User Messaging Platform's ConsentRequestParameters (com.google.android.ump), which is
// not served here.
package com.google.android.ump;

public class ConsentRequestParameters {
    /**
     * Lacks UMP's builder setters.
     */
    public static class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
