/*
 * Gives static getters for generated resource ids: a layout, three view ids and two drawables, all
 * read from R.
 */
package com.g5e.pilotbr2;

public class ResPack {

    public static final int KEY1 = 0xC8DF4;
    public static final int[] KEY2 = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    
    /**
     * Layout used for the crash handler screen, with the report, close and forget ids below.
     */
    public static int getLayoutCrashhandler() {
    	return R.layout.crashhandler;
    }
    
    public static int getIdReport() {
    	return R.id.report;
    }
    public static int getIdClose() {
    	return R.id.close;
    }    
    public static int getIdForget() {
    	return R.id.forget;
    }    
    
    public static int getDrawableSplashG5() {
		return R.drawable.splash_g5;
	}

	public static int getDrawableSplash1cwireless() {
		return R.drawable.splash_1cwireless;
	}
    
 }
