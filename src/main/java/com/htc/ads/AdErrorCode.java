/*
 * Lists the failure reasons passed to AdListener.onAdLoadFailed, each paired with a readable
 * message.
 */
package com.htc.ads;

public enum AdErrorCode {
	ERROR_CODE_UNSPECIFIED("Unspecified error."),
	ERROR_CODE_NO_FILL("No ads found."),
	ERROR_CODE_NETWORK_ERROR("Unable to connect to adserver or no internet."),
	ERROR_CODE_INTERNAL_ERROR("Unable to serve ad due to invalid internal state."),
	ERROR_CODE_MAX_REACHED_ERROR("Max count reached in this period."),
	ERROR_CODE_PARAMETER_ERROR("Unable to load ad due to internal parameter error"),
	EMPTY_AD_RESPONSE("Server returned empty response."),
	CONNECTION_ERROR("Network is unavailable."),
	NETWORK_TIMEOUT("Third-party network failed to respond in a timely manner."),
	;
	private final String message;
    AdErrorCode(String message) {
        this.message = message;
    }
    /**
     * Returns the message instead of the constant name, so string concatenation in logs prints the
     * message text.
     */
    public String toString() {
        return message;
    }
}
