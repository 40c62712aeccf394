// Stand-in for the card-reader SDK's EMVCapk: one certification authority public key (RID + index).
package com.symevan.emv;

public class EMVCapk {
    public void setRID(String rid) { }
    public void setKeyID(byte keyID) { }
    public void setModul(String modul) { }
    public void setExponent(String exponent) { }
    public void setExpDate(String expDate) { }
    public void setCheckSum(String checkSum) { }
}
