package com.miroro.udriver.Messages;

import java.util.ArrayList;

/** 5222: the result of a field order, with the SMS for the customer. */
public class FieldOrderResponse extends BasicMessage {
    private int driverCondition;
    private int shareSMS;
    private String receivePhoneNumber;
    private ArrayList<String> allocationSMSList;

    public int getDriverCondition() { return driverCondition; }
    public int getShareSMS() { return shareSMS; }
    public String getReceivePhoneNumber() { return receivePhoneNumber; }
    public ArrayList<String> getAllocationSMSList() { return allocationSMSList; }
}
