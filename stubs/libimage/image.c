/*
 * Stands in for the native image library "image", which can't be had. Each JNI entry point of
 * net.rim.image hands its arguments, with the object or class, to the static method of the same
 * name in libimage.Native (the Java code beside this file) and returns its answer. No image work
 * is done here.
 */
#include <jni.h>
#include "net_rim_image_DCTImage.h"
#include "net_rim_image_GrayImage.h"
#include "net_rim_image_Image.h"
#include "net_rim_image_ImageSniffer.h"
#include "net_rim_image_MSE.h"
#include "net_rim_image_PalettedImage.h"
#include "net_rim_image_ProgressiveImage.h"
#include "net_rim_image_RGBImage.h"
#include "net_rim_image_WaveletImage.h"

#define O "Ljava/lang/Object;"
#define S "Ljava/lang/String;"
#define R "Lnet/rim/image/ImageResult;"
#define F "Lnet/rim/image/ImageFormat;"
#define Q "Lnet/rim/image/ImageQuality;"
#define RF "Lnet/rim/image/ResizeFilter;"
#define ENTRY(type, cls, method) JNIEXPORT type JNICALL Java_net_rim_image_##cls##_##method

static jclass find(JNIEnv *env, const char *name, const char *sig, jmethodID *m)
{
	jclass c = (*env)->FindClass(env, "libimage/Native");
	*m = c ? (*env)->GetStaticMethodID(env, c, name, sig) : NULL;
	return c;
}

/* Calls libimage.Native.name(sig) with the arguments and returns its answer. */
#define CALL(type, name, sig, ...) { jmethodID m; jclass c = find(env, name, sig, &m); \
	return m ? (*env)->CallStatic##type##Method(env, c, m, __VA_ARGS__) : 0; }
#define VCALL(name, sig, ...) { jmethodID m; jclass c = find(env, name, sig, &m); \
	if (m) (*env)->CallStaticVoidMethod(env, c, m, __VA_ARGS__); }

#define CONTEXT(cls) \
ENTRY(void, cls, allocateContext)(JNIEnv *env, jobject self) VCALL("allocateContext", "(" O ")V", self) \
ENTRY(void, cls, freeContext)(JNIEnv *env, jobject self) VCALL("freeContext", "(" O ")V", self)
#define READ(cls, method) ENTRY(jobject, cls, method)(JNIEnv *env, jobject self, jobject f, jbyteArray d, jint o, jint n) \
	CALL(Object, "read", "(" O F "[BII)" R, self, f, d, o, n)
#define SAVE(cls, method) ENTRY(jobject, cls, method)(JNIEnv *env, jobject self, jobject f) \
	CALL(Object, "save", "(" O F ")" R, self, f)
#define SAVE_PLANES(cls) ENTRY(jobject, cls, save__Lnet_rim_image_ImageFormat_2II)(JNIEnv *env, jobject self, jobject f, jint i, jint n) \
	CALL(Object, "save", "(" O F "II)" R, self, f, i, n)
#define PLANES(cls) \
ENTRY(jint, cls, getNumBitPlanes__)(JNIEnv *env, jobject self) CALL(Int, "getNumBitPlanes", "(" O ")I", self) \
ENTRY(jint, cls, getNumBitPlanes___3BII)(JNIEnv *env, jclass cls, jbyteArray d, jint o, jint n) \
	CALL(Int, "getNumBitPlanes", "(" O "[BII)I", cls, d, o, n) \
ENTRY(jobject, cls, getBitPlaneOffsets)(JNIEnv *env, jclass cls, jbyteArray d, jint o, jint n, jintArray offs, jintArray lens) \
	CALL(Object, "getBitPlaneOffsets", "(" O "[BII[I[I)" R, cls, d, o, n, offs, lens)
#define FROM_RGB(cls) ENTRY(jobject, cls, read__Lnet_rim_image_RGBImage_2I)(JNIEnv *env, jobject self, jobject rgb, jint colours) \
	CALL(Object, "read", "(" O O "I)" R, self, rgb, colours) \
ENTRY(jobject, cls, reduceColours)(JNIEnv *env, jobject self, jint colours) CALL(Object, "reduceColours", "(" O "I)" R, self, colours)
#define QUALITY(cls) ENTRY(jobject, cls, read__Lnet_rim_image_RGBImage_2Lnet_rim_image_ImageQuality_2)(JNIEnv *env, jobject self, jobject rgb, jobject q) \
	CALL(Object, "read", "(" O O Q ")" R, self, rgb, q) \
ENTRY(jobject, cls, reduceQuality)(JNIEnv *env, jobject self, jobject q) CALL(Object, "reduceQuality", "(" O Q ")" R, self, q)
#define MSE_BYTES(method, name) ENTRY(jdouble, MSE, method)(JNIEnv *env, jclass cls, jbyteArray a, jint an, jbyteArray b, jint bn) \
	CALL(Double, name, "(" O "[BI[BI)D", cls, a, an, b, bn)
#define MSE_FILES(method, name) ENTRY(jdouble, MSE, method)(JNIEnv *env, jclass cls, jstring a, jstring b) \
	CALL(Double, name, "(" O S S ")D", cls, a, b)

CONTEXT(ImageSniffer)
CONTEXT(RGBImage)
CONTEXT(PalettedImage)
CONTEXT(ProgressiveImage)
CONTEXT(WaveletImage)
CONTEXT(DCTImage)
CONTEXT(GrayImage)

ENTRY(jbyteArray, Image, getSavedImageData)(JNIEnv *env, jobject self) CALL(Object, "getSavedImageData", "(" O ")[B", self)

ENTRY(jobject, ImageSniffer, sniff)(JNIEnv *env, jobject self, jbyteArray d, jint o, jint n) CALL(Object, "sniff", "(" O "[BII)" R, self, d, o, n)

READ(RGBImage, read__Lnet_rim_image_ImageFormat_2_3BII)
ENTRY(jobject, RGBImage, read__Lnet_rim_image_ImageFormat_2_3BIIII)(JNIEnv *env, jobject self, jobject f, jbyteArray d, jint o, jint n, jint w, jint h)
	CALL(Object, "read", "(" O F "[BIIII)" R, self, f, d, o, n, w, h)
SAVE(RGBImage, save)
ENTRY(jobject, RGBImage, resize__ILnet_rim_image_ResizeFilter_2)(JNIEnv *env, jobject self, jint w, jobject filter)
	CALL(Object, "resize", "(" O "I" RF ")" R, self, w, filter)
ENTRY(jobject, RGBImage, resize__IILnet_rim_image_ResizeFilter_2)(JNIEnv *env, jobject self, jint w, jint h, jobject filter)
	CALL(Object, "resize", "(" O "II" RF ")" R, self, w, h, filter)
ENTRY(jobject, RGBImage, crop)(JNIEnv *env, jobject self, jint x, jint y, jint w, jint h)
	CALL(Object, "crop", "(" O "IIII)" R, self, x, y, w, h)
ENTRY(jlong, RGBImage, GetUniqueRGBACount)(JNIEnv *env, jobject self) CALL(Long, "GetUniqueRGBACount", "(" O ")J", self)

READ(PalettedImage, read__Lnet_rim_image_ImageFormat_2_3BII)
FROM_RGB(PalettedImage)
SAVE(PalettedImage, save)
ENTRY(jboolean, PalettedImage, IsSingleBitAlpha)(JNIEnv *env, jobject self) CALL(Boolean, "IsSingleBitAlpha", "(" O ")Z", self)

READ(ProgressiveImage, read__Lnet_rim_image_ImageFormat_2_3BII)
FROM_RGB(ProgressiveImage)
SAVE(ProgressiveImage, save__Lnet_rim_image_ImageFormat_2)
SAVE_PLANES(ProgressiveImage)
PLANES(ProgressiveImage)

READ(WaveletImage, read__Lnet_rim_image_ImageFormat_2_3BII)
ENTRY(jobject, WaveletImage, read__Lnet_rim_image_ImageFormat_2_3BII_3B)(JNIEnv *env, jobject self, jobject f, jbyteArray d, jint o, jint n, jbyteArray comments)
	CALL(Object, "read", "(" O F "[BII[B)" R, self, f, d, o, n, comments)
QUALITY(WaveletImage)
ENTRY(jobject, WaveletImage, read__Lnet_rim_image_RGBImage_2Lnet_rim_image_ImageQuality_2_3B)(JNIEnv *env, jobject self, jobject rgb, jobject q, jbyteArray comments)
	CALL(Object, "read", "(" O O Q "[B)" R, self, rgb, q, comments)
ENTRY(jobject, WaveletImage, setMaxTiles)(JNIEnv *env, jobject self, jint n) CALL(Object, "setMaxTiles", "(" O "I)" R, self, n)
ENTRY(jobject, WaveletImage, setFixedTileSize)(JNIEnv *env, jobject self, jint n) CALL(Object, "setFixedTileSize", "(" O "I)" R, self, n)
ENTRY(jobject, WaveletImage, resize__I)(JNIEnv *env, jobject self, jint shift) CALL(Object, "resize", "(" O "I)" R, self, shift)
ENTRY(jobject, WaveletImage, resize__II)(JNIEnv *env, jobject self, jint shift, jint format)
	CALL(Object, "resize", "(" O "II)" R, self, shift, format)
SAVE(WaveletImage, save__Lnet_rim_image_ImageFormat_2)
SAVE_PLANES(WaveletImage)
PLANES(WaveletImage)

READ(DCTImage, read__Lnet_rim_image_ImageFormat_2_3BII)
QUALITY(DCTImage)
ENTRY(jobject, DCTImage, resize)(JNIEnv *env, jobject self, jint w, jint h) CALL(Object, "resize", "(" O "II)" R, self, w, h)
SAVE(DCTImage, save)

READ(GrayImage, read__Lnet_rim_image_ImageFormat_2_3BII)
ENTRY(jobject, GrayImage, read__Lnet_rim_image_RGBImage_2Z)(JNIEnv *env, jobject self, jobject rgb, jboolean binarize)
	CALL(Object, "read", "(" O O "Z)" R, self, rgb, binarize)
ENTRY(jobject, GrayImage, resize)(JNIEnv *env, jobject self, jint w, jint h, jobject filter)
	CALL(Object, "resize", "(" O "II" RF ")" R, self, w, h, filter)
ENTRY(jobject, GrayImage, binarize)(JNIEnv *env, jobject self) CALL(Object, "binarize", "(" O ")" R, self)
SAVE(GrayImage, save)

MSE_FILES(JpegMSE__Ljava_lang_String_2Ljava_lang_String_2, "JpegMSE")
MSE_BYTES(JpegMSE___3BI_3BI, "JpegMSE")
MSE_BYTES(RdiJpegMSE, "RdiJpegMSE")
MSE_FILES(PngJpegMSE__Ljava_lang_String_2Ljava_lang_String_2, "PngJpegMSE")
MSE_BYTES(PngJpegMSE___3BI_3BI, "PngJpegMSE")
MSE_BYTES(RawBGRAPngMSE, "RawBGRAPngMSE")
ENTRY(jdouble, MSE, RgbMSE)(JNIEnv *env, jclass cls, jobject a, jobject b) CALL(Double, "RgbMSE", "(" O O O ")D", cls, a, b)
