/*
 * Gson fills this reply from the raw JSON. TMobile parses it on the UI thread, keeps it as
 * mAllocationInfo and hands the same JSON to AllocationDialogActivity. The class has getters only,
 * so every value comes from the server as sent.
 */
package com.miroro.udriver.Messages;

/** 5100: an order offered to this driver; isAllocationTime is in epoch milliseconds. */
public class IsAllocationConfirmYN extends AbstractMessage {
    private long isAllocationTime;
    /**
     * driverID, orderSheetWorkDate, orderSheetSEQ and allocationMethod match the fields an
     * AllocationConfirmRequest carries when the offer is answered.
     */
    private String driverID;
    private String orderSheetWorkDate;
    private int orderSheetSEQ;
    private int allocationMethod;
    /**
     * This wait is in milliseconds; countDown has no unit stated here.
     */
    private int allocationConfirmWaitMilliseconds;
    private int countDown;
    private String memberName;
    private int property;
    private String orderSheetProperty;
    private int companyType;
    private String companyTypeTextColor;
    private String startPOIName;
    private String endPOIName;
    private int charge;
    private String chargeText;
    private String viaYNMessage;
    private String note;
    /**
     * The distance arrives as text, not a number, so any arithmetic on it needs parsing first.
     */
    private String distance;

    public long getIsAllocationTime() { return isAllocationTime; }
    public String getDriverID() { return driverID; }
    public String getOrderSheetWorkDate() { return orderSheetWorkDate; }
    public int getOrderSheetSEQ() { return orderSheetSEQ; }
    public int getAllocationMethod() { return allocationMethod; }
    public int getAllocationConfirmWaitMilliseconds() { return allocationConfirmWaitMilliseconds; }
    public int getCountDown() { return countDown; }
    public String getMemberName() { return memberName; }
    public int getProperty() { return property; }
    public String getOrderSheetProperty() { return orderSheetProperty; }
    public int getCompanyType() { return companyType; }
    public String getCompanyTypeTextColor() { return companyTypeTextColor; }
    public String getStartPOIName() { return startPOIName; }
    public String getEndPOIName() { return endPOIName; }
    public int getCharge() { return charge; }
    public String getChargeText() { return chargeText; }
    public String getViaYNMessage() { return viaYNMessage; }
    public String getNote() { return note; }
    public String getDistance() { return distance; }
}
