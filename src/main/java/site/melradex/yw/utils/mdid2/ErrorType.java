/*
 * Why a device-id lookup failed, carried by DeviceException: no usable MDID SDK, a layout whose
 * classes are missing, or one of the 2.0.0 adapter's certificate and callback checks.
 */
package site.melradex.yw.utils.mdid2;

public enum ErrorType {
    MAST_SELECT_ONE_MDID_AAR,
    MDID_1_0_10_NOT_EXIST,
    MDID_1_0_13_NOT_EXIST,
    MDID_2_0_0_NOT_CERT_GET_INSTANCE,
    MDID_2_0_0_NOT_CERT_CONTENT_EMPTY,
    MDID_2_0_0_CERT_INIT_RETURN_TYPE_ERROR,
    MDID_2_0_0_CALLBACK_INTERFACE_INVOKE_NOT_EXIST,
    MDID_2_0_0_NOT_SUPPORT_OAID_GET,
    MDID_2_0_0_OAID_GET_RETURN_TYPE_NOT_STRING,
    MDID_2_0_0_GET_METHOD_RETURN_IS_NOT_INTEGER
}
