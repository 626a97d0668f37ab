/*
 * Stand-in for the tablet's vendor JNI library libi2c.so, which can't be had: the five natives of
 * com.cyvator.i2c.I2C over Linux i2c-dev (/dev/i2c-N). A bus that can't be opened raises an
 * IOException.
 */
#include <dirent.h>
#include <fcntl.h>
#include <jni.h>
#include <linux/i2c-dev.h>
#include <stdio.h>
#include <string.h>
#include <sys/ioctl.h>
#include <unistd.h>

static void throw_io(JNIEnv *env, const char *msg) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), msg);
}

/* Opens bus and addresses chip, or throws and returns -1. */
static int open_chip(JNIEnv *env, jint bus, jbyte chip, int force) {
    char path[32];
    snprintf(path, sizeof path, "/dev/i2c-%d", bus);
    int fd = open(path, O_RDWR);
    if (fd < 0) {
        throw_io(env, path);
        return -1;
    }
    if (ioctl(fd, force ? I2C_SLAVE_FORCE : I2C_SLAVE, chip & 0x7f) < 0) {
        close(fd);
        throw_io(env, "chip address");
        return -1;
    }
    return fd;
}

/* Writes dataaddr then reads len bytes; null when the chip does not answer. */
static jbyteArray read_chip(JNIEnv *env, jint bus, jbyte chip, jbyte dataaddr, int len) {
    int fd = open_chip(env, bus, chip, 0);
    if (fd < 0 || len <= 0) {
        if (fd >= 0) close(fd);
        return NULL;
    }
    unsigned char buf[256];
    if (len > (int) sizeof buf) len = sizeof buf;
    jbyteArray res = NULL;
    if (write(fd, &dataaddr, 1) == 1 && read(fd, buf, len) == len) {
        res = (*env)->NewByteArray(env, len);
        (*env)->SetByteArrayRegion(env, res, 0, len, (jbyte *) buf);
    }
    close(fd);
    return res;
}

/* Writes dataaddr followed by len bytes of data; 0 on success. */
static jint write_chip(JNIEnv *env, jint bus, jbyte chip, jbyte dataaddr, jbyteArray data, int len,
                       int force) {
    int fd = open_chip(env, bus, chip, force);
    if (fd < 0) return -1;
    unsigned char buf[257];
    if (len > (*env)->GetArrayLength(env, data)) len = (*env)->GetArrayLength(env, data);
    if (len < 0) len = 0;
    if (len > 256) len = 256;
    buf[0] = dataaddr;
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) buf + 1);
    int ret = write(fd, buf, len + 1) == len + 1 ? 0 : -1;
    close(fd);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_cyvator_i2c_I2C_i2cset(JNIEnv *env, jclass cls, jint bus, jbyte chip,
                                                       jbyte dataaddr, jbyteArray buf, jint force) {
    return write_chip(env, bus, chip, dataaddr, buf, (*env)->GetArrayLength(env, buf), force);
}

JNIEXPORT jbyteArray JNICALL Java_com_cyvator_i2c_I2C_i2cget(JNIEnv *env, jclass cls, jint bus,
                                                             jbyte chip, jbyte dataaddr, jint len) {
    return read_chip(env, bus, chip, dataaddr, len);
}

JNIEXPORT jint JNICALL Java_com_cyvator_i2c_I2C_geti2cBusNameList(JNIEnv *env, jclass cls,
                                                                  jobject names) {
    DIR *dir = opendir("/dev");
    if (dir == NULL) {
        throw_io(env, "/dev");
        return -1;
    }
    jclass sb = (*env)->GetObjectClass(env, names);
    jmethodID append = (*env)->GetMethodID(env, sb, "append",
                                           "(Ljava/lang/String;)Ljava/lang/StringBuilder;");
    int count = 0;
    struct dirent *entry;
    while ((entry = readdir(dir)) != NULL) {
        if (strncmp(entry->d_name, "i2c-", 4) != 0) continue;
        char name[300];
        snprintf(name, sizeof name, "%s%s", count++ ? ";" : "", entry->d_name);
        (*env)->CallObjectMethod(env, names, append, (*env)->NewStringUTF(env, name));
    }
    closedir(dir);
    return 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_cyvator_i2c_I2C_readI2CBlock(JNIEnv *env, jclass cls, jint bus,
                                                                   jbyte chip, jbyte dataaddr,
                                                                   jbyte size) {
    return read_chip(env, bus, chip, dataaddr, (unsigned char) size);
}

JNIEXPORT jint JNICALL Java_com_cyvator_i2c_I2C_writeI2CBlock(JNIEnv *env, jclass cls, jint bus,
                                                              jbyte chip, jbyte dataaddr,
                                                              jbyteArray buf, jbyte size) {
    return write_chip(env, bus, chip, dataaddr, buf, (unsigned char) size, 0);
}
