/*
 * Error type that carries an SDK error code and message on top of Volley's error data. The int
 * constructor maps each known code in Errors to its fixed message. The Exception constructor takes
 * both values from the exception, and the remaining constructors hand off to VolleyError and keep
 * the defaults. getMessage, toString and toJSON all report errorMessage and code rather than the
 * superclass message.
 */
package com.selrarel.android.sdk.data;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class used when an error is returned
 */

public class SWError extends VolleyError {
    private static final long serialVersionUID = -7653121751483581749L;

    /**
     * -1 and the empty message remain whenever a constructor does not set them. That covers the
     * default, NetworkResponse, String/Throwable and Throwable constructors, and any code the
     * switch does not know.
     */
    public int code = -1;
    public String errorMessage = "";
    /**
     * No constructor here assigns it, so it stays empty unless set from outside; toJSON writes it
     * under the error object.
     */
    public String guruMeditation = "";

    @Override
    public String getMessage() {
        // Returns errorMessage instead of the Throwable message. Errors built through the
        // constructors that pass a detail message to super therefore report the empty default
        // here.
        return errorMessage;
    }

    public int getCode() {
        return code;
    }

    /**
     * Each _CODE constant is paired with a _MSG text that the int constructor looks up. The 10000
     * to 10013 range is for SDK errors, and 429 is for the server's rate limit.
     */
    public interface Errors {
        //Errors SDKs
        int INIT_SDK_CODE = 10000;
        String INIT_SDK_MSG = "The SDK must be initialized";

        int MISSING_ARGUMENTS_CODE = 10001;
        String MISSING_ARGUMENTS_MSG = "At least one parameter is null or empty";

        int BAD_ARGUMENT_TYPE_CODE = 10002;
        String BAD_ARGUMENT_TYPE_MSG = "At least one parameter has wrong type";

        int STORAGE_IS_FULL_CODE = 10003;
        String STORAGE_IS_FULL_MSG = "Not enough disk space to download this content";

        int STREAM_ERROR_CODE = 10004;
        String STREAM_ERROR_MSG = "A stream error has occurred";

        int OFFLINE_DOWNLOAD_ERROR_CODE = 10005;
        String OFFLINE_DOWNLOAD_ERROR_MSG = "An offline error has occurred";

        int OFFLINE_CONTENT_NOT_AVAILABLE_CODE = 10006;
        String OFFLINE_CONTENT_NOT_AVAILABLE_MSG = "This offline content is not available";

        int AUTHENTICATION_ERROR_CODE = 10007;
        String AUTHENTICATION_ERROR_MSG = "You can't call this method. Check ACL";

        int FORCE_OFFLINE_ERROR_CODE = 10008;
        String FORCE_OFFLINE_ERROR_MSG = "Current user is in force offline mode. Call web services is not available";

        int TOKEN_EXPIRED_ERROR_CODE = 10009;
        String TOKEN_EXPIRED_ERROR_MSG = "Token expired";

        int SUBSCRIPTION_EXPIRED_ERROR_CODE = 10010;
        String SUBSCRIPTION_EXPIRED_ERROR_MSG = "Subscription expired";

        int NO_SIM_CARD_CODE = 10011;
        String NO_SIM_CARD_MSG = "No sim card";

        int MEDIA_PLAYER_CALLED_IN_BAD_STATE_CODE = 10012;
        String MEDIA_PLAYER_CALLED_IN_BAD_STATE_MSG = "Media player has been called in bad state (for ex you called pause and there is no need";

        int NETWORK_LOST_CODE = 10013;
        String NETWORK_LOST_MSG = "A network issue as occured.";

        //Error server
        int TOO_MANY_REQUEST_CODE = 429;
        String TOO_MANY_REQUEST_MSG = "Too many requests";
    }

    /**
     * Keeps Volley's response on the superclass; code and errorMessage stay at their defaults.
     */
    public SWError(NetworkResponse response) {
        super(response);
    }

    /**
     * Default constructor
     */
    public SWError() {
    }

    /**
     * Constructor with an error code
     *
     * @param errorCode {@link Errors}
     */
    public SWError(int errorCode) {
        // Each known case sets both fields. Example: SWError(Errors.AUTHENTICATION_ERROR_CODE)
        // yields code 10007 with the ACL message.
        switch (errorCode) {
            case SWError.Errors.TOO_MANY_REQUEST_CODE:
                code = errorCode;
                errorMessage = SWError.Errors.TOO_MANY_REQUEST_MSG;
                break;
            case SWError.Errors.INIT_SDK_CODE:
                code = errorCode;
                errorMessage = SWError.Errors.INIT_SDK_MSG;
                break;
            case SWError.Errors.MISSING_ARGUMENTS_CODE:
                code = errorCode;
                errorMessage = SWError.Errors.MISSING_ARGUMENTS_MSG;
                break;
            case SWError.Errors.BAD_ARGUMENT_TYPE_CODE:
                code = errorCode;
                errorMessage = SWError.Errors.BAD_ARGUMENT_TYPE_MSG;
                break;
            case SWError.Errors.STORAGE_IS_FULL_CODE:
                code = errorCode;
                errorMessage = SWError.Errors.STORAGE_IS_FULL_MSG;
                break;
            case SWError.Errors.STREAM_ERROR_CODE:
                code = errorCode;
                errorMessage = SWError.Errors.STREAM_ERROR_MSG;
                break;
            case SWError.Errors.OFFLINE_DOWNLOAD_ERROR_CODE:
                code = errorCode;
                errorMessage = SWError.Errors.OFFLINE_DOWNLOAD_ERROR_MSG;
                break;
            case SWError.Errors.OFFLINE_CONTENT_NOT_AVAILABLE_CODE:
                code = errorCode;
                errorMessage = SWError.Errors.OFFLINE_CONTENT_NOT_AVAILABLE_MSG;
                break;
            case SWError.Errors.AUTHENTICATION_ERROR_CODE:
                code = errorCode;
                errorMessage = SWError.Errors.AUTHENTICATION_ERROR_MSG;
                break;
            case SWError.Errors.FORCE_OFFLINE_ERROR_CODE:
                code = errorCode;
                errorMessage = SWError.Errors.FORCE_OFFLINE_ERROR_MSG;
                break;
            case SWError.Errors.TOKEN_EXPIRED_ERROR_CODE:
                code = errorCode;
                errorMessage = SWError.Errors.TOKEN_EXPIRED_ERROR_MSG;
                break;
            case SWError.Errors.SUBSCRIPTION_EXPIRED_ERROR_CODE:
                code = errorCode;
                errorMessage = SWError.Errors.SUBSCRIPTION_EXPIRED_ERROR_MSG;
                break;
            case SWError.Errors.NO_SIM_CARD_CODE:
                code = errorCode;
                errorMessage = SWError.Errors.NO_SIM_CARD_MSG;
                break;
            case SWError.Errors.MEDIA_PLAYER_CALLED_IN_BAD_STATE_CODE:
                code = errorCode;
                errorMessage = SWError.Errors.MEDIA_PLAYER_CALLED_IN_BAD_STATE_MSG;
                break;
            case SWError.Errors.NETWORK_LOST_CODE:
                code = errorCode;
                errorMessage = SWError.Errors.NETWORK_LOST_MSG;
                break;
            // An unknown code, such as 500, is dropped, leaving code -1 and an empty message.
            default:

                break;
        }
    }

    /**
     * Constructor with a custom exception
     *
     * @param e {@link Exception}
     */
    public SWError(Exception e) {
        // The code is the exception's hash code, not one of the Errors constants. errorMessage is
        // null when the exception has no message, and a null argument throws NullPointerException
        // here.
        code = e.hashCode();
        errorMessage = e.getMessage();
    }

    /**
     * Only the superclass gets the message and cause; code and errorMessage keep their defaults.
     */
    public SWError(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public SWError(Throwable e) {
        super(e);
    }

    @Override
    public long getNetworkTimeMs() {
        return super.getNetworkTimeMs();
    }

    public String toString() {
        return "[" + this.getClass().getSimpleName() + " description" + " => code:" + code + ", errorMessage:" + errorMessage + "]";
    }

    /**
     * Builds {"status":"error","error":{"errorMessage":…,"guruMeditation":…},"code":…}. Putting a
     * null value drops that key from the object rather than writing it. If a put fails, the
     * exception is swallowed and whatever was built so far is returned.
     */
    public String toJSON() {
        JSONObject jsonObject = new JSONObject();
        JSONObject errorObject = new JSONObject();
        try {
            jsonObject.put("status", "error");
            errorObject.put("errorMessage", this.errorMessage);
            errorObject.put("guruMeditation", this.guruMeditation);
            jsonObject.put("error", errorObject);
            jsonObject.put("code", this.code);
        } catch (JSONException ignored) { }

        return jsonObject.toString();
    }
}
