/*
 * Logs the arrival of an offer under 5111, naming it by work date and sequence, with the dispatch
 * server's address and port, an app type, a log line and a JSON text.
 */
package com.miroro.udriver.Messages;

/** 5111: the log of an offer the app received, sent whether or not it was shown. */
public class IsAllocationConfirm extends AbstractMessage {
    private String orderSheetWorkDate;
    private int orderSheetSEQ;
    private int driverCode;
    private String serverIp;
    private int serverPort;
    private int appType;
    private String logMessage;
    private String json;

    /**
     * Unlike the other requests, driverCode is the third argument here, after the work date and
     * the sequence.
     */
    public IsAllocationConfirm(String orderSheetWorkDate, int orderSheetSEQ, int driverCode, String serverIp,
                               int serverPort, int appType, String logMessage, String json) {
        type = 5111;
        this.orderSheetWorkDate = orderSheetWorkDate;
        this.orderSheetSEQ = orderSheetSEQ;
        this.driverCode = driverCode;
        this.serverIp = serverIp;
        this.serverPort = serverPort;
        this.appType = appType;
        this.logMessage = logMessage;
        this.json = json;
    }
}
