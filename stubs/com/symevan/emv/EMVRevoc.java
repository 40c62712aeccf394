// Stand-in for the card-reader SDK's EMVRevoc: one revoked issuer certificate (RID, key index, serial).
package com.symevan.emv;

public class EMVRevoc {
    public String ucRID, ucCertSn;
    public byte ucIndex;

    public void setUCRID(String ucRID) { this.ucRID = ucRID; }
    public void setUCIndex(byte ucIndex) { this.ucIndex = ucIndex; }
    public void setUCCertSn(String ucCertSn) { this.ucCertSn = ucCertSn; }
}
