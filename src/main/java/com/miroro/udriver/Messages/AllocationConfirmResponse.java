package com.miroro.udriver.Messages;

import java.util.ArrayList;

/** 5102: the result of an answer, with the auto-dial delay and the SMS for the customer. */
public class AllocationConfirmResponse extends BasicMessage {
    private int autoDialMilliseconds;
    private int shareSMS;
    private String receivePhoneNumber;
    private ArrayList<String> allocationSMSList;

    public int getAutoDialMilliseconds() { return autoDialMilliseconds; }
    public int getShareSMS() { return shareSMS; }
    public String getReceivePhoneNumber() { return receivePhoneNumber; }
    public ArrayList<String> getAllocationSMSList() { return allocationSMSList; }
}
