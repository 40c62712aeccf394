/*
 * Converts an Android bitmap into a one-bit raster byte block with an eight-byte command header in
 * front. toRasterBytes thresholds every pixel through toBinaryPixels. It then packs each row eight
 * pixels per byte, first pixel in the top bit, and pixelAt pads past the right edge with zeros.
 */
package com.f.d;

import android.graphics.Bitmap;

public class BitmapRaster {
	
	/**
	 * Transform bitmap into raster bytes data 
	 * */
	public static byte[] toRasterBytes(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Bytes per row, rounded up: width 200 gives 25 and width 201 gives 26.
		int rowBytes = (width - 1) / 8 + 1;

		byte[] raster = new byte[height * rowBytes + 8];
		// raster bit image command header, followed by row bytes and height
		raster[0] = (byte) 0x1d;
		raster[1] = (byte) 0x76;
		raster[2] = (byte) 0x30;
		raster[3] = (byte) 0x00;
		// Row bytes and height are each stored low byte first.
		raster[4] = (byte) rowBytes;
		raster[5] = (byte) (rowBytes >> 8);
		raster[6] = (byte) height;
		raster[7] = (byte) (height >> 8);
		
		int[] pixels = toBinaryPixels(bitmap);
        
        int ind=8;
        for(int i=0;i<height;i++){
        	for(int j=0;j<rowBytes;j++){
        		for(int k=0;k<8;k++){
        			byte p=pixelAt(pixels, j*8+k, i, width, height);
           			// Doubling and then adding shifts the earlier bits left and appends this
           			// pixel, so after eight steps the first pixel sits in the top bit.
           			raster[ind]+=raster[ind]+p;
        		}
        		ind++;
        	}
        }
        return raster;
	}
	
	protected static int[] toBinaryPixels(Bitmap bitmap){
		int[] pixels = new int[bitmap.getWidth()*bitmap.getHeight()];
		
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		for (int i = 0; i < pixels.length; i++) {
			int cr=(0xff0000 & pixels[i])>>16;
			int cg=(0xff00 & pixels[i])>>8;
			int cb=0xff & pixels[i];
			int gray = grayscale(cr, cg, cb);
        	// A gray value below 180 prints as 1: pure red gives 76 and so 1, while white gives
        	// 255 and so 0.
        	pixels[i]=(gray<180)?1:0; 
		}
		return pixels;
	}
	
	protected static byte pixelAt(int[] pixels, int x, int y, int width, int height){
		if (y<height && x<width){
			return (byte)pixels[x+y*width];
		}else{
			return (byte)0;
		}
	}
	
    private static int grayscale(int r, int g, int b) {
    	return (int) (0.299*r +0.587 *g+0.114*b);
    }
}
