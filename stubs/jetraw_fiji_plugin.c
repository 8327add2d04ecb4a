/*
 * Stand-in for the plug-in's native library jetraw_fiji_plugin.dll: it reads plain 16-bit
 * grayscale TIFF pages (one sample a pixel, all pages the size of the first) through libtiff.
 * The handle given to Java is the TIFF* as a jlong.
 */
#include <jni.h>
#include <stdint.h>
#include <tiffio.h>

JNIEXPORT jlong JNICALL Java_Jetraw_1plugin_openTiff(JNIEnv *env, jobject self, jstring file)
{
	const char *path = (*env)->GetStringUTFChars(env, file, NULL);
	TIFF *tif = TIFFOpen(path, "r");
	(*env)->ReleaseStringUTFChars(env, file, path);
	if (!tif)
		return 0;
	uint32_t width0 = 0, height0 = 0, width, height;
	uint16_t bits, samples;
	TIFFGetField(tif, TIFFTAG_IMAGEWIDTH, &width0);
	TIFFGetField(tif, TIFFTAG_IMAGELENGTH, &height0);
	do {
		width = height = bits = samples = 0;
		TIFFGetField(tif, TIFFTAG_IMAGEWIDTH, &width);
		TIFFGetField(tif, TIFFTAG_IMAGELENGTH, &height);
		TIFFGetFieldDefaulted(tif, TIFFTAG_BITSPERSAMPLE, &bits);
		TIFFGetFieldDefaulted(tif, TIFFTAG_SAMPLESPERPIXEL, &samples);
		if (bits != 16 || samples != 1 || width != width0 || height != height0) {
			TIFFClose(tif);
			return 0;
		}
	} while (TIFFReadDirectory(tif));
	TIFFSetDirectory(tif, 0);
	return (jlong)(intptr_t)tif;
}

JNIEXPORT jint JNICALL Java_Jetraw_1plugin_readPage(JNIEnv *env, jobject self, jshortArray buffer, jint page, jlong tiffHandle)
{
	TIFF *tif = (TIFF *)(intptr_t)tiffHandle;
	uint32_t width = 0, height = 0, row;
	if (!TIFFSetDirectory(tif, (tdir_t)page))
		return -1;
	TIFFGetField(tif, TIFFTAG_IMAGEWIDTH, &width);
	TIFFGetField(tif, TIFFTAG_IMAGELENGTH, &height);
	jshort *pixels = (*env)->GetShortArrayElements(env, buffer, NULL);
	for (row = 0; row < height; ++row)
		if (TIFFReadScanline(tif, pixels + (size_t)row * width, row, 0) < 0)
			break;
	(*env)->ReleaseShortArrayElements(env, buffer, pixels, 0);
	return row < height ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_Jetraw_1plugin_closeTiff(JNIEnv *env, jobject self, jlong tiffHandle)
{
	TIFFClose((TIFF *)(intptr_t)tiffHandle);
	return 0;
}

JNIEXPORT jint JNICALL Java_Jetraw_1plugin_width(JNIEnv *env, jobject self, jlong tiffHandle)
{
	uint32_t width = 0;
	TIFFGetField((TIFF *)(intptr_t)tiffHandle, TIFFTAG_IMAGEWIDTH, &width);
	return (jint)width;
}

JNIEXPORT jint JNICALL Java_Jetraw_1plugin_height(JNIEnv *env, jobject self, jlong tiffHandle)
{
	uint32_t height = 0;
	TIFFGetField((TIFF *)(intptr_t)tiffHandle, TIFFTAG_IMAGELENGTH, &height);
	return (jint)height;
}

JNIEXPORT jint JNICALL Java_Jetraw_1plugin_numPages(JNIEnv *env, jobject self, jlong tiffHandle)
{
	return (jint)TIFFNumberOfDirectories((TIFF *)(intptr_t)tiffHandle);
}
