/*
 * JNI side of com.alnezo.NativeUsb: thin wrappers over Linux usbdevfs ioctls on the file
 * descriptor of an open UsbDeviceConnection. Covers claiming an interface, switching alternate
 * settings, synchronous bulk transfers and a ring of isochronous URBs that are reaped, packed as
 * [u16le length][bytes] records and resubmitted. Every failure is returned as -errno; errName
 * turns such a code into its symbolic name. Iso handles are heap pointers shifted right by one
 * bit, so they stay positive even with tagged (top-byte) pointers on arm64.
 */
#include <linux/usbdevice_fs.h>
#include <sys/ioctl.h>
#include <poll.h>
#include <errno.h>
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>
#include <stdio.h>

#define FN(name) JNICALL Java_com_alnezo_NativeUsb_##name

typedef struct {
    int fd, ep, pkt, npk, nurb, err;   /* err: fatal code held back while packed data is returned */
    struct usbdevfs_urb **urb;
    char *live;                        /* 1 while the URB is submitted to the kernel */
} iso_t;

static jlong to_handle(iso_t *h) { return (jlong)((uintptr_t)h >> 1); }
static iso_t *from_handle(jlong v) { return (iso_t *)((uintptr_t)v << 1); }

JNIEXPORT jint FN(claimInterface)(JNIEnv *env, jobject self, jint fd, jint ifnum) {
    unsigned int n = (unsigned int)ifnum;
    return ioctl(fd, USBDEVFS_CLAIMINTERFACE, &n) < 0 ? -errno : 0;
}

JNIEXPORT jint FN(setInterface)(JNIEnv *env, jobject self, jint fd, jint ifnum, jint alt) {
    struct usbdevfs_setinterface s = { .interface = (unsigned int)ifnum, .altsetting = (unsigned int)alt };
    return ioctl(fd, USBDEVFS_SETINTERFACE, &s) < 0 ? -errno : 0;
}

JNIEXPORT jint FN(bulkTransfer)(JNIEnv *env, jobject self, jint fd, jint ep, jbyteArray buf, jint len, jint timeoutMs) {
    if (!buf || len < 0) return -EINVAL;
    jsize cap = (*env)->GetArrayLength(env, buf);
    if (len > cap) len = cap;
    void *tmp = malloc(len ? (size_t)len : 1);
    if (!tmp) return -ENOMEM;
    int in = ep & 0x80;
    if (!in && len) (*env)->GetByteArrayRegion(env, buf, 0, len, tmp);
    struct usbdevfs_bulktransfer bt = {
        .ep = (unsigned int)ep, .len = (unsigned int)len,
        .timeout = timeoutMs > 0 ? (unsigned int)timeoutMs : 0, .data = tmp };
    int r = ioctl(fd, USBDEVFS_BULK, &bt);
    if (r < 0) r = -errno;
    else if (in && r > 0) (*env)->SetByteArrayRegion(env, buf, 0, r > len ? len : r, tmp);
    free(tmp);
    return r;
}

/* Discards live URBs, reaps them back (bounded to ~1 s) and frees the handle. If the kernel
 * still holds a URB after that, everything is leaked rather than freed under it. */
static void iso_teardown(iso_t *h) {
    int left = 0;
    for (int i = 0; i < h->nurb; i++)
        if (h->live[i]) { ioctl(h->fd, USBDEVFS_DISCARDURB, h->urb[i]); left++; }
    for (int tries = 0; left > 0 && tries < 20; ) {
        struct usbdevfs_urb *u = NULL;
        if (ioctl(h->fd, USBDEVFS_REAPURBNDELAY, &u) == 0) {
            uintptr_t i = (uintptr_t)u->usercontext;
            if (i < (uintptr_t)h->nurb && h->urb[i] == u && h->live[i]) { h->live[i] = 0; left--; }
        } else if (errno == EAGAIN) {
            struct pollfd p = { .fd = h->fd, .events = POLLOUT };
            poll(&p, 1, 50);
            tries++;
        } else if (errno != EINTR) {
            left = 0;   /* ENODEV/EBADF: the kernel has dropped or will never return the rest */
        }
    }
    if (left > 0) return;
    for (int i = 0; i < h->nurb; i++)
        if (h->urb[i]) { free(h->urb[i]->buffer); free(h->urb[i]); }
    free(h->urb); free(h->live); free(h);
}

JNIEXPORT jlong FN(isoStart)(JNIEnv *env, jobject self, jint fd, jint ep, jint pktSize, jint numPkts, jint numUrbs) {
    if (pktSize <= 0 || pktSize > 0xFFFF || numPkts <= 0 || numUrbs <= 0) return -EINVAL;
    iso_t *h = calloc(1, sizeof *h);
    if (!h) return -ENOMEM;
    h->fd = fd; h->ep = ep; h->pkt = pktSize; h->npk = numPkts; h->nurb = numUrbs;
    h->urb = calloc((size_t)numUrbs, sizeof *h->urb);
    h->live = calloc((size_t)numUrbs, 1);
    int err = 0;
    if (!h->urb || !h->live) err = -ENOMEM;
    for (int i = 0; !err && i < numUrbs; i++) {
        struct usbdevfs_urb *u = calloc(1, sizeof *u + (size_t)numPkts * sizeof(struct usbdevfs_iso_packet_desc));
        if (!u) { err = -ENOMEM; break; }
        h->urb[i] = u;
        if (!(u->buffer = malloc((size_t)pktSize * numPkts))) { err = -ENOMEM; break; }
        u->type = USBDEVFS_URB_TYPE_ISO;
        u->endpoint = (unsigned char)ep;
        u->flags = USBDEVFS_URB_ISO_ASAP;
        u->buffer_length = pktSize * numPkts;
        u->number_of_packets = numPkts;
        u->usercontext = (void *)(uintptr_t)i;
        for (int k = 0; k < numPkts; k++) u->iso_frame_desc[k].length = (unsigned int)pktSize;
        if (ioctl(fd, USBDEVFS_SUBMITURB, u) < 0) { err = -errno; break; }
        h->live[i] = 1;
    }
    if (err) {
        if (h->urb && h->live) iso_teardown(h);
        else { free(h->urb); free(h->live); free(h); }
        return err;
    }
    return to_handle(h);
}

JNIEXPORT jint FN(isoReap)(JNIEnv *env, jobject self, jlong handle, jbyteArray out, jint timeoutMs) {
    if (handle <= 0 || !out) return -EINVAL;
    iso_t *h = from_handle(handle);
    if (h->err) { int e = h->err; h->err = 0; return e; }
    for (int i = 0; i < h->nurb; i++)   /* retry URBs whose resubmit failed earlier */
        if (!h->live[i]) { if (ioctl(h->fd, USBDEVFS_SUBMITURB, h->urb[i]) < 0) return -errno; h->live[i] = 1; }
    struct pollfd p = { .fd = h->fd, .events = POLLOUT };
    int r = poll(&p, 1, timeoutMs);
    if (r < 0) return errno == EINTR ? 0 : -errno;
    if (r == 0) return 0;
    if (p.revents & POLLNVAL) return -EBADF;
    jsize cap = (*env)->GetArrayLength(env, out);
    int urbBytes = h->npk * (2 + h->pkt), packed = 0, got = 0, err = 0;
    while (!got || cap - packed >= urbBytes) {
        struct usbdevfs_urb *u = NULL;
        if (ioctl(h->fd, USBDEVFS_REAPURBNDELAY, &u) < 0) {
            if (errno == EINTR) continue;
            if (errno != EAGAIN) err = -errno;
            break;
        }
        uintptr_t i = (uintptr_t)u->usercontext;
        if (i >= (uintptr_t)h->nurb || h->urb[i] != u) continue;   /* not one of ours */
        got = 1; h->live[i] = 0;
        if (u->status == 0 || u->status == -EXDEV) {   /* -EXDEV: some packets failed */
            jbyte *o = (*env)->GetPrimitiveArrayCritical(env, out, NULL);
            if (!o) { err = -ENOMEM; break; }
            for (int k = 0; k < h->npk; k++) {
                struct usbdevfs_iso_packet_desc *d = &u->iso_frame_desc[k];
                unsigned int n = d->actual_length;
                if (d->status != 0 || n == 0) continue;
                if (n > (unsigned int)h->pkt) n = (unsigned int)h->pkt;
                if ((long)packed + 2 + n > cap) break;
                o[packed] = (jbyte)(n & 0xFF); o[packed + 1] = (jbyte)(n >> 8);
                memcpy(o + packed + 2, (char *)u->buffer + (size_t)k * h->pkt, n);
                packed += 2 + (int)n;
            }
            (*env)->ReleasePrimitiveArrayCritical(env, out, o, 0);
        }
        if (ioctl(h->fd, USBDEVFS_SUBMITURB, u) < 0) { err = -errno; break; }
        h->live[i] = 1;
    }
    if (err && !packed) return err;
    h->err = err;   /* report it on the next call so this call's data is not lost */
    return packed;
}

JNIEXPORT void FN(isoStop)(JNIEnv *env, jobject self, jlong handle) {
    if (handle > 0) iso_teardown(from_handle(handle));
}

JNIEXPORT jstring FN(errName)(JNIEnv *env, jobject self, jint err) {
    long e = err < 0 ? -(long)err : err;
    const char *s = NULL;
    char tmp[24];
#define E(x) case x: s = #x; break;
    switch (e) {
    case 0: s = "OK"; break;
    E(EPERM) E(ENOENT) E(ESRCH) E(EINTR) E(EIO) E(ENXIO) E(E2BIG) E(EBADF) E(EAGAIN)
    E(ENOMEM) E(EACCES) E(EFAULT) E(EBUSY) E(EEXIST) E(EXDEV) E(ENODEV) E(EINVAL) E(ENFILE)
    E(EMFILE) E(ENOTTY) E(EFBIG) E(ENOSPC) E(ESPIPE) E(EPIPE) E(EDOM) E(ERANGE) E(ENOSYS)
    E(ENODATA) E(ETIME) E(ENOSR) E(ECOMM) E(EPROTO) E(EOVERFLOW) E(EILSEQ) E(EREMOTEIO)
    E(EMSGSIZE) E(EOPNOTSUPP) E(ENOBUFS) E(ECONNRESET) E(ENOTCONN) E(ESHUTDOWN)
    E(ETIMEDOUT) E(EALREADY) E(EINPROGRESS) E(ECANCELED) E(EHOSTUNREACH)
    default: snprintf(tmp, sizeof tmp, "E%ld", e); s = tmp;
    }
#undef E
    return (*env)->NewStringUTF(env, s);
}
