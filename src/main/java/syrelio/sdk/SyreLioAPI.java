package syrelio.sdk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Environment;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;

/**
 * This class provides the SyreLio device API.
 * Including control of the device hardware, video stream handling, thermal
 * image processing and temperature values processing.
 */
public class SyreLioAPI implements DeviceIF_Callback{
	
	/** Android context, RenderScript scripts, device interface and UI callback */
	private Context context;
	private RenderScript renderScript;
	private ThermScript thermScript;
	private ColorScript colorScript;
	private DeviceIF device;
	private SyreLioAPI_Callback callback;
	
	/** Version of SyreLio API library */
	public static final String API_VERSION = "1.1.5";
	
	/** BPR handling */
	private BprController bpr;

	
	/** Full 16-bit value range */
	private static final int byteRange = 256 *256;
	/** Half of the 16-bit value range */
	private static final int halfByteRange = 128 * 256;
	
	/** Temperature offset value */
	private static final int minTempOffset = -5000;
	/** Offset between temperature values and 16-bit processing values */
	private static final int rawTempOffset = 27767;
	/** Default blend factor of Enhanced mode */
	private static final float defaultDelta = 0.05f;
	/** Color palette size */
	private static final int paletteSize = 256;
	
	/** Thermal image width in pixels */
	private static final int frameWidth = 384;
		
	/** Thermal image height in pixels */
	private static final int frameHeight = 288;

	/** Raw frame length in bytes */
	private static final int rawFrameLength = 221696;

	/** Spotter threshold maximum */
	public static final int icTHRESHOLD_MAX = 20000;
	/** Spotter threshold minimum */
	public static final int icTHRESHOLD_MIN = -2000;
	
	/** Base directory of SyreLio service on Android device */
	public static final String mSyrelioPath = Environment.getExternalStorageDirectory().getPath() + "/SyreLio";
	
	/** Directory of coefficient files */
	private static String captureDirectory = mSyrelioPath + "/No/NUC";
	
	/** Enumeration of temperature levels handled by API Temperature levels functionality */
	private enum TempLevel { NV, LOW, MED, HIGH }
	/** Data of unit's hardware version, firmware version, etc.. */
	private static DeviceData deviceData; 
	
	/** Application assets */
	private AssetManager assets;

	/** RenderScript memory management constructs */
	private Allocation rawInput;
	private Allocation thermOutput;
	private Allocation filteredTemp;
	private Allocation tempColor;
	private Allocation outputBitmapAlloc;
	private Allocation indexAlloc;
	private Allocation coeff3;
	private Allocation coeff2;
	private Allocation coeff1;
	private Allocation coeff4;
	private Allocation coeff5;
	private Allocation coeff6;
	private Allocation coeff7;
	private Allocation coeff8;
	private Allocation coeff9;

	/** Temperature threshold values for automatic temperature level change functionality */
	private float medLowThreshold;
	private float lowMedThreshold;
	private float highMedThreshold;
	private float medHighThreshold;
	
	/** Calibration completed flag */
	private boolean calibrationDone;

	/* Header strings of the 0.bin file */
	private static String headerVersion;
	private static String headerSerial; 
	private static String headerDescription;
	private static String headerCode;
	
	/** Calibration values */
	private double calibA;
	private double calibB;
	private double alphaTemp;
	private double alphaAvg;
	private double settleMinutes;
	private float stableDelta;
	private float stableTolerance;
	private double settleTime;
	private double trendDelta;
	private int stableCount;
	private int stableCountLimit;
	
	private Allocation byteMapAlloc;
	private Allocation paletteAlloc;
	private Allocation coeff10;
	private Allocation coeff11;
	
	private int[] badPixelIndices;
	
	/** Basic thermal files coefficient maps */
	private String[] basicFileNames = new String[] {"7.bin","5.bin","6.bin","2.bin","3.bin","4.bin","8.bin","9.bin","10.bin","1.bin"};
	
	/** Advanced thermal files coefficient maps, in low, med and high groups */
	private String[] fileNames = new String[] {"7.bin","5.bin","6.bin","2.bin","3.bin","4.bin","8.bin","9.bin","10.bin","1.bin",
			"0.bin",
			"2a.bin","2b.bin","2c.bin",
			"3a.bin","3b.bin","3c.bin",
			"4a.bin","4b.bin","4c.bin",
			"5a.bin","5b.bin","5c.bin",
			"6a.bin","6b.bin","6c.bin",
			"7a.bin","7b.bin","7c.bin",
			"18a.bin","18b.bin","18c.bin",
			"19a.bin","19b.bin","19c.bin",
			"20a.bin","20b.bin","20c.bin",
			"21a.bin","21b.bin","21c.bin",
			"22a.bin","22b.bin","22c.bin"};

	/** Temperature level currently being handled by API */
	private TempLevel tempLevel = TempLevel.NV;
	
	/** Byte map produced by frame processing */
	private byte[] byteMap;
	
	/** Palettes cache */
	private int[] grayPalette;
	private int[] ironPalette;
	
	/** Device diagnostic information */
	private int hardwareNumber;
	private int firmwareNumber;
	private int serialNumber = 0xDEADBEEF;
	
	private float blendFactor = defaultDelta;
	
	/* AutoMin/Max input flags */
	boolean autoMinFlag = true;
	boolean autoMaxFlag = true;
	
	/** Automatic temperature spotter threshold indicator */
	public final int ciAUTO_TEMP_INDICATOR = Integer.MIN_VALUE;
	private final int autoLimit = Integer.MIN_VALUE;
	private int maxOverride = Integer.MIN_VALUE;
	private int minOverride = Integer.MIN_VALUE;
	
	/** Current palette temperature values array lookup table */
	private int[] tempLut = new int[paletteSize];
	/** Current palette colors array lookup table */
	private int[] colorLut = new int[paletteSize];
	
	/** Currently displayed dynamic palette */
	private int[] dynamicPalette = new int[paletteSize];

	/** Critical section */
	private Object connectLock = new Object();
	
	/** Indicates that proper device data has been loaded */
	private boolean videoReady=false;
	/** Indicates that video was started */
	private boolean videoStarted=false;
		
	/** Device and phone information for device data requests */
	private ClientRequest clientRequest;
	

	/** Loads native image processing library */
	static {
		System.loadLibrary("ipthermapp");
	}
	
	/** Native: computes a configuration value from the raw frame. */
	private native short Func1(byte[] inpImage, int size, int width, int height, short value);
	/** Native: replaces the listed bad pixels. */
	private native int Func2(int[] inpImage, int[] badPixels, int size, int width, int height, int length, int refValue);
	/** Native: processes the thermal frame. */
	private native int Func3(short[] inpImage, short[] outImage, byte[] output, int width, int height, int length, float delta, int[] tempRange, int[] tempLUT, int[] colorLUT, float ignoringRatio, boolean autoMin, boolean autoMax);
	/** Native: applies palette colors on the thermal frame. */
	private native void Func4(int[] index);
	/** Native: computes a value. */
	private native float Func5();
	/** Native: sets calibration parameters. */
	private native void Func6(double paramLow, double paramHigh, double ambientOffset);
	
	/* Calibration parameters */
	private double ambientOffset = 0.0;
	private double paramLow = 0.0;
	private double paramHigh = 0.0;
	private short[] shortParams = new short[3];
	private double[] doubleParams = new double[3];
	private float[] floatParams = new float[5];
		
	// Additional variables
	private short calibrationType=0;
	private int fileRevision;
	private int deviceType=0;
	
	private Coloring_Mode coloringMode = Coloring_Mode.Normal;
	
	private int threshold = 2500;
	private double[] calibCoefs;
	private double[] tempCoefs;
	private boolean modeChanged=false;
	private final double sampleWeight = 0.75;
	private final double unsetMarker = Double.MIN_VALUE;
	private double lastDelta = unsetMarker;
	private double lastTrend = unsetMarker;
	private short warmupCount = 0;
	private double tempEstimate = 0.0;
	private double prevTempEstimate = 0.0;
	private double avgEstimate = 0.0;
	private short shutterState = 1;
	private float deltaTemp=0f;
	private float ignoringRatio = 0f;
	private long startTime, nowTime;
	private long lastCheckTime;
	private long tempPow;
	private double previousAvg;
	private long stableTime=0;
	
	/* Buffers */
	private int[] frameBuffer;
	private short[] filteredBuffer;
	private short[] temperatureBuffer;
	private short[] rawTemps;
	private byte[] configBytes;
	private int[] rangeBounds;
	private int referenceIndex;
	private int counter=0;
	private ConfigTable config;
	private Bitmap frameBitmap;
	private Bitmap backBitmap;
	
	
	/** Thermal image width in pixels */
	public int GetWidth() { return frameWidth; }
	/** Thermal image height in pixels */
	public int GetHeight() { return frameHeight; }
	
	/**
	 * SyreLioAPI instance constructor. Should be called first in order to start API functionality.
	 * 
	 * @param context Android context. Required to access external Android services.
	 */
	public SyreLioAPI(Context context) 
	{
		/* Input image buffer */
		frameBuffer = new int[frameWidth * frameHeight];
		filteredBuffer = new short[frameWidth * frameHeight];
		temperatureBuffer = new short[frameWidth * frameHeight];
		rangeBounds = new int[3];		
		/* Default temperature calculation calibration parameters */
		calibCoefs = new double[2];
		tempCoefs = new double[6];
		config = new ConfigTable();
		// rawTemps and configBytes are sized once here from the configuration length, and later
		// changes to that entry do not resize them.
		rawTemps = new short[config.values[config.sizeIndex()]/2];
		configBytes = new byte[config.values[config.sizeIndex()]];
		
		/** RenderScript initialization */
		this.context = context;
		renderScript = RenderScript.create( context );
		thermScript = new ThermScript(renderScript);
        colorScript = new ColorScript(renderScript);
        
        /** Default external storage and UI callback functionality initialization */
        assets = context.getAssets();
        // The context must implement SyreLioAPI_Callback, or this cast throws ClassCastException.
        callback = (SyreLioAPI_Callback) context;
        
        /** Default UI color palletes initialization */
        grayPalette = new int[paletteSize];
        ironPalette = new int[paletteSize];
        byteMap =  new byte[byteRange];
        device = new DeviceIF(this);
        // Gray puts i in all three channels. In iron, red rises with i, blue falls and green dips
        // in the middle. i = 0 gives (0, 255, 255), i = 128 gives (128, 1, 127) since 128*127 >> 6
        // = 254, and i = 255 gives (255, 255, 0).
        for (int i = 0; i < paletteSize; ++i) {
            grayPalette[i] = (255 << 24) | (i << 16) | (i << 8) | (i << 0);
        	ironPalette[i] = (255 << 24) | (i << 16) | (255 - ((i * (255 - i)) >> 6) << 8) | ((255 - i) << 0);
        }
        (new File(mSyrelioPath)).mkdir();
	}
	
	/**
	 * Computes a configuration value from the raw frame.
	 */
	private short computeShortValue(byte[] raw, int size, int width, int height, short value)
	{
		return Func1(raw, size, width, height, value);
	}
	
	/**
	 * Replaces the listed bad pixels of the frame.
	 */
	private int replaceBadPixels(int[] inpImage, int[] badPixels, int size, int width, int height, int length, int refValue)
	{
		return Func2(inpImage, badPixels, size, width, height, length, refValue);
	}
	
	/**
	 * Processes the thermal frame into the byte map and the palette tables.
	 */
	private int processFrame(short[] inpImage, short[] outImage, byte[] output, int width, int height, int length, float delta, int[] tempRange, int[] tempLUT, int[] colorLUT, float ignoringRatio, boolean autoMin, boolean autoMax)
	{
		return Func3(inpImage, outImage, output, width, height, length, delta, tempRange, tempLUT, colorLUT, ignoringRatio, autoMin, autoMax);
	}
	
	/**
	 * Applies palette colors on the thermal frame.
	 * 
	 * @param index Pixel indices.
	 */
	private void applyColors(int[] index)
	{
		Func4(index);
	}
	
	private float computeNativeValue()
	{
		return Func5();
	}
	
	private void setNativeParams(double paramLow, double paramHigh, double ambientOffset)
	{
		Func6(paramLow, paramHigh, ambientOffset);
	}
	
	/**
	 * Send processed frame via Android callback interface.
	 */
	private void notifyBitmapFrame()
	{
		callback.OnFrameGetSyreLioBMP(frameBitmap, rangeBounds);
	}
	
	
	/**
	 * Send processed temperatures via Android callback interface.
	 *
	 * @param raw temperature values of the frame.
	 */
	private void notifyTemperatureFrame(int[] raw,  int width, int height)
	{		
		callback.OnFrameGetSyreLioTemperatures(raw, width, height);
	}
	
	/**
	 * Sends configuration bytes to device. Device state depends on the input byte array.
	 */
	private void sendConfiguration()
	{
		// The entry at sizeIndex holds the configuration length in bytes, and half of it is the
		// count of 16-bit entries sent.
		int paramCount = config.values[config.sizeIndex()]/2;
		packShortsToBytes(config.values, configBytes, paramCount);
		device.SetConfiguration(configBytes);
	}
	
	/**
	 * Packs given shorts into little-endian bytes
	 * 
	 * @param data array of two byte elements
	 * @param bytes array to be filled with packed bytes
	 * @param nShorts number of two byte elements in data
	 */
	private void packShortsToBytes(short[] data, byte[] bytes, int nShorts)
	{
		// When the count does not fit either array, nothing is packed and configBytes keeps its
		// previous contents, which are then sent anyway. For example, -2 (0xFFFE) packs as FE FF.
		if( bytes != null && data != null && 2*nShorts<=bytes.length && nShorts<=data.length )
		{
			for(int iShort=0, iByte=0; iShort<nShorts; ++iShort)
			{
				int i = data[iShort];
				bytes[iByte++] = (byte)((i >> 0)&0xff);
				bytes[iByte++] = (byte)((i >> 8)&0xff);
			}
		}
	}

	/**
	 * Unpacks little-endian bytes into two byte elements
	 * 
	 * @param data data byte array
	 * @param shorts array to be filled with two byte elements
	 * @param nShorts number of two byte elements 
	 */
	private void unpackBytesToShorts(byte[] data, short[] shorts, int nShorts)
	{
		// Bytes 34 12 unpack to 0x1234. An out-of-range count leaves shorts unchanged.
		if(data != null && shorts != null && 2*nShorts<=data.length && nShorts<=shorts.length)
		{
			for(int iShort=0, iByte=0; iShort<nShorts; ++iShort, iByte += 2)
			{
				shorts[iShort] = (short) (
									  (((short) ((data[iByte + 1]&0xff)<<8)))
									| ((short) ((data[iByte]&0xff)<< 0))
								 );
			}
		}
	}
	
	/**
	 * Performs processing of a raw frame received from the device.
	 */
	private void processRawFrame(byte[] raw)
	{
		if(null == raw)
			return;
		float delta = blendFactor;
		
		short configSize = config.values[config.sizeIndex()];
		unpackBytesToShorts(raw, rawTemps, configSize/2);
		int addPattern = 0;

		if(IsThDevice())
		{
			if( this.getCalibrationType()==1 )
			{
				// A blend factor of zero is how SetMode marks Thermography. Only then are the
				// temperature estimates and the shutter state updated.
				if(0.0f == delta)
				{
					addPattern = 1;
						
					calibrationDone = true;
						
					prevTempEstimate = tempEstimate;
					tempEstimate = calibCoefs[0] + calibCoefs[1]*rawTemps[15];
						
					// Smoothing starts only after more than 10 frames since warmupCount was last
					// reset, so the first frames after a mode switch use unsmoothed values.
					if(alphaTemp > 0 && warmupCount > 10)
						tempEstimate = alphaTemp*prevTempEstimate + (1-alphaTemp)*tempEstimate;
						
					// avgEstimate is a fifth-degree polynomial in rawTemps[14]. With x = 2 it is
					// c0 + 2c1 + 4c2 + 8c3 + 16c4 + 32c5. The powers are kept in a long, and the
					// fifth power of a value above about 6208 in magnitude no longer fits and
					// wraps.
					tempPow = rawTemps[14];
					previousAvg = avgEstimate;
					avgEstimate = tempCoefs[0];
					for(int i=1; i<6; i++)
					{
						avgEstimate += tempCoefs[i]*tempPow;
						tempPow *= rawTemps[14];
					}
						
					if(alphaAvg > 0 && warmupCount > 10)
					{
						avgEstimate = alphaAvg*previousAvg + (1-alphaAvg)*avgEstimate;
					}
						
					// warmupCount stops at 11, which keeps the "> 10" tests true. SetMode sets it
					// back to 0 on entering Thermography.
					if(warmupCount < 11)
						warmupCount++;
						
					deltaTemp = (float)(avgEstimate - tempEstimate);
	
					// shutterState starts at 1, and this class never sets it back once it drops to
					// 0. From then on deltaTemp is forced to 0 on every frame.
					if(1 == shutterState)
					{
						nowTime = System.nanoTime();						
						long elapsedMinutes = TimeUnit.MINUTES.convert(nowTime - startTime, TimeUnit.NANOSECONDS);
						// settleTime is in nanoseconds (converted in loadHeader), so the checks
						// below run at most once per settle period rather than on every frame. The
						// state drops to 0 when the whole minutes elapsed since allocateBuffers
						// reach settleMinutes, or when the temperature gap exceeds stableDelta.
						if( nowTime - lastCheckTime > settleTime)
						{
							lastCheckTime = nowTime;
							if( settleMinutes <= elapsedMinutes || Math.abs(deltaTemp) > stableDelta )
							{
								shutterState = 0;
								stableTime = elapsedMinutes;
							}
							// unsetMarker is the smallest positive double and stands for "no
							// sample yet". The first check only records lastDelta. The second
							// records a raw trend and clears stableCount. Only the third check
							// onward counts stable trends.
							if(lastDelta != unsetMarker)
							{
								trendDelta = deltaTemp - lastDelta;
								if(lastTrend != unsetMarker)
								{
									// Exponential smoothing gives the old trend a weight of 0.75:
									// an old trend of 0.02 and a new one of 0.0 give 0.015.
									trendDelta = sampleWeight*lastTrend + (1 - sampleWeight)*trendDelta;
									if( Math.abs(trendDelta) < stableTolerance)
										stableCount++;
									else
										stableCount = 0;
									
									// stableCountLimit is 3 for header revisions up to 1 and 1
									// otherwise, as set in loadHeader.
									if( stableCount >= stableCountLimit)
									{
										shutterState = 0;
										stableTime = elapsedMinutes;
									}
								}
								else
								{
									stableCount = 0;
								}
								lastTrend = trendDelta;
							}
							lastDelta = deltaTemp;
						}
					}
					else
						deltaTemp = 0f;
				}
				else
				{
					calibrationDone=false;
				}
				updateTempLevel(calibrationDone, avgEstimate);
			}
		}
		
		// A nonzero ambientOffset makes every frame recompute config entry 18 from the raw frame,
		// seeded with its current value, and resend the whole configuration to the device.
		if( 0 != ambientOffset)
		{
			config.values[18] = computeShortValue(raw, configSize/2, frameWidth, frameHeight, config.values[18]);
			sendConfiguration();
		}
		
		rawInput.copyFrom(raw);
		
		// Short operands promote to int, and the square is at most 32768 squared, 2^30, so it
		// fits.
		thermScript.setRawTemp15(rawTemps[15]);
		thermScript.setRawTemp18(rawTemps[18]);
		thermScript.setRawTemp15Squared(rawTemps[15]*rawTemps[15]);
		thermScript.setRawTemp18Squared(rawTemps[18]*rawTemps[18]);
		if(IsThDevice())
			thermScript.setThDevice((short)(1));
		else
			thermScript.setThDevice((short)(0));
		thermScript.setAddPattern((short)(addPattern));
		thermScript.setDeltaTemp(deltaTemp);
		thermScript.setFloatParam0(floatParams[0]);
		thermScript.setFloatParam1(floatParams[1]);
		thermScript.setFloatParam2(floatParams[2]);
		thermScript.setFloatParam3(floatParams[3]);
		thermScript.setFloatParam4(floatParams[4]);
		thermScript.setShutterState(shutterState);
		thermScript.processPixels(indexAlloc);
		thermOutput.copyTo(frameBuffer);
		
		// The last argument is the value of the reference pixel found by findUnitIndex.
		replaceBadPixels(frameBuffer, badPixelIndices, badPixelIndices.length, frameWidth, frameHeight, byteRange, frameBuffer[referenceIndex]);
		notifyTemperatureFrame(frameBuffer, frameWidth, frameHeight);
		
		// The full range is used only while neither override has ever been set. SetTmaxTmin never
		// writes Integer.MIN_VALUE back, so after one manual value this branch is not taken again.
		if( Integer.MIN_VALUE == maxOverride && Integer.MIN_VALUE == minOverride)
		{
			// Bounds go to native code shifted into the signed 16-bit domain and are shifted back
			// afterwards. Shifting -32768 and 32768 back gives -5001 and 60535.
			rangeBounds[0] = -halfByteRange;
			rangeBounds[1] = halfByteRange;
			rangeBounds[2] = clampRaw(threshold);
			
			processFrame(filteredBuffer, convertToShortTemperatures(frameBuffer), byteMap, frameWidth, frameHeight, byteRange, delta, rangeBounds, tempLut, colorLut, ignoringRatio, autoMinFlag, autoMaxFlag);
			
			rangeBounds[0] = toRawTemperature(rangeBounds[0]);
			rangeBounds[1] = toRawTemperature(rangeBounds[1]);
		}
		else
		{
			rangeBounds[0] = clampRaw(minOverride);
			rangeBounds[1] = clampRaw(maxOverride);
			rangeBounds[2] = clampRaw(threshold);
			
			processFrame(filteredBuffer, convertToShortTemperatures(frameBuffer), byteMap, frameWidth, frameHeight, byteRange, delta, rangeBounds, tempLut, colorLut, ignoringRatio, autoMinFlag, autoMaxFlag);

			rangeBounds[0] = toRawTemperature(rangeBounds[0]);
			rangeBounds[1] = toRawTemperature(rangeBounds[1]);
		}
		
		filteredTemp.copyFrom(filteredBuffer);
		tempColor.copyFrom(frameBuffer);	
		byteMapAlloc.copyFrom(byteMap);
		
		// colorScript receives Spotter as mode 1 and Normal as 0.
		int mode=0;
		switch (this.coloringMode) {
        	case Normal:
        		mode = 0;
        		break;
        	case Spotter:
        		mode = 1;
        		break;
        }	
		
		// colorScript receives the threshold unshifted, while rangeBounds[2] holds it minus
		// rawTempOffset.
		colorScript.configure(halfByteRange, mode, threshold, frameHeight, frameWidth);
		colorScript.colorPixels(indexAlloc);
		outputBitmapAlloc.copyTo(backBitmap);
		
		// The palette is copied element by element so the array returned by GetDynamicPalette
		// keeps its identity. Its contents change on every frame.
		for( int j=0; j<paletteSize; j++)
		{
			dynamicPalette[j] = tempLut[j];
		}
		
		// Frames are drawn into backBitmap and then swapped, so the bitmap handed to the callback
		// is never the one being written. The callback's bitmap becomes the back buffer for the
		// next frame, so a receiver must be done with it before the next frame is processed.
		Bitmap tmp = backBitmap;
		backBitmap=frameBitmap;
		frameBitmap=tmp;
	
		notifyBitmapFrame();

	}
	
	/**
	 * Shifts a temperature value into the signed 16-bit processing domain, so 2500 becomes -25267.
	 * Only the upper end is capped, at 32767, which inputs above 60534 reach.
	 */
	private int clampRaw(int value)
	{
		int rawValue = value - rawTempOffset;
		if (rawValue > Short.MAX_VALUE) {
			rawValue = Short.MAX_VALUE;
		}
		return rawValue;
	}

	/**
	 * Inverse of clampRaw for values it did not cap.
	 */
	private int toRawTemperature(int value) {
		return value + rawTempOffset;
	}

	/**
	 * Applies the same shift as clampRaw to each pixel, writing into the shared temperatureBuffer;
	 * 30267 becomes 2500. Values below -5001 are not capped and wrap in the short cast.
	 */
	private short[] convertToShortTemperatures(int[] src) {
		for (int i = 0; i < temperatureBuffer.length; i++) {
			int tempValue = src[i] - rawTempOffset;
			if (tempValue > Short.MAX_VALUE)
				tempValue = Short.MAX_VALUE;
			temperatureBuffer[i] = (short) tempValue;
		}
		return temperatureBuffer;
	}
	
	/**
	 * Allocates RenderScript buffers and loads header and calibration.
	 */
	@SuppressWarnings("deprecation")
	private void allocateBuffers() throws Exception
	{
		// Reference times for shutter stability checks
		
		startTime=System.nanoTime();
		lastCheckTime=System.nanoTime();

		// indexAlloc holds 0 to N-1 so kernels launched over it receive each pixel's position.
		final int vectorLength = frameWidth*frameHeight;
		int[] indexArray = new int[vectorLength];
        for(int i=0; i<vectorLength;i++)
        {
        	indexArray[i]=i;
		}

		// RenderScript memory management definitions
		indexAlloc = Allocation.createSized(
                renderScript, Element.I32(renderScript), vectorLength);
        indexAlloc.copyFrom(indexArray);
        
		// 221696 bytes, 512 more than 384 x 288 16-bit pixels.
		rawInput = Allocation.createSized(
                renderScript, Element.U8(renderScript), rawFrameLength );
		
		thermOutput = Allocation.createSized(
                renderScript, Element.I32(renderScript), vectorLength );
		thermScript.bindOutput(thermOutput);
		thermScript.bindRawInput(rawInput);
						
		// Load header and calibration
		loadHeader();

		// Must follow loadHeader, whose calibration type selects the coefficient file format.
		loadCalibration();
		videoReady = false;
	
		thermScript.setParamCount(config.values[config.sizeIndex()]/2);
		
		frameBitmap = Bitmap.createBitmap( frameWidth, frameHeight, Bitmap.Config.ARGB_8888 );
		backBitmap = Bitmap.createBitmap( frameWidth, frameHeight, Bitmap.Config.ARGB_8888 );
		
		// At device level this will create as much as needed memory for the specified bitmap
		outputBitmapAlloc = Allocation.createFromBitmap
				( renderScript, frameBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT );
		
		colorScript.bindOutputBitmap(outputBitmapAlloc);
		
		// Create palette
		paletteAlloc = Allocation.createFromBitmap
				( renderScript, Bitmap.createBitmap(grayPalette, paletteSize, 1, Bitmap.Config.ARGB_8888),
				  Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT );
		
		colorScript.bindPalette(paletteAlloc);
		
		// SetMode writes to paletteAlloc, so it has to come after that allocation.
		this.SetMode( Mode.Enhanced, null, Coloring_Mode.Normal );
		
		filteredTemp = Allocation.createSized(
                renderScript, Element.I16(renderScript), vectorLength );
		colorScript.bindFilteredTemps(filteredTemp);
		
		tempColor = Allocation.createSized(
                renderScript, Element.I32(renderScript), vectorLength );
		colorScript.bindTemperatures(tempColor);
		
		byteMapAlloc = Allocation.createSized(
                renderScript, Element.U8(renderScript), byteRange );
		colorScript.bindByteMap(byteMapAlloc);
	}
	
	/**
	 * Scans only the first height rows, testing element i, the first element of row i and the
	 * diagonal element i*width+i for a value of exactly 1. Returns 0 when nothing matches, which
	 * cannot be told apart from a match at index 0.
	 */
	private int findUnitIndex(float[] coefficientMap, int width, int height)
	{
		int index = 0;
		for (int i = 0; i < height; i++)
		{
			if ( 1.0f == coefficientMap[i] )
			{
				index = i;
				break;
			}
			else if ( 1.0f == coefficientMap[i*width] )
			{
				index = i*width;
				break;
			}
			else if ( 1.0f == coefficientMap[i*width+i] )
			{
				index = i*width+i;
				break;
			}
			else
				continue;
		}
		return index;
	}

	/**
	 * Calibration files are loaded and set to the corresponding Renderscript Allocation
	 * instances. This provides spatial distribution of coefficient values over the image.
	 * They are necessary for per pixel calibration coefficients types.
	 */
	private void loadCalibration() 
	{		
		// Load calibration files just if the setup has not been done
		// In this case 9 calibration file coefficients are loaded to the corresponding allocations
		if ( !calibrationDone )
		{		
			// Only the nine basic maps, fileNames 0 to 8, are loaded here. coeff10 and coeff11 are
			// bound only by applyTempLevel for LOW, MED or HIGH.
			destroyCoefficients(false);
			thermScript.bindCoeff1(coeff1 = loadCoefficientAlloc(0));
			thermScript.bindCoeff2(coeff2 = loadCoefficientAlloc(1));
			thermScript.bindCoeff3(coeff3 = loadCoefficientAlloc(2));
			thermScript.bindCoeff4(coeff4 = loadCoefficientAlloc(3));
			thermScript.bindCoeff5(coeff5 = loadCoefficientAlloc(4));
			thermScript.bindCoeff6(coeff6 = loadCoefficientAlloc(5));
			thermScript.bindCoeff7(coeff7 = loadCoefficientAlloc(6));
			thermScript.bindCoeff8(coeff8 = loadCoefficientAlloc(7));
			thermScript.bindCoeff9(coeff9 = loadCoefficientAlloc(8));
		}
		// fileNames[9] is "1.bin". Pixels whose value is exactly 0 are collected into
		// badPixelIndices in two passes, count then fill.
		int pixelMapIndex = 9;
		float[] pixelMap = readCoefficientFile(pixelMapIndex);
		referenceIndex = findUnitIndex(pixelMap, frameWidth, frameHeight); 
		int badPixelCount = 0;
		for(int sampleCounter = 0; sampleCounter < frameWidth*frameHeight; sampleCounter++)
		{
			if( 0.0f == pixelMap[sampleCounter] )
				badPixelCount++;
		}
		badPixelIndices = new int[badPixelCount];
		for(int count = 0, pos=0; count < frameWidth*frameHeight; count++)
		{
			if( 0.0f == pixelMap[count] )
				badPixelIndices[pos++] = count;
		}
		if ( !calibrationDone )
		{
			loadLevelFile( TempLevel.NV );
		}
		else
		{
			loadLevelFile( TempLevel.MED );		
		}
	}
	
	
	/**
	 * Switches the temperature level according to the calibration state and the temperature.
	 *   
	 * @param state True if calibration has just been done
	 * @param temp Temperature value for proper temperatures palette assignment  
	 */
	private void updateTempLevel(boolean state, double temp)
	{
		boolean changeTemperatureLevel = false;

		// After a mode switch, the next call reloads coefficients even if the level is unchanged.
		// Calibrated at NV moves to MED, uncalibrated goes to NV, and a calibrated LOW or HIGH
		// stays where it is.
		if (modeChanged)
		{
			if (state && (TempLevel.NV == tempLevel))
			{
				tempLevel = TempLevel.MED;
			}
			else if(!state)
			{
				tempLevel = TempLevel.NV;
			}

			modeChanged = false;

			applyTempLevel(tempLevel);
			return;
		}

		// Without calibration the level never moves away from what the mode switch set.
		if (state)
		{
			if ( (TempLevel.LOW == tempLevel) && (temp > lowMedThreshold) )
			{
				changeTemperatureLevel = true;
				tempLevel = TempLevel.MED;
			} else if ( (TempLevel.MED == tempLevel) && (temp < medLowThreshold) ) {
				changeTemperatureLevel = true;
				tempLevel = TempLevel.LOW;
			} else if ( (TempLevel.MED == tempLevel) && (temp > medHighThreshold) )	{
				changeTemperatureLevel = true;
				tempLevel = TempLevel.HIGH;
			} else if ( (TempLevel.HIGH == tempLevel) && (temp < highMedThreshold) ) {
				changeTemperatureLevel = true;
				tempLevel = TempLevel.MED;
			} else	{
				changeTemperatureLevel = false;
			}

			if (changeTemperatureLevel)
			{
				applyTempLevel(tempLevel);
			}
		}
	}
	
	private void applyTempLevel(TempLevel level)
	{
		// Switches on the tempLevel field rather than the parameter; every caller passes that
		// field. The files follow the basic slot order: LOW binds coeff1 to "7a.bin" (index 26)
		// where NV binds "7.bin" (index 0). MED and HIGH use the b and c files at index plus 1 and
		// plus 2. The maps bound before are destroyed first, coeff10 and coeff11 only when they
		// are rebound.
		destroyCoefficients(TempLevel.NV != this.tempLevel);
		switch (this.tempLevel)
		{
			case LOW:
				thermScript.bindCoeff1(coeff1 = loadCoefficientAlloc(26));
				thermScript.bindCoeff2(coeff2 = loadCoefficientAlloc(20));
				thermScript.bindCoeff3(coeff3 = loadCoefficientAlloc(23));
				thermScript.bindCoeff4(coeff4 = loadCoefficientAlloc(11));
				thermScript.bindCoeff5(coeff5 = loadCoefficientAlloc(14));
				thermScript.bindCoeff6(coeff6 = loadCoefficientAlloc(17));
				thermScript.bindCoeff7(coeff7 = loadCoefficientAlloc(29));
				thermScript.bindCoeff8(coeff8 = loadCoefficientAlloc(32));
				thermScript.bindCoeff9(coeff9 = loadCoefficientAlloc(35));
				thermScript.bindCoeff10(coeff10 = loadCoefficientAlloc(38));
				thermScript.bindCoeff11(coeff11 = loadCoefficientAlloc(41));
				loadLevelFile( TempLevel.LOW );
				break;
			case MED:
				thermScript.bindCoeff1(coeff1 = loadCoefficientAlloc(27));
				thermScript.bindCoeff2(coeff2 = loadCoefficientAlloc(21));
				thermScript.bindCoeff3(coeff3 = loadCoefficientAlloc(24));
				thermScript.bindCoeff4(coeff4 = loadCoefficientAlloc(12));
				thermScript.bindCoeff5(coeff5 = loadCoefficientAlloc(15));
				thermScript.bindCoeff6(coeff6 = loadCoefficientAlloc(18));
				thermScript.bindCoeff7(coeff7 = loadCoefficientAlloc(30));
				thermScript.bindCoeff8(coeff8 = loadCoefficientAlloc(33));
				thermScript.bindCoeff9(coeff9 = loadCoefficientAlloc(36));
				thermScript.bindCoeff10(coeff10 = loadCoefficientAlloc(39));
				thermScript.bindCoeff11(coeff11 = loadCoefficientAlloc(42));
				loadLevelFile( TempLevel.MED );
				break;
			case HIGH:
				thermScript.bindCoeff1(coeff1 = loadCoefficientAlloc(28));
				thermScript.bindCoeff2(coeff2 = loadCoefficientAlloc(22));
				thermScript.bindCoeff3(coeff3 = loadCoefficientAlloc(25));
				thermScript.bindCoeff4(coeff4 = loadCoefficientAlloc(13));
				thermScript.bindCoeff5(coeff5 = loadCoefficientAlloc(16));
				thermScript.bindCoeff6(coeff6 = loadCoefficientAlloc(19));
				thermScript.bindCoeff7(coeff7 = loadCoefficientAlloc(31));
				thermScript.bindCoeff8(coeff8 = loadCoefficientAlloc(34));
				thermScript.bindCoeff9(coeff9 = loadCoefficientAlloc(37));
				thermScript.bindCoeff10(coeff10 = loadCoefficientAlloc(40));
				thermScript.bindCoeff11(coeff11 = loadCoefficientAlloc(43));
				loadLevelFile( TempLevel.HIGH );
				break;
			// NV rebinds only coeff1 to coeff9, so coeff10 and coeff11 keep whatever they were
			// bound to last.
			default:
				thermScript.bindCoeff1(coeff1 = loadCoefficientAlloc(0));
				thermScript.bindCoeff2(coeff2 = loadCoefficientAlloc(1));
				thermScript.bindCoeff3(coeff3 = loadCoefficientAlloc(2));
				thermScript.bindCoeff4(coeff4 = loadCoefficientAlloc(3));
				thermScript.bindCoeff5(coeff5 = loadCoefficientAlloc(4));
				thermScript.bindCoeff6(coeff6 = loadCoefficientAlloc(5));
				thermScript.bindCoeff7(coeff7 = loadCoefficientAlloc(6));
				thermScript.bindCoeff8(coeff8 = loadCoefficientAlloc(7));
				thermScript.bindCoeff9(coeff9 = loadCoefficientAlloc(8));
				loadLevelFile( TempLevel.NV );
				break;
		}
	}
	
	private Allocation loadCoefficientAlloc(int index)
	{
		Allocation outputAlloc =  Allocation.createSized(
					renderScript, Element.F32(renderScript), frameWidth*frameHeight );
		
		outputAlloc.copyFrom(readCoefficientFile(index));
		return outputAlloc;
	}

	/**
	 * Destroys the bound coefficient maps coeff1 to coeff9, and coeff10 and coeff11 too when
	 * withLevelMaps is set.
	 */
	private void destroyCoefficients(boolean withLevelMaps)
	{
		for (Allocation coeff : new Allocation[] {coeff1, coeff2, coeff3, coeff4, coeff5, coeff6, coeff7, coeff8, coeff9})
		{
			if (coeff != null)
				coeff.destroy();
		}
		if (withLevelMaps && coeff10 != null)
		{
			coeff10.destroy();
			coeff11.destroy();
		}
	}

	/**
	 * Obtain values from coefficient file and set the values to corresponding Float array 
	 * 
	 * @param fileNum Coefficient file number
	 * @return Coefficient file values   
	 */
	private float[] readCoefficientFile(int fileNum) 
	{		
		// Coefficient maps hold one value per pixel, 384 x 288 = 110592 entries. A map that cannot
		// be read stays all zeros.
		float[] coeffMap = new float[frameWidth*frameHeight];
		
		String fileName = captureDirectory + File.separator + fileNames[fileNum];
		
		(new File(captureDirectory)).mkdir();
		
		try (InputStream inputStream = assets.open(fileNames[fileNum]);
				FileOutputStream cacheStream = new FileOutputStream(fileName)) {
			// The asset is read first and copied to the cache file under captureDirectory. An
			// IOException from opening the asset or creating the cache file falls back to the
			// cached copy. Both streams are closed however the read ends.
			readStreamInto(inputStream, coeffMap, cacheStream);
		} catch(IOException e) {
			// Fall back to the cached copy on external storage
			try (InputStream inputStream = new FileInputStream(fileName)) {
				readStreamInto(inputStream, coeffMap, null);
			} catch(IOException ex) {	}
		}
		
		return coeffMap;
	}
	
	private boolean readStreamInto(InputStream is, float[] target, OutputStream os)
	{
		try {
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			is.close();
			
			// The format follows the calibration type from the header, so loadHeader must run
			// before any coefficient read. Type 0 files are doubles, 884736 bytes, and type 1
			// files are floats, 442368 bytes. Any other type leaves target unchanged and still
			// returns true.
			if( this.getCalibrationType() == 0 ) {
				double[] buff = new double[buffer.length/8];
				
				ByteBuffer.wrap(buffer).order(
			               ByteOrder.LITTLE_ENDIAN).asDoubleBuffer().get(
			               buff);
				
				// A size mismatch returns before the cache is written, and target keeps its
				// previous contents.
				if ( target.length != buff.length) 
					return false;
				
				for (int i = 0; i < target.length; i++) {
					target[i] = (float) buff[i];
				}
			} else if( this.getCalibrationType() == 1 ) {
				float[] buff = new float[buffer.length/4];
				
				ByteBuffer.wrap(buffer).order(
			               ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(
			               buff);
				
				if ( target.length != buff.length) 
					return false;
				
				for (int i = 0; i < target.length; i++) {
					target[i] = buff[i];
				}				
			}
			

			if(os != null)
			{
				os.write(buffer, 0, buffer.length);
				os.close();
			}
			
		} catch(Exception e)
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * RenderScript allocated memory is destroyed.
	 */
	@SuppressWarnings("deprecation")
	private void destroyAllocations()
	{		
		// Nothing is allocated before AfterConnect, and nothing again once destroyed.
		if (rawInput == null)
			return;
		rawInput.destroy();

		filteredTemp.destroy();

		outputBitmapAlloc.destroy();

		indexAlloc.destroy();

		thermOutput.destroy();

		tempColor.destroy();

		byteMapAlloc.destroy();

		paletteAlloc.destroy();
		
		// Every coefficient map, coeff10 and coeff11 once a LOW, MED or HIGH level bound them.
		destroyCoefficients(true);
		rawInput = coeff1 = coeff2 = coeff3 = coeff4 = coeff5 = coeff6 = coeff7 = coeff8 = coeff9 = coeff10 = coeff11 = null;
	}
	
	/**
	 * Check connection to device
	 *
	 * @return Connection to device is available 
	 */
	private boolean isConnected()
	{
		// 0xDEADBEEF marks that no frame has supplied a serial yet; Close restores it.
		return (this.serialNumber != 0xDEADBEEF);
	}
	
	/**
	 * Connect to the SyreLio device. Since the device is connected via USB
	 * this will initiate USB connection if possible.
	 */
	public void ConnectToDevice() throws Exception
	{
		if(isConnected())
		{
			throw new Exception( "Already connected to device" );
		}
		
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
		Intent intent = new Intent(ACTION_USB_PERMISSION);
		PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		int code = device.InitUSB(usbManager, permissionIntent);
		
		if( code < 0 )
		{
			destroyAllocations();
			throw new Exception( "Unable to connect to device (code:" + code + ")" );
		}
		else
		{
			// The serial check below depends on a frame arriving after this configuration is sent.
			// StartVideo also writes 2, and AfterConnect and StopVideo write 1.
			config.values[config.streamStateIndex()] = 2;
			sendConfiguration();
			synchronized(this.connectLock)
			{
				try {
					// onRawReceived sets the serial and notifies on this lock. If that frame
					// arrives before this wait starts, the notify is lost. The serial is already
					// set by then, so the check below still passes once the 3 second timeout ends.
					connectLock.wait(3000);
				} catch(InterruptedException e) {}
				
				if(!IsValidSerial())
				{
					throw new Exception("Failed to read serial number");
				}
			}
		}
	}
	
	/**
	 * Perform additional actions after device was connected 
	 */
	public void AfterConnect() throws Exception {
		/** RenderScript buffers allocation */
		allocateBuffers();
		// allocateBuffers reads files under the serial's directory, so AfterConnect must follow a
		// successful ConnectToDevice.
		config.values[config.streamStateIndex()] = 1;
		sendConfiguration();
		
		buildClientRequest();
		this.bpr = BprController.create(context, this, mSyrelioPath + "/" + GetSerialNumber(), this.getCalibrationType());
	}

	private void buildClientRequest() {
		TelephonyManager telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
		// "N/A" is used when no device ID is returned.
		String deviceID = telephonyManager.getDeviceId();
		if(deviceID == null)
		{
			deviceID = "N/A";
		}
		
		/** Creating data object */
		PackageManager packageManager = context.getPackageManager();
	    String packageName = context.getPackageName();
	    String appVersion = "N/A";
		try {
			appVersion = packageManager.getPackageInfo(packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		clientRequest = new ClientRequest();
		clientRequest.clientIP = findLocalIp();
		clientRequest.serialNumber = String.valueOf(serialNumber);
		clientRequest.androidVersion = Build.VERSION.RELEASE;
		clientRequest.appVersion = appVersion;
		clientRequest.calibType = String.valueOf(this.getCalibrationType());
		clientRequest.fWVersion = String.valueOf(this.GetFirmwareNumber());
		clientRequest.hWVersion = String.valueOf(this.GetHardwareNumber());
		clientRequest.phoneHWVersion = Build.MANUFACTURER + " " + Build.MODEL;
		clientRequest.phoneIMEI = deviceID;
		clientRequest.data = null;
		deviceData = new DeviceData(clientRequest);
	}

	/**
	 * Returns the first non-loopback IPv4 address, or null if there is none or the interfaces
	 * cannot be listed.
	 */
	private String findLocalIp() {
		try {
			for( final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
					interfaces.hasMoreElements(); )
			{
				final NetworkInterface cur = interfaces.nextElement();

				for( final Enumeration<InetAddress> addrs = cur.getInetAddresses(); addrs.hasMoreElements(); )
				{
					InetAddress inetAddress = addrs.nextElement();
					if( !inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address ) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			return null;
		}
		return null;
	}
	// API functionality
	/**
	 * Check if there is proper device data available. Returns availability state of data.
	 */
	public static boolean CheckDeviceData()
	{
		if(deviceData != null)
			return deviceData.IsDataAvailable();
		
		return false;
	}
	
	/**
	 * Proceed to download device data.
	 * 
	 * @param callback Android UI callback required to catch various asynchronous UI
	 * triggered events from SyreLio API Java library.
	 */
	public static void DownloadDeviceData(DeviceData_Callback callback) throws Exception
	{
		if(null == deviceData)
		{
			throw new Exception("Unable to start download! Make sure device is connected.");
		}
		
		deviceData.StartDownload(callback);
	}


	/**
	 * Public interface for setting up video.
	 * 
	 * @param palette color palette to be set
	 * 
	 * @param cmode set specific coloring feature mode
	 *        Coloring_Mode.Normal for regular color mapping of temperatures
	 *        Coloring_Mode.Spotter for spot marked temperatures
	 */
	public boolean SetMode(Mode mode, int[] palette, Coloring_Mode cmode)  throws Exception
	{
		switch(mode)
		{
			case Enhanced:
				// A null palette selects gray for Enhanced and iron for Thermography. The palette
				// is kept by reference as colorLut and needs at least 256 entries for
				// createBitmap.
				if(null == palette)
					palette = grayPalette;
				// modeChanged is raised only on a real switch between zero and nonzero blend
				// factor, so repeating the same mode does not reload coefficients.
				if(0f == this.blendFactor)
				{
					modeChanged = true;
				}
				this.blendFactor = defaultDelta;
				break;
			case Thermography:
				if(null == palette)
					palette = ironPalette;
				if(0f != this.blendFactor)
				{
					modeChanged = true;
					warmupCount = 0;
				}
				this.blendFactor = 0f;
				break;
			default:
				throw new Exception( "Unsupported video mode" );
		}

		// Set coloring mode
		switch(cmode)
		{
			case Normal:
				break;
			case Spotter:
				break;
			default:
				cmode = Coloring_Mode.Normal;
				break;
		}
		coloringMode = cmode;
		this.colorLut = palette;
		paletteAlloc.copyFrom(Bitmap.createBitmap(palette, paletteSize, 1, Bitmap.Config.ARGB_8888));
		
		return true;
	}
	
	/**
	 * Public interface to start device video.
	 */	
	public void StartVideo() throws Exception
	{
		if(!isConnected())
		{
			throw new Exception( "Unable to start video with stable connection to device. Call ConnectToDevice" );
		}
		if(videoStarted)
		{
			throw new Exception( "Video was already started" );
		}
		if(!CheckDeviceData())
		{
			throw new Exception( "Unable to start video with device data" );
		}
		
		loadHeader();
		
		// From here on coefficient files are cached per serial. videoReady is raised before
		// loadCalibration but videoStarted only at the end, so onRawReceived does not process
		// frames during the reload.
		captureDirectory = mSyrelioPath + "/" + serialNumber;
		videoReady = true;
		loadCalibration();
		buildClientRequest();
		this.config.values[this.config.streamStateIndex()] = 2;
		sendConfiguration();
		videoStarted = true;
	}
	
	/**
	 * Public interface to stop device video.
	 */	
	public void StopVideo() throws Exception
	{
		if(!isConnected())
		{
			throw new Exception( "Unable to start video with stable connection to device. Call ConnectToDevice" );
		}
		this.config.values[this.config.streamStateIndex()] = 1;
		sendConfiguration();
		videoStarted = false;
	}
	
	/**
	 * Gets the device unique identification number.
	 */
	public int GetSerialNumber()
	{
		return this.serialNumber;
	}
	
	/**
	 * Gets the device firmware version number.
	 */
	public int GetFirmwareNumber()
	{
		return this.firmwareNumber;
	}
	
	/**
	 * Gets the device hardware version number.
	 */
	public int GetHardwareNumber()
	{
		return this.hardwareNumber;
	}
	
	/**
	 * Marks device data for reloading and disables video stream data processing. 
	 */	
	public void ReloadDeviceData()
	{
		videoReady=false;
		videoStarted=false;
	}
	
	/**
	 * Runs BPR on the sampled frames. 
	 * 
	 * @param sampleSet - a double dimension array containing sampled frames
	 *
	 * @return BPR result, or {-1, -1} if the frames were rejected
	 */		
	public int[] StartBPR(int[][] sampleSet) throws Exception
	{
		if(!isConnected())
		{
			throw new Exception( "Unable to initiate a stable connection to the device. Call ConnectToDevice" );
		}
		// Only the first frame's length is checked, and an empty array fails on sampleSet[0].
		if ( sampleSet == null  || sampleSet[0].length != frameWidth*frameHeight) {
			throw new Exception( "Invalid input! Check that each frame size is " + frameWidth + "x" + frameHeight);
		}
		if( !this.bpr.checkFrames( sampleSet, frameWidth, frameHeight) ) {
			return( new int[] {-1, -1} );
		}
		return this.bpr.computeBadPixels(sampleSet, frameWidth, frameHeight);
	}
	
	/**
	 * Rolls back BPR and restarts video. 
	 */		
	public void RollbackBPR(boolean calibAmbient) throws Exception
	{
		if(!isConnected())
		{
			throw new Exception( "Unable to initiate a stable connection to the device. Call ConnectToDevice" );
		}
		
		this.bpr.rollback(calibAmbient);
		this.ReloadDeviceData();
		// StartVideo throws while videoStarted is true, and ReloadDeviceData has just cleared it.
		this.StartVideo();
	}
	
	/**
	 * Accepts the BPR result. 
	 */		
	public void AcceptBPR() throws Exception
	{
		if(!isConnected())
		{
			throw new Exception( "Unable to initiate a stable connection to the device. Call ConnectToDevice" );
		}
		
		this.bpr.accept();
	}
	
	/**
	 * Internal data handler, which redirects raw data to video processing buffer.
	 */
	@Override
	public void onRawReceived(byte[] data )
	{
		// Frames are processed only between StartVideo and StopVideo or ReloadDeviceData. The
		// identification below runs regardless.
		if(this.videoReady && this.videoStarted)
			this.processRawFrame(data);
				
		// Device identification from the first received frame
		if(this.serialNumber == 0xDEADBEEF)
		{	
			// Serial, hardware and firmware numbers are read little-endian from bytes 10 to 17 of
			// the first frame that arrives while the serial is still the 0xDEADBEEF marker. Bytes
			// 01 00 00 00 at offset 10 give serial 1. Close restores the marker, so the next frame
			// is read again.
			this.serialNumber = (data[10] & 0xff)<<0 | (data[11] & 0xff)<<8 | (data[12]& 0xff)<<16 | (data[13]& 0xff)<<24;
			this.hardwareNumber = (data[14] & 0xff)<<0 | (data[15] & 0xff)<<8;
			this.firmwareNumber = (data[16] & 0xff)<<0 | (data[17] & 0xff)<<8;
			if (256 == firmwareNumber)
				firmwareNumber = 7;
			synchronized( this.connectLock )
			{
				this.connectLock.notify();
			}
		}
	}
	
	private void loadLevelFile(TempLevel level)
	{
		String sn = Integer.toString(serialNumber);
		
		String path;
		
		switch(level)
		{
		case NV:
			path = mSyrelioPath + "/" + sn + "/11.bin";
			break;
		case LOW:
			path = mSyrelioPath + "/" + sn + "/11a.bin";
			break;
		case MED:
			path = mSyrelioPath + "/" + sn + "/11b.bin";
			break;
		case HIGH:
			path = mSyrelioPath + "/" + sn + "/11c.bin";
			break;
		default:
			path ="";
		}
		
		File file = new File(path);		
		int size = (int) file.length();
		// A missing or empty level file leaves the configuration and parameters unchanged.
		if(size <= 0)
		{
			return;
		}
		// Calibration type 0 stores the first 32 configuration entries as little-endian doubles,
		// which takes at least 256 bytes, and each is truncated to short. Setting ambientOffset
		// nonzero turns on the per-frame update of entry 18 in processRawFrame.
		if(this.getCalibrationType() == 0) {
			byte[] buffer = new byte[size];
			double[] buff = new double[buffer.length/8];
			
			FileInputStream str;
			
			try {
				str = new FileInputStream(file);
				str.read(buffer);
				str.close();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {}
			
			ByteBuffer.wrap(buffer).order(
		               ByteOrder.LITTLE_ENDIAN).asDoubleBuffer().get(
		               buff);
			
			for(int p = 0; p < 32; p++) {
				this.config.values[p] = (short)buff[p]; 
			}
			this.ambientOffset = 0.5;
			sendConfiguration();
			return;
		}
		
		byte[] buffer = new byte[size];
		short[] buff = new short[buffer.length/2];
		// wrap shares the buffer array, so this view sees the bytes read below.
		ByteBuffer wrapped = ByteBuffer.wrap(buffer).order(
	               ByteOrder.LITTLE_ENDIAN);
		
		FileInputStream str;
		
		try {
			str = new FileInputStream(file);
			str.read(buffer);
			str.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {}
		
		ByteBuffer.wrap(buffer).order(
	               ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(
	               buff);
		
		// Entry 13 is skipped
		for(int entry = 0; entry < 32; entry++) {
			// Entry 13 of config.values keeps its current value, while buffer entries 0 to 12 and
			// 14 to 31 are copied.
			if (config.streamStateIndex() == entry)
				entry++;
			this.config.values[entry] = buff[entry]; 
		}
		sendConfiguration();
		
		// Layout for calibration type 1, little-endian: shorts 0 to 31 at bytes 0 to 63 are
		// configuration, and shorts 32 and 33 at bytes 64 to 67 are paramLow and paramHigh. A
		// float at 68 is ambientOffset, floats at 72, 76 and 80 fill doubleParams, and five floats
		// from 84 to 103 fill floatParams. The file needs at least 104 bytes.
		this.paramLow = buff[32];
		this.paramHigh = buff[33];
		
		this.ambientOffset = wrapped.getFloat(68);
		int index = 72;
		for(int i = 0; i < 3; i++) {
			this.doubleParams[i] = wrapped.getFloat(index);
			index += 4;
		}
		
		this.setNativeParams(paramLow, paramHigh, ambientOffset);
		
		index = 84;
		for(int j = 0; j < 5; j++) {
			this.floatParams[j] = wrapped.getFloat(index);
			index += 4;
		}
	}
	
	/**
	 * Sets manual or automatic reference points.
	 * 
	 * 		To set absolute temperatures, set point value to actual temperature
	 * 		multiple by 100. Integer.MIN_VALUE selects the automatic value.
	 *
	 * @param maxValue the max temperature value to display
	 * @param minValue the min temperature value to display
	 */	
	public void SetTmaxTmin(int maxValue, int minValue)
	{
		// Integer.MIN_VALUE only raises the auto flag, and the previous override is kept.
		this.autoMaxFlag = maxValue == autoLimit;
		if(!this.autoMaxFlag)
			this.maxOverride = maxValue;
		this.autoMinFlag = minValue == autoLimit;
		if(!this.autoMinFlag)
			this.minOverride = minValue;
	}
	
	/**
	 * Current dynamic palette getter.
	 * 
	 * @return the currently displaying dynamic palette
	 */	
	public int[] GetDynamicPalette()
	{
		return this.dynamicPalette;
	}
	
	@SuppressWarnings("resource")
	private void loadHeader()
	{		
		String sn = Integer.toString(serialNumber);
		
		String path = mSyrelioPath + "/" + sn + "/0.bin";
		File file = new File(path);		
		int size = (int) file.length();
		if(size <= 0)
		{
			return;
		}
		byte[] buffer = new byte[size];
		short[] buff = new short[buffer.length/2];
		float[] floats = new float[buffer.length/4];
		FileInputStream str;
		
		try {
			str = new FileInputStream(file);
			str.read(buffer);
			str.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {}				 
		
		// Bytes 6 to 71 hold text fields at fixed offsets. The substrings assume every byte
		// decodes to one char, so the decoded text must be at least 65 chars long.
		byte[] headerBuffer = Arrays.copyOfRange(buffer, 6, 72);		
		String header = new String(headerBuffer, Charset.forName("UTF-8"));
		headerVersion = header.substring(0, 19);
		headerSerial = header.substring(20, 29);
		headerDescription = header.substring(30, 59);
		headerCode = header.substring(60, 65);
		
		ByteBuffer.wrap(buffer).order(
	               ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(
	               buff);
		
		// The first three little-endian shorts, at bytes 0 to 5, come before the text.
		this.calibrationType = buff[0];
		this.fileRevision = buff[1];
		this.deviceType = buff[2];
		
		ByteBuffer.wrap(buffer).order(
	               ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(
	               floats);
		
		// Float index 18 is byte 72, right after the text. Indices 18 to 37 need a file of at
		// least 152 bytes.
		this.calibA = floats[18];
		this.calibB = floats[19];
		this.calibCoefs[0] = floats[20];
		this.calibCoefs[1] = floats[21];
		for(int i=0,iFloat=22; iFloat < 28; i++, iFloat++)
		{
			this.tempCoefs[i] = floats[iFloat];
		}

		this.alphaTemp = floats[28];
		this.alphaAvg = floats[29];	
		
		// Each level boundary has separate up and down thresholds. updateTempLevel steps up with
		// lowMed and medHigh and steps down with medLow and highMed, which gives hysteresis when
		// the down value is below the up value.
		this.medLowThreshold = floats[30];
		this.lowMedThreshold = floats[31];
		this.highMedThreshold = floats[32];
		this.medHighThreshold = floats[33];
		
		this.settleMinutes = floats[34];
		this.stableDelta = floats[35];
		this.stableTolerance = floats[36];
		this.settleTime = floats[37];
		// Revisions up to 1 replace the header's settle time and tolerance with fixed values. The
		// (long) cast below drops fractions, so 2.7 s becomes 2,000,000,000 ns.
		if(this.fileRevision<=1)
		{
			this.settleTime = 10.0;
			stableCountLimit = 3;
			stableTolerance = 0.005f;
		}
		else
		{
			stableCountLimit = 1;
		}
		// Seconds to nanoseconds
		this.settleTime = TimeUnit.NANOSECONDS.convert((long) settleTime, TimeUnit.SECONDS);

	}
	
	/**
	 * Return calibration type.
	 * 
	 * @return Returns short, indicating unit's calibration type, obtained from header file
	 */	
	private short getCalibrationType(){return this.calibrationType;}
	
	/**
	 * Returns true if the header's device type is 2 (TH).
	 */	
	public boolean IsThDevice(){ return (this.deviceType == 2);}
	
	/**
	 * Stops the device and resets the serial number. Call this method before closing application.
	 */	
	public void Close()
	{
		device.Stop();
		serialNumber = 0xDEADBEEF;
	}
	
	/**
	 * Returns validity state of the serial number. 
	 * 
	 * @return True if a positive serial was received
	 */	
	public boolean IsValidSerial()
	{
		// A serial whose top bit is set reads as negative and is rejected here, while isConnected
		// still reports true.
		return( ( serialNumber != 0xDEADBEEF ) && ( 0 < serialNumber ) );
	}
	
	/**
	 * Sets the ignoring ratio of the spotter temperature.
	 * 
	 * @param ratio 
	 */	
	public void SetIgnoringRatio(float ratio)
	{
		this.ignoringRatio = ratio;
	}
	
	/**
	 * Sets the spotter threshold temperature
	 * 
	 * @param threshold
	 * @return True if given threshold is within maxim/minim values
	 */		
	public boolean SetThreshold(int threshold)
	{
		boolean result = true;
		// The range is inclusive, and an out-of-range value keeps the previous threshold.
		if( icTHRESHOLD_MIN <= threshold &&  icTHRESHOLD_MAX >= threshold)
		{
			this.threshold = threshold;
		}
		else
			result = false;
		return result;
	}
	
	/**
	 * Video processing mode.
	 */
	public static enum Mode
	{
		Enhanced,
		Thermography,
	}
	
	/**
	 * Coloring mode for individual pixel processing
	 */
	public static enum Coloring_Mode
	{
		Normal,
		Spotter
	}
	

}
