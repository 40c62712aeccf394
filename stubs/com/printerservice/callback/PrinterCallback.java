// Stand-in for the built-in printer service SDK's com.printerservice.callback.PrinterCallback: how the service
// reports the outcome of a print job.
package com.printerservice.callback;

public interface PrinterCallback {

	void onRunResult(boolean success);

	void onReturnString(String result);

	void onRaiseException(int code, String msg);
}
