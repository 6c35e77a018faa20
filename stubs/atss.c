/*
 * Stand-in for the device's screen-capture library "atss" (libatss.so), which can't be had
 * off the device. It exports the one function that SocketServer declares,
 * SocketServer.screenShot(String path), and writes to that path a picture of a stand-in
 * screen: a blue square on a white background, 120 x 200 pixels, as a 24-bit BMP (the
 * file name may still end in .jpg; BitmapFactory reads the format from the data).
 */
#include <jni.h>
#include <stdio.h>

#define WIDTH 120
#define HEIGHT 200

static void put32(unsigned char *p, unsigned int v)
{
	p[0] = v & 0xff;
	p[1] = (v >> 8) & 0xff;
	p[2] = (v >> 16) & 0xff;
	p[3] = (v >> 24) & 0xff;
}

JNIEXPORT void JNICALL
Java_com_melrolia_autotesting_SocketServer_screenShot(JNIEnv *env, jclass cls, jstring imageFilePath)
{
	unsigned char header[54] = { 'B', 'M' };
	unsigned char row[WIDTH * 3];
	const char *path = (*env)->GetStringUTFChars(env, imageFilePath, NULL);
	FILE *f = fopen(path, "wb");
	int x, y;

	(*env)->ReleaseStringUTFChars(env, imageFilePath, path);
	if (f == NULL)
		return;
	put32(header + 2, sizeof(header) + sizeof(row) * HEIGHT);
	put32(header + 10, sizeof(header));
	put32(header + 14, 40);
	put32(header + 18, WIDTH);
	put32(header + 22, HEIGHT);
	header[26] = 1;
	header[28] = 24;
	fwrite(header, 1, sizeof(header), f);
	/* rows bottom-up, pixels blue-green-red; WIDTH * 3 is a multiple of 4, so no padding */
	for (y = 0; y < HEIGHT; y++) {
		for (x = 0; x < WIDTH; x++) {
			int inside = x >= 30 && x < 90 && y >= 70 && y < 130;
			row[x * 3] = 255;
			row[x * 3 + 1] = inside ? 0 : 255;
			row[x * 3 + 2] = inside ? 0 : 255;
		}
		fwrite(row, 1, sizeof(row), f);
	}
	fclose(f);
}
