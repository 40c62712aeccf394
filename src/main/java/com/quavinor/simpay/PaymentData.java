/*
 * Holds the fields of one payment transaction and turns them into receipt text. Every field is
 * static, so all instances read and write the same data, and creating a new instance wipes it
 * through clear(). Setters for the transaction number, pin serial and pin batch also copy the
 * value into VoucherScreen's static fields. buildReceipt writes one "label value" line for each
 * field that is set, in a fixed order, and clear() resets most fields to null and every flag to
 * false.
 */
package com.quavinor.simpay;

public class PaymentData {


	/**
	 * Static, so a value set through one instance is seen by every other instance until clear()
	 * runs.
	 */
	private static String transNum;
	private static String terminalCode;
	private static String amount;
	private static String custom1;
	private static String custom2;
	private static String pinSerial;
	/**
	 * These flags are public and static, so other classes set and read them directly, not through
	 * methods.
	 */
	public static boolean approved;
	public static boolean voided;
	private static String nsm;
	public static boolean printed;
	private static String promoVersion;
	private static String productVersion;
	private static String softVersion;
	private static String invoiceNumber;
	private static String fileData;
	private static String pinAmount;
	private static String clientRef;
	private static String statusDescription;
	private static String receiptNote;
	private static String merchantId;
	private static String company;
	private static String companyCity;
	private static String companyPhone;
	private static String companyDbaName;
	private static String pin;
	private static String pinBatch;
	/**
	 * Starts as an empty string, but the constructor's call to clear() sets it to null;
	 * formatField treats both the same way.
	 */
	private static String authCode = "";
	private static String transDate;
	private static String transTime;
	private static String pinDenomination;
	private static String expiryDate;
	private static String pinExtra;
	private static String newBalance;
	private static String sessionKey;
	private static String companyCode;
	private static String companyFlag;

	public static boolean declined;
	private static String utk;
	private static String terminalId;
	private static String upk;
	private static String tipAmount;
	private static String processCode;
	private static String clerkId;
    

	/**
	 * Creating an instance resets the shared static state, so a new PaymentData erases anything
	 * another instance had stored.
	 */
	public PaymentData() {

		clear();
	}

	/**
	 * Also copies the number into VoucherScreen.transId, so the two copies agree only while
	 * changes go through this setter.
	 */
	public void setTransNum(String s) {

		transNum = s;
		VoucherScreen.transId = s;
	}

	public String getTransNum() {

		return transNum;
	}

	public void setPin(String s) {

		pin = s;
	}

	public String getPin() {

		return pin;
	}

	public void setTipAmount(String s) {
		tipAmount = s;
	}

	public String getTipAmount() {
		return tipAmount;
	}

	public void setAmount(String s) {

		amount = s;
	}

	public String getAmount() {

		return amount;
	}

	public void setProcessCode(String s) {

		processCode = s;
	}

	public String getProcessCode() {

		return processCode;
	}

	public void setClerkId(String s) {

		clerkId = s;
	}

	public String getClerkId() {

		return clerkId;
	}

	public void setNewBalance(String s) {

		newBalance = s;
	}

	public String getNewBalance() {

		return newBalance;
	}

	public void setAuthCode(String s) {

		authCode = s;
	}

	public String getAuthCode() {

		return authCode;
	}

	public void setCustom1(String s) {

		custom1 = s;
	}

	public String getCustom1() {

		return custom1;
	}

	public void setCustom2(String s) {

		custom2 = s;
	}

	public String getCustom2() {

		return custom2;
	}

	/**
	 * Also copies the serial into VoucherScreen.serial.
	 */
	public void setPinSerial(String s) {

		pinSerial = s;
		VoucherScreen.serial = s;
	}

	public String getPinSerial() {

		return pinSerial;
	}

	/**
	 * Also copies the batch into VoucherScreen.batchNumber.
	 */
	public void setPinBatch(String s) {

		pinBatch = s;
		VoucherScreen.batchNumber = s;
	}

	public String getPinBatch() {

		return pinBatch;
	}

	public void setExpiryDate(String s) {

		expiryDate = s;
	}

	public String getExpiryDate() {

		return expiryDate;
	}

	public void setClientRef(String s) {

		clientRef = s;
	}

	public String getClientRef() {

		return clientRef;
	}

	public void setStatusDescription(String s) {

		statusDescription = s;
	}

	public String getStatusDescription() {

		return statusDescription;
	}

	public void setReceiptNote(String s) {

		receiptNote = s;
	}

	public String getReceiptNote() {

		return receiptNote;
	}

	public void setMerchantId(String s) {

		merchantId = s;
	}

	public String getMerchantId() {

		return merchantId;
	}

	public void setCompany(String s) {

		company = s;
	}

	public String getCompany() {

		return company;
	}

	public void setCompanyCity(String s) {

		companyCity = s;
	}

	public String getCompanyCity() {

		return companyCity;
	}

	public void setCompanyPhone(String s) {

		companyPhone = s;
	}

	public String getCompanyPhone() {

		return companyPhone;
	}

	public void setCompanyDbaName(String s) {

		companyDbaName = s;
	}

	public String getCompanyDbaName() {

		return companyDbaName;
	}

	public void setTransDate(String s) {

		transDate = s;
	}

	public String getTransDate() {

		return transDate;
	}

	public void setTransTime(String s) {

		transTime = s;
	}

	public String getTransTime() {

		return transTime;
	}

	public void setProductVersion(String s) {

		productVersion = s;
	}

	public String getProductVersion() {

		return productVersion;
	}

	public void setPromoVersion(String s) {

		promoVersion = s;
	}

	public String getPromoVersion() {

		return promoVersion;
	}

	public void setSoftVersion(String s) {

		softVersion = s;
	}

	public String getSoftVersion() {

		return softVersion;
	}

	public void setInvoiceNumber(String s) {

		invoiceNumber = s;
	}

	public String getInvoiceNumber() {

		return invoiceNumber;
	}

	public void setNsm(String n) {

		nsm = n;
	}

	public String getNsm() {

		return nsm;
	}

	public void setFileData(String s) {

		fileData = s;
	}

	public String getFileData() {

		return fileData;
	}

	public String getPinDenomination() {

		return pinDenomination;
	}

	public String getPinAmount() {

		return pinAmount;
	}

	public String getPinExtra() {

		return pinExtra;
	}

	public void setSessionKey(String s) {

		sessionKey = s;
	}

	public void setTerminalCode(String s) {

		terminalCode = s;
	}

	public String getTerminalCode() {

		return terminalCode;
	}

	public void setCompanyCode(String s) {
		companyCode = s;
	}

	public String getCompanyCode() {
		return companyCode;
	}

	public void setCompanyFlag(String s) {
		companyFlag = s;
	}

	public void setTerminalId(String s) {
		terminalId = s;
	}

	public String getTerminalId() {
		return terminalId;
	}

	public void setUtk(String s) {
		utk = s;
	}

	public String getUtk() {
		return utk;
	}

	public void setUpk(String s) {
		upk = s;
	}

	public String getUpk() {
		return upk;
	}

	/**
	 * Builds the receipt text by joining one line per field that has a value. The pin line appears
	 * only when isVoucher is true. For example, with only amount "10.00" and transNum "123" set
	 * and isVoucher false, the result is "Amount: 10.00\nTransNum: 123\n". The order of lines is
	 * the order of the calls below.
	 */
	public String buildReceipt(boolean isVoucher) {
		return formatField("StatusDescription:", statusDescription)
       +  ((isVoucher) ? formatField("Pin:", pin) : "")
       +  formatField("Amount:", amount)
       +  formatField("TransNum:", transNum)
       +  formatField("Custom1:", custom1)
       +  formatField("Custom2:", custom2)
       +  formatField("PinSerial:", pinSerial)
       +  formatField("PinBatch:", pinBatch)
       +  formatField("ExpirtyDate:", expiryDate)
       +  formatField("MerchantId:", merchantId)
       +  formatField("Company:", company)
       +  formatField("CompanyCity:", companyCity)
       +  formatField("CompanyPhone:", companyPhone)
       +  formatField("CompanyDbaName:", companyDbaName)
       +  formatField("TransDate:", transDate)
       +  formatField("TransTime:", transTime)
       +  formatField("ProductVer:", productVersion)
       +  formatField("PromoVer:", promoVersion)
       +  formatField("SoftVer:", softVersion)
       +  formatField("InvoiceNumber:", invoiceNumber)
       +  formatField("NSM:", nsm)
       +  formatField("AuthCode:", authCode)
       +  formatField("new Balance:", newBalance);
	}

	/**
	 * Returns "label value" plus a newline, or an empty string when the value is null or empty, so
	 * unset fields add nothing. For example, ("Pin:", "4455") gives "Pin: 4455\n" and ("Pin:", "")
	 * gives "".
	 */
	private String formatField(String fieldName, String value) {
		String returnValue="";
			if (value!=null && value.length() >0) {
		
			returnValue = fieldName + " " +value+"\n";	
			}
		return returnValue;
	}

	/**
	 * Sets the listed strings to null and the four flags to false. pinAmount, pinDenomination,
	 * pinExtra and tipAmount are left as they are, and the values copied into VoucherScreen are
	 * not reset either.
	 */
	public void clear() {
        
        clientRef           = null;
        statusDescription   = null;
        receiptNote         = null;
        merchantId          = null;
        company             = null;
        companyCity         = null;
        companyPhone        = null;
        companyDbaName      = null;
        transDate           = null;
        transTime           = null;
        productVersion      = null;
        promoVersion        = null;
        softVersion         = null;
        invoiceNumber       = null;
        nsm                 = null;
        fileData            = null;
        pin                 = null;
        amount              = null;
        custom1             = null;
        custom2             = null;
        pinSerial           = null;
        pinBatch            = null;
        expiryDate          = null;
        transNum            = null;
        authCode            = null;
        newBalance          = null;
        sessionKey          = null;
        terminalCode        = null;
        companyCode         = null;
        companyFlag         = null;
        processCode         = null;
        clerkId             = null;
        
        // flags
        approved          = false;
        voided             = false;
        declined    	 = false;
        printed           = false;
        utk = null;
        upk = null;
        terminalId =null;
        // Asks the runtime to run garbage collection; the JVM may or may not collect anything at
        // this point.
        System.gc();

	}

}
