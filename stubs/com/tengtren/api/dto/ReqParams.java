/* Stand-in for the Tengtren payment SDK's request (a billing service that can't be had here). */
package com.tengtren.api.dto;

public class ReqParams {
    private String orderNo;
    private String payData;
    private String payType;
    private String payChannel;

    public String getOrderNo() { return orderNo; }
    public void setOrderNo(String value) { orderNo = value; }
    public String getPayData() { return payData; }
    public void setPayData(String value) { payData = value; }
    public String getPayType() { return payType; }
    public void setPayType(String value) { payType = value; }
    public String getPayChannel() { return payChannel; }
    public void setPayChannel(String value) { payChannel = value; }
}
