/*
 * Loads the native "yuv" library once, when the class is first initialized, and hands out one
 * shared instance through getInstance. Callers reach four native methods through that instance;
 * each takes a source buffer, a destination buffer, a width, a height and a source stride.
 */
package com.elvalio.itelmobiledialer.libyuv;

public class LibyuvInterface{
    private static LibyuvInterface libyuvInterfaceObject=null;
    static{
        System.loadLibrary("yuv");
    }

    private LibyuvInterface(){}

    /**
     * This is synchronized so that two threads calling at the same time cannot both see null and
     * build two instances.
     */
    public static synchronized LibyuvInterface getInstance(){
        if(libyuvInterfaceObject==null){
            libyuvInterfaceObject=new LibyuvInterface();
        }
        return libyuvInterfaceObject;
    }

    public native void RotateBy90(byte[] src, byte[] dst, int width, int height, int srcStride);
    public native void RotateBy180(byte[] src, byte[] dst, int width, int height, int srcStride);
    public native void RotateBy270(byte[] src, byte[] dst, int width, int height, int srcStride);
    public native void RotateBy0(byte[] src, byte[] dst, int width, int height, int srcStride);
}
