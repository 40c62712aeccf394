package com.quavinor.simpay;

public class EcSoapClient extends ActivityHelper {

    // Static lookup tables used by the rest of the class
    public static String[][] stringTable = new String[7][3];
    static long[][] longTableA = new long[][]{};
    static long[][] feistelBoxLong = new long[][]{};
    static char[][] charTable = new char[][]{};
}
