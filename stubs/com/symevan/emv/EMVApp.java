// Stand-in for the card-reader SDK's EMVApp: one terminal application (AID) for the EMV kernel.
package com.symevan.emv;

public class EMVApp {
    public void setAppName(String appName) { }
    public void setAID(String aid) { }
    public void setTACDenial(String tacDenial) { }
    public void setTACOnline(String tacOnline) { }
    public void setTACDefault(String tacDefault) { }
    public void setAcquierId(String acquierId) { }
    public void setDDOL(String ddol) { }
    public void setTDOL(String tdol) { }
    public void setVersion(String version) { }
    public void setSelFlag(byte selFlag) { }
    public void setPriority(byte priority) { }
    public void setTargetPer(byte targetPer) { }
    public void setMaxTargetPer(byte maxTargetPer) { }
    public void setFloorLimitCheck(byte floorLimitCheck) { }
    public void setFloorLimit(int floorLimit) { }
    public void setThreshold(int threshold) { }
}
