// Stand-in for the card-reader SDK's EMVRevoc: one revoked issuer certificate (RID, key index, serial).
package com.symevan.emv;

public class EMVRevoc {
    public void setUCRID(String ucRID) { }
    public void setUCIndex(byte ucIndex) { }
    public void setUCCertSn(String ucCertSn) { }
}
