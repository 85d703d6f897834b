/*
 * Gson fills these objects as the elements of PublicOrderSheetResponse's list, and the class has
 * getters only. orderSheetWorkDate and orderSheetSEQ together name the order, the same pair that
 * AllocationRequest sends.
 */
package com.miroro.udriver.Messages;

/** One open order; distance in metres as a string, charge in won. */
public class PublicOrderSheetData {
    private String orderSheetWorkDate;
    private int orderSheetSEQ;
    private String distance;
    private String startPOIName;
    private int charge;
    /**
     * A reply that leaves this field out reads as false, an old order.
     */
    private boolean newOrder;
    private int companyType;
    private String companyTypeTextColor;
    private String startInfo;
    private String endInfo;
    private String penaltyInfo;
    /**
     * Gson matches field names exactly, so the JSON key must use this spelling with a lowercase
     * "info".
     */
    private String callHeaderinfo;
    private String callPropertyInfo;

    public String getOrderSheetWorkDate() { return orderSheetWorkDate; }
    public int getOrderSheetSEQ() { return orderSheetSEQ; }
    public String getDistance() { return distance; }
    public String getStartPOIName() { return startPOIName; }
    public int getCharge() { return charge; }
    public boolean isNewOrder() { return newOrder; }
    public int getCompanyType() { return companyType; }
    public String getCompanyTypeTextColor() { return companyTypeTextColor; }
    public String getStartInfo() { return startInfo; }
    public String getEndInfo() { return endInfo; }
    public String getPenaltyInfo() { return penaltyInfo; }
    public String getCallHeaderinfo() { return callHeaderinfo; }
    public String getCallPropertyInfo() { return callPropertyInfo; }
}
