/*
 * ipthermapp: native image processing of syrelio.sdk.SyreLioAPI.
 * Func1 keeps the frame's mean count inside the calibrated band, Func2 replaces bad pixels,
 * Func3 filters the temperatures and maps them to palette indices, Func6 keeps the band.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

static double bandLow, bandHigh, bandAmbient;

JNIEXPORT void JNICALL Java_syrelio_sdk_SyreLioAPI_Func6(JNIEnv *env, jobject obj,
		jdouble paramLow, jdouble paramHigh, jdouble ambientOffset)
{
	bandLow = paramLow;
	bandHigh = paramHigh;
	bandAmbient = ambientOffset;
}

/* Moves value by one toward keeping the mean count of the frame inside the band. */
JNIEXPORT jshort JNICALL Java_syrelio_sdk_SyreLioAPI_Func1(JNIEnv *env, jobject obj,
		jbyteArray inpImage, jint size, jint width, jint height, jshort value)
{
	if (bandHigh <= bandLow)
		return value;
	int count = width * height;
	unsigned char *raw = (*env)->GetPrimitiveArrayCritical(env, inpImage, NULL);
	unsigned char *pixels = raw + 2 * size;
	double sum = 0;
	for (int i = 0; i < count; i++)
		sum += pixels[2 * i] | (pixels[2 * i + 1] << 8);
	(*env)->ReleasePrimitiveArrayCritical(env, inpImage, raw, JNI_ABORT);
	double mean = sum / count;
	if (mean < bandLow - bandAmbient)
		return value + 1;
	if (mean > bandHigh + bandAmbient)
		return value - 1;
	return value;
}

/* Each listed pixel takes the mean of its unlisted neighbours, or refValue where there are none. */
JNIEXPORT jint JNICALL Java_syrelio_sdk_SyreLioAPI_Func2(JNIEnv *env, jobject obj,
		jintArray inpImage, jintArray badPixels, jint size, jint width, jint height, jint length, jint refValue)
{
	unsigned char *listed = calloc(width * height, 1);
	jint *image = (*env)->GetIntArrayElements(env, inpImage, NULL);
	jint *indices = (*env)->GetIntArrayElements(env, badPixels, NULL);
	for (int n = 0; n < size; n++)
		listed[indices[n]] = 1;
	for (int n = 0; n < size; n++) {
		int x = indices[n] % width, y = indices[n] / width;
		long sum = 0;
		int count = 0;
		for (int ny = y - 1; ny <= y + 1; ny++)
			for (int nx = x - 1; nx <= x + 1; nx++)
				if (nx >= 0 && nx < width && ny >= 0 && ny < height && !listed[ny * width + nx]) {
					sum += image[ny * width + nx];
					count++;
				}
		image[indices[n]] = count ? (jint) (sum / count) : refValue;
	}
	(*env)->ReleaseIntArrayElements(env, badPixels, indices, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, inpImage, image, 0);
	free(listed);
	return size;
}

/*
 * Filters the temperatures into inpImage, sets the range, fills the byte map (palette index of
 * every shifted value, at value + length / 2) and the palette as the frame shows it.
 */
JNIEXPORT jint JNICALL Java_syrelio_sdk_SyreLioAPI_Func3(JNIEnv *env, jobject obj,
		jshortArray inpImage, jshortArray outImage, jbyteArray output, jint width, jint height,
		jint length, jfloat delta, jintArray tempRange, jintArray tempLUT, jintArray colorLUT,
		jfloat ignoringRatio, jboolean autoMin, jboolean autoMax)
{
	int count = width * height, half = length / 2;
	long *histogram = calloc(length, sizeof(long));
	jshort *filtered = (*env)->GetShortArrayElements(env, inpImage, NULL);
	jshort *temps = (*env)->GetShortArrayElements(env, outImage, NULL);
	for (int i = 0; i < count; i++) {
		filtered[i] = (jshort) lroundf(temps[i] + delta * (filtered[i] - temps[i]));
		histogram[filtered[i] + half]++;
	}
	(*env)->ReleaseShortArrayElements(env, outImage, temps, JNI_ABORT);
	(*env)->ReleaseShortArrayElements(env, inpImage, filtered, 0);

	jint range[3];
	(*env)->GetIntArrayRegion(env, tempRange, 0, 3, range);
	long ignored = (long) (ignoringRatio * count), below = 0, above = 0;
	int low = 0, high = length - 1;
	while (low < high && below + histogram[low] <= ignored)
		below += histogram[low++];
	while (high > 0 && above + histogram[high] <= ignored)
		above += histogram[high--];
	if (autoMin)
		range[0] = low - half;
	if (autoMax)
		range[1] = high - half;
	if (range[1] < range[0] + 1)
		range[1] = range[0] + 1;
	(*env)->SetIntArrayRegion(env, tempRange, 0, 2, range);

	long inRange = 0;
	for (int v = range[0] + half; v <= range[1] + half; v++)
		if (v >= 0 && v < length)
			inRange += histogram[v];
	jbyte *map = (*env)->GetByteArrayElements(env, output, NULL);
	/* Equalised: the share of the pixels in range above the lowest value present, up to v. */
	long cumulative = 0, lowest = 0;
	for (int v = 0; v < length; v++) {
		int value = v - half;
		if (value < range[0])
			map[v] = 0;
		else if (value > range[1])
			map[v] = (jbyte) 255;
		else if (delta > 0) {
			cumulative += histogram[v];
			if (!lowest)
				lowest = cumulative;
			map[v] = (jbyte) (inRange > lowest ? 255 * (cumulative - lowest) / (inRange - lowest) : 0);
		} else
			map[v] = (jbyte) (255L * (value - range[0]) / (range[1] - range[0]));
	}
	jint colors[256], lut[256];
	(*env)->GetIntArrayRegion(env, colorLUT, 0, 256, colors);
	for (int k = 0; k < 256; k++) {
		/* the k-th of 256 evenly spaced values from min to max, rounded up to a whole value */
		long v = range[0] + ((long) k * (range[1] - range[0]) + 254) / 255 + half;
		lut[k] = colors[(unsigned char) map[v < 0 ? 0 : v >= length ? length - 1 : v]];
	}
	(*env)->SetIntArrayRegion(env, tempLUT, 0, 256, lut);
	(*env)->ReleaseByteArrayElements(env, output, map, 0);
	free(histogram);
	return 0;
}
