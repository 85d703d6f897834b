package com.miroro.udriver.Messages;

/** 5091: asks for one open order; an offer (5100) answers while it is still open. */
public class AllocationRequest extends AbstractMessage {
    private int driverCode;
    private String orderSheetWorkDate;
    private int orderSheetSEQ;

    public AllocationRequest(int driverCode, String orderSheetWorkDate, int orderSheetSEQ) {
        type = 5091;
        this.driverCode = driverCode;
        this.orderSheetWorkDate = orderSheetWorkDate;
        this.orderSheetSEQ = orderSheetSEQ;
    }
}
