/*
 * Stand-in for the card reader's native library, libMWRFJAVAAPI.so, which drives a device and
 * can't be had here. It simulates a reader with one M1 (1K) card in its field, and holds only the
 * native methods that MWRFJavaAPI.main calls. Every call returns 0 for success.
 *
 * The environment variable READER_CARD names the card image: 1024 bytes, 16 sectors of 4 blocks
 * of 16 bytes. Unset, no reader answers. What a run writes stays in memory, not in the file.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) JNICALL Java_com_belnotra_MWRFJavaAPI_##name
#define FAIL 1

/* The reader holds the transport key; main loads no key of its own. */
static const unsigned char transport_key[6] = {0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF};
static unsigned char card[1024];
static int reader_open;
static int card_loaded;
static int selected;
static int auth_sector = -1;

static void set_long(JNIEnv *env, jobject obj, const char *name, jlong value)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	(*env)->SetLongField(env, obj, (*env)->GetFieldID(env, cls, name, "J"), value);
}

static void set_chars(JNIEnv *env, jobject obj, const char *name, const jchar *chars, jsize len)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jcharArray array = (*env)->NewCharArray(env, len);
	(*env)->SetCharArrayRegion(env, array, 0, len, chars);
	(*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, cls, name, "[C"), array);
}

/* The block's bytes, or NULL unless a card is selected and the block lies in the authenticated sector. */
static unsigned char *block(jshort adr)
{
	if (!selected || adr < 0 || adr >= 64 || adr / 4 != auth_sector)
		return NULL;
	return card + adr * 16;
}

static int hex_digit(jchar c)
{
	if (c >= '0' && c <= '9')
		return c - '0';
	if (c >= 'A' && c <= 'F')
		return c - 'A' + 10;
	if (c >= 'a' && c <= 'f')
		return c - 'a' + 10;
	return -1;
}

/* Value-block layout: the value, its inverse, the value, then address, inverse, address, inverse. */
static void store_value(unsigned char *b, int32_t value, unsigned char adr)
{
	for (int i = 0; i < 4; i++)
	{
		b[i] = b[8 + i] = (uint32_t)value >> (8 * i);
		b[4 + i] = ~b[i];
	}
	b[12] = b[14] = adr;
	b[13] = b[15] = ~adr;
}

/* Returns 0 where the block is not in the value-block layout. */
static int load_value(const unsigned char *b, int32_t *value)
{
	for (int i = 0; i < 4; i++)
		if (b[8 + i] != b[i] || (b[4 + i] ^ b[i]) != 0xFF)
			return 0;
	if (b[14] != b[12] || b[15] != b[13] || (b[13] ^ b[12]) != 0xFF)
		return 0;
	*value = (int32_t)(b[0] | b[1] << 8 | b[2] << 16 | (uint32_t)b[3] << 24);
	return 1;
}

static jshort add_value(jshort adr, jlong delta)
{
	unsigned char *b = block(adr);
	int32_t value;
	if (b == NULL || !load_value(b, &value))
		return FAIL;
	store_value(b, (int32_t)(value + delta), b[12]);
	return 0;
}

JNIEXPORT jint FN(rf_1init)(JNIEnv *env, jobject obj, jshort port, jint baud)
{
	reader_open = getenv("READER_CARD") != NULL;
	return reader_open ? 0 : -1;
}

JNIEXPORT jshort FN(rf_1exit)(JNIEnv *env, jobject obj, jint icdev)
{
	if (!reader_open)
		return FAIL;
	reader_open = selected = 0;
	auth_sector = -1;
	return 0;
}

/* There is no buzzer here. */
JNIEXPORT jshort FN(rf_1beep)(JNIEnv *env, jobject obj, jint icdev, jshort time)
{
	return reader_open ? 0 : FAIL;
}

JNIEXPORT jshort FN(rf_1card)(JNIEnv *env, jobject obj, jint icdev, jshort mode)
{
	if (!reader_open)
		return FAIL;
	if (!card_loaded)
	{
		FILE *f = fopen(getenv("READER_CARD"), "rb");
		unsigned char extra;
		if (f == NULL)
			return FAIL;
		card_loaded = fread(card, 1, sizeof card, f) == sizeof card && fread(&extra, 1, 1, f) == 0;
		fclose(f);
		if (!card_loaded)
			return FAIL;
	}
	selected = 1;
	auth_sector = -1;
	set_long(env, obj, "_Snr", card[0] | card[1] << 8 | card[2] << 16 | (jlong)card[3] << 24);
	return 0;
}

/* Modes 0-3 check key A of the sector's trailer, modes 4-7 key B. */
JNIEXPORT jshort FN(rf_1authentication)(JNIEnv *env, jobject obj, jint icdev, jshort mode, jshort sec)
{
	auth_sector = -1;
	if (!selected || mode < 0 || mode > 7 || sec < 0 || sec >= 16)
		return FAIL;
	if (memcmp(card + (sec * 4 + 3) * 16 + (mode < 4 ? 0 : 10), transport_key, 6) != 0)
		return FAIL;
	auth_sector = sec;
	return 0;
}

JNIEXPORT jshort FN(rf_1write)(JNIEnv *env, jobject obj, jint icdev, jshort adr, jcharArray data)
{
	unsigned char *b = block(adr);
	jchar chars[16];
	if (b == NULL || (*env)->GetArrayLength(env, data) < 16)
		return FAIL;
	(*env)->GetCharArrayRegion(env, data, 0, 16, chars);
	for (int i = 0; i < 16; i++)
		b[i] = (unsigned char)chars[i];
	return 0;
}

JNIEXPORT jshort FN(rf_1read)(JNIEnv *env, jobject obj, jint icdev, jshort adr)
{
	unsigned char *b = block(adr);
	jchar chars[16];
	if (b == NULL)
		return FAIL;
	for (int i = 0; i < 16; i++)
		chars[i] = b[i];
	set_chars(env, obj, "_Data", chars, 16);
	return 0;
}

JNIEXPORT jshort FN(rf_1write_1hex)(JNIEnv *env, jobject obj, jint icdev, jshort adr, jcharArray data)
{
	unsigned char *b = block(adr), bytes[16];
	jchar chars[32];
	if (b == NULL || (*env)->GetArrayLength(env, data) < 32)
		return FAIL;
	(*env)->GetCharArrayRegion(env, data, 0, 32, chars);
	for (int i = 0; i < 32; i++)
	{
		int d = hex_digit(chars[i]);
		if (d < 0)
			return FAIL;
		bytes[i / 2] = i % 2 ? bytes[i / 2] | d : d << 4;
	}
	memcpy(b, bytes, 16);
	return 0;
}

JNIEXPORT jshort FN(rf_1read_1hex)(JNIEnv *env, jobject obj, jint icdev, jshort adr)
{
	static const char digits[] = "0123456789ABCDEF";
	unsigned char *b = block(adr);
	jchar chars[32];
	if (b == NULL)
		return FAIL;
	for (int i = 0; i < 16; i++)
	{
		chars[2 * i] = digits[b[i] >> 4];
		chars[2 * i + 1] = digits[b[i] & 15];
	}
	set_chars(env, obj, "_HexData", chars, 32);
	return 0;
}

JNIEXPORT jshort FN(rf_1initval)(JNIEnv *env, jobject obj, jint icdev, jshort adr, jlong value)
{
	unsigned char *b = block(adr);
	if (b == NULL)
		return FAIL;
	store_value(b, (int32_t)value, (unsigned char)adr);
	return 0;
}

JNIEXPORT jshort FN(rf_1readval)(JNIEnv *env, jobject obj, jint icdev, jshort adr)
{
	unsigned char *b = block(adr);
	int32_t value;
	if (b == NULL || !load_value(b, &value))
		return FAIL;
	set_long(env, obj, "_Value", value);
	return 0;
}

JNIEXPORT jshort FN(rf_1increment)(JNIEnv *env, jobject obj, jint icdev, jshort adr, jlong va)
{
	return add_value(adr, va);
}

JNIEXPORT jshort FN(rf_1decrement)(JNIEnv *env, jobject obj, jint icdev, jshort adr, jlong va)
{
	return add_value(adr, -va);
}

/* Nothing is selected or authenticated after a halt. */
JNIEXPORT jshort FN(rf_1halt)(JNIEnv *env, jobject obj, jint icdev)
{
	if (!selected)
		return FAIL;
	selected = 0;
	auth_sector = -1;
	return 0;
}
