// Stand-in for the card-reader SDK's EMVCapk: one certification authority public key (RID + index).
package com.symevan.emv;

public class EMVCapk {
    public String rid, modul, exponent, expDate, checkSum;
    public byte keyID;

    public void setRID(String rid) { this.rid = rid; }
    public void setKeyID(byte keyID) { this.keyID = keyID; }
    public void setModul(String modul) { this.modul = modul; }
    public void setExponent(String exponent) { this.exponent = exponent; }
    public void setExpDate(String expDate) { this.expDate = expDate; }
    public void setCheckSum(String checkSum) { this.checkSum = checkSum; }
}
