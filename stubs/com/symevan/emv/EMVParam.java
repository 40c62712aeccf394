// Stand-in for the card-reader SDK's EMVParam: terminal and transaction data plus the application,
// key and revocation lists handed to the EMV kernel (SppHandler.kernelInit).
package com.symevan.emv;

import java.util.ArrayList;
import java.util.List;

public class EMVParam {
    public byte slot, terminalType, transCurrExp, transType;
    public boolean readOnly;
    public String merchName, merchCateCode, merchId, termId, capability, exCapability, countryCode,
            transCurrCode, termIFDSn, transDate, transTime;
    public int authAmnt, otherAmnt;
    public final List<EMVApp> apps = new ArrayList<EMVApp>();
    public final List<EMVCapk> capks = new ArrayList<EMVCapk>();
    public final List<EMVRevoc> revocs = new ArrayList<EMVRevoc>();

    public void setSlot(byte slot) { this.slot = slot; }
    public void setReadOnly(boolean readOnly) { this.readOnly = readOnly; }
    public void setMerchName(String merchName) { this.merchName = merchName; }
    public void setMerchCateCode(String merchCateCode) { this.merchCateCode = merchCateCode; }
    public void setMerchId(String merchId) { this.merchId = merchId; }
    public void setTermId(String termId) { this.termId = termId; }
    public void setTerminalType(byte terminalType) { this.terminalType = terminalType; }
    public void setCapability(String capability) { this.capability = capability; }
    public void setExCapability(String exCapability) { this.exCapability = exCapability; }
    public void setTransCurrExp(byte transCurrExp) { this.transCurrExp = transCurrExp; }
    public void setCountryCode(String countryCode) { this.countryCode = countryCode; }
    public void setTransCurrCode(String transCurrCode) { this.transCurrCode = transCurrCode; }
    public void setTransType(byte transType) { this.transType = transType; }
    public void setTermIFDSn(String termIFDSn) { this.termIFDSn = termIFDSn; }
    public void setAuthAmnt(int authAmnt) { this.authAmnt = authAmnt; }
    public void setOtherAmnt(int otherAmnt) { this.otherAmnt = otherAmnt; }
    public void setTransDate(String transDate) { this.transDate = transDate; }
    public void setTransTime(String transTime) { this.transTime = transTime; }
    public void addApp(EMVApp app) { apps.add(app); }
    public void addCapk(EMVCapk capk) { capks.add(capk); }
    public void addRecov(EMVRevoc revoc) { revocs.add(revoc); }
}
