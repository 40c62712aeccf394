package com.quavinor.simpay;
import android.os.PowerManager;
import java.util.ArrayList;

/**
 * Every field here is static, so each value is shared by all code in the process and lasts until
 * the process ends.
 */
public class ActivityHelper {
	/**
	 * Null until assigned, as are subMenuTable, AH_elg, AH_dlg and AH_myCharArray, so index these
	 * only after they are set.
	 */
	public static String[][] menuTable;
	// SOAP service endpoint
	public static String G_SERVICE_URL = "https://payment.example:2053/EcSoap";
	public static int AH_X;
	public static boolean statusFlag;
	public static int AH_Y;
	public static boolean optionFlag;
	public static boolean modeFlag;
	public static String AH_curColor = "";
	public static String AH_dateFmt = "";
	public static String AH_trideSC = "";
	public static int AH_SW_dpad;
	public static int AH_SW_nav;
	public static int AH_SW_reverb;
	public static int AH_activityManager;
	public static int AH_SW_scroller;
	public static int AH_eraserPaint;
	public static int AH_updatePaint;
	public static int AH_lastEntityZ;
	public static int AH_SW_pressed;
	public static int AH_prevTrGroup;
	public static int AH_checkFrame;
	public static String AHinitVars = "";
	public static int AH_insertRow;
	public static int AH_destRow;
	public static int AH_emptySlot;
	public static int AH_canAmpers;
	public static int AH_cntRows;
	public static int AH_ampKeyRow;
	private static boolean DF_pnum;
	private static String DF__Value = "";
	private static int A_C_IP;
	private static int B_C_IP;
	private static int C_C_IP;
	private static int D_C_IP;
	private static boolean G_pm;
	private static PowerManager.WakeLock AH_freshPoint;
	public static String AHoneTxn = "";
	public static String AH_curLine = "";
	public static String AH_soundOn = "";
	/**
	 * These hold a scheme, a port with its leading colon and a path with its leading slash, in the
	 * same form as G_SERVICE_URL.
	 */
	public static String G_logSW = "https://";
	public static String G_logPort = ":444";
	public static String G_rentUrl = "/EcSoap";
	/**
	 * Null until assigned, unlike the string fields that start as "".
	 */
	public static String G_softVer;
	public static String G_KeyName = "keybmp";
	public static String G_attachPN = "64039";
	/**
	 * 120000 is two minutes if read as milliseconds.
	 */
	public static long G_tranTimeout = 120000L;
	public static boolean K_unionOpen;
	public static byte[] G_nfcConfig;
	public static int G_dopId;
	/**
	 * These are the distinct values 1 to 5, so a new code must not reuse any of them.
	 */
	public static int G_breakWriteFile = 1;
	public static int G_BufferSize = 2;
	public static int G_DumblAttack = 3;
	public static int G_Buffer = 4;
	public static int G_InfoFile = 5;
	public static int AH_frms;
	public static String AH_curDeviceNo = "";
	public static boolean AH_doneLetters;
	public static String AH_allUuid = "";
	public static String AH_allName = "";
	/**
	 * The slots in these arrays of length 6, 6 and 7 start as null, not "", until each is
	 * assigned.
	 */
	public static String[] AH_typeDoc = new String[6];
	public static String[] AH_sysColorAnim = new String[6];
	public static String[] AH_sysDebPntSpn = new String[7];
	// Service icons
	public static int[] AH_champsMapPins = {R.drawable.vivo0, R.drawable.oi1,
			R.drawable.tim2, R.drawable.ciaro3, R.drawable.recaraga4,
			R.drawable.cartao5, R.drawable.nextel6,
			R.drawable.estita7, R.drawable.mobitel8,
			R.drawable.zumme9, R.drawable.addc10,
			R.drawable.afghan11, R.drawable.africa12,
			R.drawable.arab13, R.drawable.bangladesh14,
			R.drawable.duevoucher15, R.drawable.etisalatevoucher16,
			R.drawable.etisalattopup17, R.drawable.flydubai18,
			R.drawable.games19, R.drawable.india20,
			R.drawable.intdata21, R.drawable.inttopup22,
			R.drawable.pakistan23, R.drawable.philipines24,
			R.drawable.salik25, R.drawable.srilanka26,
			R.drawable.paybills27, R.drawable.du28,
			R.drawable.applaed29, R.drawable.appleitun30,
			R.drawable.appleusd31, R.drawable.eprepaid32,
			R.drawable.etopup33, R.drawable.ewasel34,
			R.drawable.googleplay35, R.drawable.eidd36,
			R.drawable.international37, R.drawable.nepal38,
			R.drawable.ecovoucher39, R.drawable.flexepin40,
			R.drawable.neosurf41, R.drawable.paysafecard42,
			R.drawable.mercurysport43, R.drawable.edm44,
			R.drawable.mcel45, R.drawable.movitel46,
			R.drawable.nowprepay47, R.drawable.startimes48,
			R.drawable.tdm49, R.drawable.vodacom50};
	/**
	 * Starts empty rather than null, so it can be added to without a null check.
	 */
	public static ArrayList<String> AH_allFmts = new ArrayList<>();
	public static String[] labelTexts = new String[7];
	public static String[][] subMenuTable;
	static long[][] AH_elg;
	static long[][] AH_dlg;
	static char[][] AH_myCharArray;
}
