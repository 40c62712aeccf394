// Stand-in for the card-reader SDK's EMVApp: one terminal application (AID) for the EMV kernel.
package com.symevan.emv;

public class EMVApp {
    public String appName, aid, tacDenial, tacOnline, tacDefault, acquierId, ddol, tdol, version;
    public byte selFlag, priority, targetPer, maxTargetPer, floorLimitCheck;
    public int floorLimit, threshold;

    public void setAppName(String appName) { this.appName = appName; }
    public void setAID(String aid) { this.aid = aid; }
    public void setTACDenial(String tacDenial) { this.tacDenial = tacDenial; }
    public void setTACOnline(String tacOnline) { this.tacOnline = tacOnline; }
    public void setTACDefault(String tacDefault) { this.tacDefault = tacDefault; }
    public void setAcquierId(String acquierId) { this.acquierId = acquierId; }
    public void setDDOL(String ddol) { this.ddol = ddol; }
    public void setTDOL(String tdol) { this.tdol = tdol; }
    public void setVersion(String version) { this.version = version; }
    public void setSelFlag(byte selFlag) { this.selFlag = selFlag; }
    public void setPriority(byte priority) { this.priority = priority; }
    public void setTargetPer(byte targetPer) { this.targetPer = targetPer; }
    public void setMaxTargetPer(byte maxTargetPer) { this.maxTargetPer = maxTargetPer; }
    public void setFloorLimitCheck(byte floorLimitCheck) { this.floorLimitCheck = floorLimitCheck; }
    public void setFloorLimit(int floorLimit) { this.floorLimit = floorLimit; }
    public void setThreshold(int threshold) { this.threshold = threshold; }
}
