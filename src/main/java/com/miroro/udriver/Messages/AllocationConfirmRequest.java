package com.miroro.udriver.Messages;

/**
 * 5101: the answer to an offer. allocationConfirmMethod 0 is the driver's own answer, 1 the
 * timeout; allocationConfirmYN 1 takes the order, 0 gives it back.
 */
public class AllocationConfirmRequest extends AbstractMessage {
    private int driverCode;
    private String driverID;
    private String orderSheetWorkDate;
    private int orderSheetSEQ;
    private int allocationMethod;
    private int allocationConfirmMethod;
    private int allocationConfirmYN;

    public AllocationConfirmRequest(int driverCode, String driverID, String orderSheetWorkDate, int orderSheetSEQ,
                                    int allocationMethod, int allocationConfirmMethod, int allocationConfirmYN) {
        type = 5101;
        this.driverCode = driverCode;
        this.driverID = driverID;
        this.orderSheetWorkDate = orderSheetWorkDate;
        this.orderSheetSEQ = orderSheetSEQ;
        this.allocationMethod = allocationMethod;
        this.allocationConfirmMethod = allocationConfirmMethod;
        this.allocationConfirmYN = allocationConfirmYN;
    }
}
