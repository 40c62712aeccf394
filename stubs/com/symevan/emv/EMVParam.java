// Stand-in for the card-reader SDK's EMVParam: the terminal and transaction data, applications, keys and
// revocations the app hands to the EMV kernel (SppHandler.kernelInit); the stand-in kernel keeps none of them.
package com.symevan.emv;

public class EMVParam {
    public void setSlot(byte slot) { }
    public void setReadOnly(boolean readOnly) { }
    public void setMerchName(String merchName) { }
    public void setMerchCateCode(String merchCateCode) { }
    public void setMerchId(String merchId) { }
    public void setTermId(String termId) { }
    public void setTerminalType(byte terminalType) { }
    public void setCapability(String capability) { }
    public void setExCapability(String exCapability) { }
    public void setTransCurrExp(byte transCurrExp) { }
    public void setCountryCode(String countryCode) { }
    public void setTransCurrCode(String transCurrCode) { }
    public void setTransType(byte transType) { }
    public void setTermIFDSn(String termIFDSn) { }
    public void setAuthAmnt(int authAmnt) { }
    public void setOtherAmnt(int otherAmnt) { }
    public void setTransDate(String transDate) { }
    public void setTransTime(String transTime) { }
    public void addApp(EMVApp app) { }
    public void addCapk(EMVCapk capk) { }
    public void addRecov(EMVRevoc revoc) { }
}
