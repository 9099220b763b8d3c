/*
 * A failed device-id lookup, tagged with its ErrorType; the message starts with the type's name.
 */
package site.melradex.yw.utils.mdid2;

public class DeviceException extends Exception {
    private final ErrorType errorType;

    public DeviceException(ErrorType errorType) {
        super(errorType.name());
        this.errorType = errorType;
    }

    public DeviceException(ErrorType errorType, String detail) {
        super(errorType.name() + ": " + detail);
        this.errorType = errorType;
    }

    public DeviceException(ErrorType errorType, Throwable cause) {
        super(errorType.name(), cause);
        this.errorType = errorType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }
}
