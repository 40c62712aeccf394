// Stand-in for the card-reader SDK's EMVResponse: the host's answer to an online EMV request
// (the project only names the type).
package com.symevan.emv;

public class EMVResponse {
}
