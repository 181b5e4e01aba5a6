/*
 * Shows a rotating QR code in an ImageView by rescheduling itself on a Handler every QR_INTERVAL
 * milliseconds. A run with mCnt at zero or below draws a real code from the current 60-second TOTP
 * and the uid, then picks a random count of decoy runs. Each decoy run draws a random six-digit
 * value paired with a random string as long as the uid's bytes. DrawQR AES-encodes "otp_uid",
 * prefixes a two-hex-character check, wraps the result in brackets and renders it through ZXing.
 * The caller starts it by running or posting it; stop cancels the pending repost.
 */
package com.dranotia.android.skep.worker.util.certificate;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.widget.ImageView;

import com.dranotia.android.skep.worker.util.EncryptionData;
import com.dranotia.android.skep.worker.util.otp.TOTP;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.security.SecureRandom;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DynamicQR implements Runnable {

    public static final String QRCODE_RESULT= "QRCODE_RESULT";

    private String OTP_KEY;
    private Handler mHandler;

    private ErrorCorrectionLevel QR_ERROR_CORRECTION_LV = ErrorCorrectionLevel.L;
    private int QR_INTERVAL;
    private int QR_IMG_SIZE;
    private int QR_MIN_DUMMY;
    private int QR_MAX_DUMMY;
    private boolean is_base32;

    private ImageView mView;
    private String mData;
    private int mCnt    = 0;
    /**
     * One static generator shared by every instance, used for the decoy counts, the decoy contents
     * and the decoy check values.
     */
    private static SecureRandom rnd = new SecureRandom();


    /**
     * The shorter constructors fill in a 200 ms interval, a 256 px image, 1 to 5 decoys between
     * real codes, and a non-base32 key.
     */
    public DynamicQR(ImageView oImageView, String uid, String paramSeed){
        this(oImageView, uid, paramSeed, 200, 256, 1, 5, false);
    }
    public DynamicQR(ImageView oImageView, String uid, String paramSeed, boolean paramIsBASE32){
        this(oImageView, uid, paramSeed, 200, 256, 1, 5, paramIsBASE32);
    }
    public DynamicQR(ImageView oImageView, String uid, String paramSeed, int paramIntervalMilSec){
        this(oImageView, uid, paramSeed, paramIntervalMilSec, 256, 1, 5, false);
    }
    public DynamicQR(ImageView oImageView, String uid, String paramSeed, int paramIntervalMilSec, int paramImgSize){
        this(oImageView, uid, paramSeed, paramIntervalMilSec, paramImgSize, 1, 5, false);
    }
    public DynamicQR(ImageView oImageView, String uid, String paramSeed, int paramIntervalMilSec, int paramImgSize, int paramMinDummy){
        this(oImageView, uid, paramSeed, paramIntervalMilSec, paramImgSize, paramMinDummy, 5, false);
    }
    public DynamicQR(ImageView oImageView, String uid, String paramSeed, int paramIntervalMilSec, int paramImgSize, int paramMinDummy, int paramMaxDummy, boolean paramIsBASE32){
        mView       = oImageView;
        mData       = uid;
        OTP_KEY     = paramSeed;

        QR_INTERVAL     = paramIntervalMilSec;
        QR_IMG_SIZE     = paramImgSize;
        QR_MIN_DUMMY    = paramMinDummy;
        QR_MAX_DUMMY    = paramMaxDummy;
        is_base32       = paramIsBASE32;

        // The no-argument Handler binds to the Looper of the constructing thread, so every
        // scheduled run, including its ImageView update, executes on that thread.
        mHandler = new Handler();
    }

    private static final long TIMESTEP = 60;
    @Override
    public void run() {
        boolean isRealOTP = false;
        String  OTPStr;

        try{
            isRunning = true;
            // mCnt starts at 0, so the first run draws a real code.
            if( mCnt <= 0 ){
                isRealOTP   = true;
                OTPStr = TOTP.key(OTP_KEY, is_base32)
                        .timeStep(TimeUnit.SECONDS.toMillis(TIMESTEP))
                        .digits(6)
                        .hmacSha1()
                        .build()
                        .value();

                DrawQR(isRealOTP, OTPStr, mData);
                // With the defaults, 1 to 5 decoy runs follow each real code, so at 200 ms a real
                // code reappears every 0.4 to 1.2 seconds.
                mCnt    = randomInt(QR_MIN_DUMMY, QR_MAX_DUMMY);
            }else{
                mCnt--;
                DrawQR(isRealOTP, dummyOtp(6), randomString(mData.getBytes().length));
            }
        }finally{
            // Reposts even when an exception leaves the try block, so the rotation keeps going
            // until stop is called.
            mHandler.postDelayed(this, QR_INTERVAL);
        }
    }

    public boolean isRunning = false;
    public void stop(){
        mHandler.removeCallbacks(this);
        isRunning = false;
    }

    private void DrawQR(boolean isRealOTP, String otp, String uuid){
        String fullOtp = "";
        String enc = "";
        try{
            fullOtp = otp + "_" + uuid;
            enc = EncryptionData.encode_AES256(fullOtp);
        }catch(Exception e) {
            e.getMessage();
        }

        String s_md5 = "";
        // A real code's check is the first two MD5 hex characters, uppercased, of the encrypted
        // text when is_base32 is set and of the plain "otp_uid" otherwise.
        if( isRealOTP ){
            if( is_base32 )
                s_md5 = "[" + md5_2(enc) + "_";
            else
                s_md5 = "[" + md5_2(fullOtp) + "_";
        }else{
            // 더미 QR은 랜덤 체크값 사용
            s_md5 = "[" + md5_2rand("aa") + "_";
        }

        // The line separator is used as a regex to strip line breaks from the encoded text. If
        // encryption threw, enc is still empty and the payload is just the check value in
        // brackets.
        fullOtp = enc.replaceAll(System.getProperty("line.separator"), "");
        fullOtp = s_md5 + fullOtp + "]";

        try {
            Bitmap bitmap = generateQrCode(fullOtp);
            if (bitmap != null) mView.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    /**
     * Encodes a square QR_IMG_SIZE image with a 2-module margin and low error correction, then
     * maps each module to a black or white RGB_565 pixel.
     */
    private Bitmap generateQrCode(String myCodeText) throws WriterException {

        Map<EncodeHintType, Object> hintMap = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);

        hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hintMap.put(EncodeHintType.ERROR_CORRECTION, QR_ERROR_CORRECTION_LV);
        hintMap.put(EncodeHintType.MARGIN, 2); /* default = 4 */

        QRCodeWriter writer = new QRCodeWriter();

        BitMatrix bitMatrix = writer.encode(myCodeText, BarcodeFormat.QR_CODE, QR_IMG_SIZE, QR_IMG_SIZE, hintMap);
        int width = bitMatrix.getWidth();
        int height = bitMatrix.getWidth();
        int[] pixels = new int[width * height];

        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    };

    private String md5_2(final String s) {
        return EncryptionData.encode_MD5(s).substring(0, 2).toUpperCase();
    }
    /**
     * Makes a decoy check value in the same two-hex format. Example: a prefix "fe" decodes to 254,
     * adding 5 gives 259, and masking with 0xFF yields "03".
     */
    private String md5_2rand(final String s) {
        String sMD5_2= EncryptionData.encode_MD5(s).substring(0, 2);

        Integer iMD5 = Integer.decode("0x" + sMD5_2);

        iMD5    = iMD5 + randomInt(1, 10);

        sMD5_2  = String.format("%02X",  iMD5 & 0xFF);

        return sMD5_2;
    }

    private static final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    public static String randomString( int len ){
        StringBuilder sb = new StringBuilder( len );
        for( int i = 0; i < len; i++ )
            sb.append( AB.charAt( rnd.nextInt(AB.length()) ) );
        return sb.toString();
    }

    /**
     * Returns a value from min to max inclusive. max must be at least min, because nextInt rejects
     * a bound of zero or less.
     */
    private int randomInt(int min, int max) {
        int range = (max - min) + 1;
        return rnd.nextInt(range) + min;
    }

    static final String NU = "0123456789";
    public static String dummyOtp( int len ){
        StringBuilder sb = new StringBuilder( len );
        for( int i = 0; i < len; i++ )
            sb.append( NU.charAt( rnd.nextInt(NU.length()) ) );
        return sb.toString();
    }

    /**
     * Computes a six-digit HMAC-SHA1 TOTP over 60-second steps from OTP_KEY, using the
     * one-argument key overload instead of passing is_base32.
     */
    public String getOTP(){
        return TOTP.key(OTP_KEY)
                .timeStep(TimeUnit.SECONDS.toMillis(TIMESTEP))
                .digits(6)
                .hmacSha1()
                .build()
                .value();
    }
}
