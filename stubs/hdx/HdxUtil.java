// Stand-in for the POS board's hdx.HdxUtil (JNI GPIO / UART switch): switching does nothing here;
// the board's printer is wired to /dev/ttyS1.
package hdx;

public class HdxUtil {

	public static void SwitchSerialFunction(int function) {
	}

	public static void SetPrinterPower(int on) {
	}

	public static String GetPrinterPort() {
		return "/dev/ttyS1";
	}
}
