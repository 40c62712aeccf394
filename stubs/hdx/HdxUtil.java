// Stand-in for the POS board's hdx.HdxUtil (JNI GPIO / UART switch): keeps the selected serial function and the
// printer power state so a test can read them; printerPort is the tty the board's printer is wired to.
package hdx;

public class HdxUtil {

	public static int serialFunction;
	public static int printerPower;
	public static String printerPort = "/dev/ttyS1";

	public static void SwitchSerialFunction(int function) {
		serialFunction = function;
	}

	public static void SetPrinterPower(int on) {
		printerPower = on;
	}

	public static String GetPrinterPort() {
		return printerPort;
	}
}
