/*
 * atjniisp.c - stand-in for the maker's atjniisp library and the target board.
 *
 * This JNI library implements the natives of com.calrotec.flip.Java2c. It
 * replaces the maker's native atjniisp library AND the target board behind it:
 * it is a simulated target. No real port is opened; opening an RS232, USB or
 * CAN link only marks the simulated target as reachable.
 *
 * The simulated target keeps memories 00..FF as byte arrays, blank (0xFF) at
 * first and grown as needed. They live as long as the process, across links.
 * Buffer operations work on the Java buffer handed over by
 * Device.setNativeBufferIntArray() (nothing is handed over in demo mode, and
 * then nothing is done). Failures are reported only as
 * java.lang.UnsatisfiedLinkError with a message.
 *
 * Command language (shared by the protocol files and this stand-in)
 *
 * Framing by protocol kind (createProtocol: name prefix "RS232", "USB", else CAN):
 *   RS232  ':' + payload + a two-digit checksum. The checksum is the low byte of
 *          the two's complement of the sum of the digit pairs of the payload
 *          taken from the start, a last single digit counting as its own value,
 *          written as two upper-case digits. A wrong one: "Checksum error."
 *   USB    payload alone.
 *   CAN    three characters "00n" (n a decimal digit; the Java side rewrites
 *          them into an identifier) + payload. The three characters are skipped.
 *
 * Payload: hex (any case), first byte the operation:
 *
 *   op     payload          effect
 *   01     01 NN DD...      write NN bytes at the write pointer, which advances
 *                           (program_data + 01 + value)
 *   02     02 AAAA ...      set the write pointer to AAAA in the selected memory
 *                           (prog_<name> used with program_data; program_start
 *                           + start/end); trailing data is ignored
 *   03     03 NN AAAA DD... write NN bytes at AAAA in the selected memory
 *                           (program_memory: its LLAAAA placeholder becomes
 *                           01 + address)
 *   04     04 MM AAAA DD    write byte DD at AAAA of memory MM (prog_bsb,
 *                           prog_eb, ... + the typed value; security levels)
 *   05     05 MM AAAA       read the byte at AAAA of memory MM; reply = that byte
 *   06     06 MM            select memory MM (select_memory_*)
 *   07     07 MM [MM...]    erase: fill memory MM (FF = the selected one) and
 *                           each further listed memory with FF
 *   08/09  08 MM AAAA BB    AND / OR the byte at AAAA of memory MM with BB
 *          09 MM AAAA BB    (fuse enable/disable commands)
 *   0A     0A               start the application / reset: the target leaves
 *                           the boot loader (startApplication hands its command
 *                           over as is, unchecked)
 *
 * Values appended by the Java code may be unpadded or lower case: a data field
 * shorter than its width is read as one hex number. Data after the last field
 * of an operation is ignored. Only op 05 has a reply byte; getResult() returns
 * the reply of the last op 05 sent with storeReply = 1 ("FF" before any).
 *
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *        -o libatjniisp.so atjniisp.c -lpthread
 */
#define _POSIX_C_SOURCE 200809L

#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_calrotec_flip_Java2c_##name

#define NMEM     256
#define BLOCK    4096         /* bytes per step of a memory operation */
#define PAUSE_NS 30000000L    /* pause per step: 128 KB take about one second */
#define MSG_LEN  256

enum { RS232, USB, CAN };
enum { OP_READ, OP_PROGRAM, OP_VERIFY, OP_BLANK };
enum { CMD_OK, CMD_BAD, CMD_UNKNOWN, CMD_NOMEM };

typedef struct { unsigned char *data; size_t size; } Mem;

/* Everything below is guarded by lock, except the volatile flags. The lock is
 * never held across a call into Java. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jobject g_app;             /* application object given to init */
static jintArray g_buf;           /* array last handed over by setNativeBuffer */
static unsigned long g_handed;    /* counts setNativeBuffer calls */
static Mem g_mem[NMEM];           /* the simulated target's memories */
static int g_sel;                 /* memory selected with op 06 */
static unsigned long g_wp;        /* write pointer of op 01 */
static int g_kind = RS232;        /* framing */
static char g_lasterr[MSG_LEN];

static volatile int g_result = 0xFF;  /* last stored reply */
static volatile int g_debug;
static volatile int g_link;           /* a link is open */
static volatile jint g_curr;          /* progress, buffer index */
static volatile int g_stop;           /* stop the running memory operation */

/* ------------------------------------------------------------------------ */
/* Errors, logging, calls into Java                                          */
/* ------------------------------------------------------------------------ */

/* Throws UnsatisfiedLinkError with a formatted message. Never called with the
 * lock held. */
static void fail(JNIEnv *env, const char *fmt, ...)
{
    char msg[MSG_LEN];
    jclass cls;
    va_list ap;

    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);
    pthread_mutex_lock(&lock);
    memcpy(g_lasterr, msg, sizeof msg);
    pthread_mutex_unlock(&lock);
    cls = (*env)->FindClass(env, "java/lang/UnsatisfiedLinkError");
    if (cls != NULL)
        (*env)->ThrowNew(env, cls, msg);
}

/* Local reference to the application object, or NULL before init. */
static jobject app_ref(JNIEnv *env)
{
    jobject app;

    pthread_mutex_lock(&lock);
    app = g_app != NULL ? (*env)->NewLocalRef(env, g_app) : NULL;
    pthread_mutex_unlock(&lock);
    return app;
}

/* Calls a method of obj; returns its object result (NULL for void ones). On
 * any Java exception the exception stays pending and NULL is returned. */
static jobject call(JNIEnv *env, jobject obj, const char *name, const char *sig, ...)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID mid = (*env)->GetMethodID(env, cls, name, sig);
    jobject res = NULL;
    va_list ap;

    (*env)->DeleteLocalRef(env, cls);
    if (mid == NULL)
        return NULL;
    va_start(ap, sig);
    if (sig[strlen(sig) - 1] == 'V')
        (*env)->CallVoidMethodV(env, obj, mid, ap);
    else
        res = (*env)->CallObjectMethodV(env, obj, mid, ap);
    va_end(ap);
    return (*env)->ExceptionCheck(env) ? NULL : res;
}

/* In debug mode, sends a line to the application's dataLog(String). Never
 * called with an exception pending or with the lock held. */
static void dlog(JNIEnv *env, const char *fmt, ...)
{
    char msg[MSG_LEN];
    jobject app;
    jstring s;
    va_list ap;

    if (!g_debug || (app = app_ref(env)) == NULL)
        return;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);
    s = (*env)->NewStringUTF(env, msg);
    if (s != NULL)
        call(env, app, "dataLog", "(Ljava/lang/String;)V", s);
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, s);
    (*env)->DeleteLocalRef(env, app);
}

/* Asks the Java side for the current buffer: getDevice(), then
 * Device.setNativeBufferIntArray(), which calls back setNativeBuffer on this
 * thread. Returns a local reference to the array and stores the device in
 * *dev, or returns NULL when nothing was handed over (demo mode) or a Java
 * exception is pending. */
static jintArray fetch_buffer(JNIEnv *env, jobject *dev)
{
    jobject app = app_ref(env);
    jintArray arr = NULL;
    unsigned long before;

    *dev = NULL;
    if (app == NULL)
        return NULL;
    *dev = call(env, app, "getDevice", "()Lcom/calrotec/flip/Device;");
    (*env)->DeleteLocalRef(env, app);
    if (*dev == NULL)
        return NULL;
    pthread_mutex_lock(&lock);
    before = g_handed;
    pthread_mutex_unlock(&lock);
    call(env, *dev, "setNativeBufferIntArray", "()V");
    if ((*env)->ExceptionCheck(env))
        return NULL;
    pthread_mutex_lock(&lock);
    if (g_handed != before && g_buf != NULL)
        arr = (*env)->NewLocalRef(env, g_buf);
    pthread_mutex_unlock(&lock);
    return arr;
}

static long long base_address(JNIEnv *env, jobject dev)
{
    jclass cls = (*env)->GetObjectClass(env, dev);
    jmethodID mid = (*env)->GetMethodID(env, cls, "getMemoryBaseAddress", "()J");

    (*env)->DeleteLocalRef(env, cls);
    return mid != NULL ? (long long)(*env)->CallLongMethod(env, dev, mid) : 0;
}

/* Copies a Java path, turning '\' into '/'. Returns NULL (exception pending or
 * thrown) on failure; free() the result. */
static char *get_path(JNIEnv *env, jstring jpath)
{
    const char *s;
    char *p, *q;

    if (jpath == NULL) {
        fail(env, "No file name.");
        return NULL;
    }
    if ((s = (*env)->GetStringUTFChars(env, jpath, NULL)) == NULL)
        return NULL;
    if ((p = malloc(strlen(s) + 1)) != NULL)
        strcpy(p, s);
    (*env)->ReleaseStringUTFChars(env, jpath, s);
    if (p == NULL) {
        fail(env, "Out of memory.");
        return NULL;
    }
    for (q = p; *q != '\0'; q++)
        if (*q == '\\')
            *q = '/';
    return p;
}

static int hexval(int c)
{
    if (c >= '0' && c <= '9')
        return c - '0';
    if (c >= 'a' && c <= 'f')
        return c - 'a' + 10;
    if (c >= 'A' && c <= 'F')
        return c - 'A' + 10;
    return -1;
}

static int hex2(const char *s)
{
    int h = hexval((unsigned char)s[0]), l = h < 0 ? -1 : hexval((unsigned char)s[1]);

    return l < 0 ? -1 : h * 16 + l;
}

/* ------------------------------------------------------------------------ */
/* The simulated target's memories (lock held)                               */
/* ------------------------------------------------------------------------ */

/* Makes memory m hold at least bytes [0, end); new bytes are blank. */
static int mem_fit(int m, size_t end)
{
    Mem *p = &g_mem[m];
    unsigned char *d;
    size_t n;

    if (end <= p->size)
        return 0;
    n = (end + BLOCK - 1) / BLOCK * BLOCK;
    if ((d = realloc(p->data, n)) == NULL)
        return -1;
    memset(d + p->size, 0xFF, n - p->size);
    p->data = d;
    p->size = n;
    return 0;
}

static int mem_get(int m, size_t a)
{
    return a < g_mem[m].size ? g_mem[m].data[a] : 0xFF;
}

static int mem_put(int m, size_t a, long v)
{
    if (mem_fit(m, a + 1) != 0)
        return -1;
    g_mem[m].data[a] = (unsigned char)v;
    return 0;
}

static void mem_erase(int m)
{
    free(g_mem[m].data);
    g_mem[m].data = NULL;
    g_mem[m].size = 0;
}

/* ------------------------------------------------------------------------ */
/* Command language (lock held)                                              */
/* ------------------------------------------------------------------------ */

typedef struct { const char *p, *end; } Reader;

/* Next field of `width` hex digits; a shorter rest of the payload is read as
 * one number. Returns -1 if nothing is left, -2 if not hex. */
static long field(Reader *r, int width)
{
    long v = 0;
    int i, d, n = (int)(r->end - r->p);

    if (n <= 0)
        return -1;
    if (n > width)
        n = width;
    for (i = 0; i < n; i++) {
        if ((d = hexval((unsigned char)r->p[i])) < 0)
            return -2;
        v = v * 16 + d;
    }
    r->p += n;
    return v;
}

/* Runs one payload on the target. *reply gets the reply byte, or -1. */
static int run_payload(const char *pl, size_t len, int *reply)
{
    Reader r = { pl, pl + len };
    long op = field(&r, 2), n, m, a, v, i;

    *reply = -1;
    switch (op) {
    case 0x01:                                  /* 01 NN DD... */
        if ((n = field(&r, 2)) < 0)
            return CMD_BAD;
        for (i = 0; i < n; i++) {
            if ((v = field(&r, 2)) < 0)
                return CMD_BAD;
            if (mem_put(g_sel, g_wp++, v) != 0)
                return CMD_NOMEM;
        }
        return CMD_OK;
    case 0x02:                                  /* 02 AAAA ... */
        if ((a = field(&r, 4)) < 0)
            return CMD_BAD;
        g_wp = (unsigned long)a;
        return CMD_OK;
    case 0x03:                                  /* 03 NN AAAA DD... */
        if ((n = field(&r, 2)) < 0 || (a = field(&r, 4)) < 0)
            return CMD_BAD;
        for (i = 0; i < n; i++) {
            if ((v = field(&r, 2)) < 0)
                return CMD_BAD;
            if (mem_put(g_sel, a + i, v) != 0)
                return CMD_NOMEM;
        }
        return CMD_OK;
    case 0x04:                                  /* 04 MM AAAA DD */
        if ((m = field(&r, 2)) < 0 || (a = field(&r, 4)) < 0 || (v = field(&r, 2)) < 0)
            return CMD_BAD;
        return mem_put(m, a, v) != 0 ? CMD_NOMEM : CMD_OK;
    case 0x05:                                  /* 05 MM AAAA */
        if ((m = field(&r, 2)) < 0 || (a = field(&r, 4)) < 0)
            return CMD_BAD;
        *reply = mem_get(m, a);
        return CMD_OK;
    case 0x06:                                  /* 06 MM */
        if ((m = field(&r, 2)) < 0)
            return CMD_BAD;
        g_sel = (int)m;
        return CMD_OK;
    case 0x07:                                  /* 07 MM [MM...] */
        if ((m = field(&r, 2)) == -1)
            return CMD_BAD;
        do {
            if (m < 0)
                return CMD_BAD;
            mem_erase(m == 0xFF ? g_sel : (int)m);
        } while ((m = field(&r, 2)) != -1);
        return CMD_OK;
    case 0x08:                                  /* 08 MM AAAA BB */
    case 0x09:                                  /* 09 MM AAAA BB */
        if ((m = field(&r, 2)) < 0 || (a = field(&r, 4)) < 0 || (v = field(&r, 2)) < 0)
            return CMD_BAD;
        v = op == 0x08 ? (mem_get(m, a) & v) : (mem_get(m, a) | v);
        return mem_put(m, a, v) != 0 ? CMD_NOMEM : CMD_OK;
    case 0x0A:                                  /* 0A: start the application */
        return CMD_OK;
    default:
        return op < 0 ? CMD_BAD : CMD_UNKNOWN;
    }
}

/* RS232 checksum of a payload: two's complement of the sum of its digit pairs
 * (a last single digit counts as its own value). -1 if not hex. */
static int checksum(const char *pl, size_t len)
{
    Reader r = { pl, pl + len };
    long v, sum = 0;

    while ((v = field(&r, 2)) != -1) {
        if (v < 0)
            return -1;
        sum += v;
    }
    return (int)(-sum & 0xFF);
}

/* Unframes and runs one command; on failure writes the message into err. */
static void run_command(const char *cmd, int *reply, char *err, size_t esz)
{
    const char *pl = cmd;
    size_t len = strlen(cmd);
    int res, cs;

    *reply = -1;
    if (g_kind == RS232) {
        if (len < 5 || cmd[0] != ':' || hex2(cmd + len - 2) < 0
                || (cs = checksum(cmd + 1, len - 3)) < 0) {
            snprintf(err, esz, "Bad command: %.200s", cmd);
            return;
        }
        pl = cmd + 1;
        len -= 3;
        if (cs != hex2(cmd + len + 1)) {
            snprintf(err, esz, "Checksum error.");
            return;
        }
    } else if (g_kind == CAN) {
        if (len < 3) {
            snprintf(err, esz, "Bad command: %.200s", cmd);
            return;
        }
        pl += 3;
        len -= 3;
    }
    res = run_payload(pl, len, reply);
    if (res == CMD_BAD)
        snprintf(err, esz, "Bad command: %.200s", cmd);
    else if (res == CMD_UNKNOWN)
        snprintf(err, esz, "Unknown command: %.200s", cmd);
    else if (res == CMD_NOMEM)
        snprintf(err, esz, "Out of memory.");
}

/* ------------------------------------------------------------------------ */
/* HEX and ELF files                                                         */
/* ------------------------------------------------------------------------ */

typedef struct {
    jint *buf;            /* copy of the Java buffer */
    jsize len;
    long long base;       /* Device.getMemoryBaseAddress() */
    jint lo, hi;          /* loaded index range */
} Load;

/* Stores a byte at file address addr; -1 if outside the buffer. */
static int load_byte(Load *l, long long addr, int v)
{
    long long i = addr - l->base;

    if (i < 0 || i >= l->len)
        return -1;
    l->buf[i] = v & 0xFF;
    if (i < l->lo)
        l->lo = (jint)i;
    if (i > l->hi)
        l->hi = (jint)i;
    return 0;
}

static void read_hex(const char *path, Load *l, char *err, size_t esz)
{
    char line[600];
    unsigned char rec[sizeof line / 2];
    long long base = 0, ofs;
    int ln = 0, i, v, cnt, sum;
    size_t n;
    FILE *f = fopen(path, "r");

    if (f == NULL) {
        snprintf(err, esz, "Cannot open file %.200s.", path);
        return;
    }
    while (fgets(line, sizeof line, f) != NULL) {
        ln++;
        n = strcspn(line, "\r\n");
        if (n == sizeof line - 1)
            goto bad;
        line[n] = '\0';
        if (n == 0)
            continue;
        if (line[0] != ':' || n < 11 || n % 2 == 0)
            goto bad;
        for (i = 1, cnt = 0, sum = 0; (size_t)i < n; i += 2) {
            if ((v = hex2(line + i)) < 0)
                goto bad;
            rec[cnt++] = (unsigned char)v;
            sum += v;
        }
        if (rec[0] + 5 != cnt)
            goto bad;
        if ((sum & 0xFF) != 0) {
            snprintf(err, esz, "Checksum error in %.200s at line %d.", path, ln);
            goto out;
        }
        ofs = rec[1] << 8 | rec[2];
        switch (rec[3]) {
        case 0x00:
            for (i = 0; i < rec[0]; i++)
                if (load_byte(l, base + ofs + i, rec[4 + i]) != 0) {
                    snprintf(err, esz, "Address 0x%05llX out of range.", base + ofs + i);
                    goto out;
                }
            break;
        case 0x01:
            goto out;
        case 0x02:
        case 0x04:
            if (rec[0] != 2)
                goto bad;
            base = (long long)(rec[4] << 8 | rec[5]) << (rec[3] == 0x02 ? 4 : 16);
            break;
        case 0x03:
        case 0x05:
            break;
        default:
            goto bad;
        }
    }
    goto out;
bad:
    snprintf(err, esz, "Bad record in %.200s at line %d.", path, ln);
out:
    fclose(f);
}

static unsigned long rd16(const unsigned char *p) { return p[0] | (unsigned long)p[1] << 8; }
static unsigned long rd32(const unsigned char *p) { return rd16(p) | rd16(p + 2) << 16; }

static void read_elf(const char *path, Load *l, char *err, size_t esz)
{
    unsigned char *b = NULL;
    unsigned long long size, ph, off, paddr, filesz, phent, i, j;
    long sz;
    FILE *f = fopen(path, "rb");

    if (f == NULL || fseek(f, 0, SEEK_END) != 0 || (sz = ftell(f)) < 0
            || fseek(f, 0, SEEK_SET) != 0 || (b = malloc((size_t)sz + 1)) == NULL
            || fread(b, 1, (size_t)sz, f) != (size_t)sz) {
        snprintf(err, esz, "Cannot open file %.200s.", path);
        goto out;
    }
    size = (unsigned long long)sz;
    if (size < 52 || memcmp(b, "\177ELF", 4) != 0 || b[4] != 1 || b[5] != 1) {
        snprintf(err, esz, "Not a 32-bit little-endian ELF file: %.200s.", path);
        goto out;
    }
    phent = rd16(b + 42);
    for (i = 0; i < rd16(b + 44); i++) {
        ph = rd32(b + 28) + i * phent;
        if (phent < 32 || ph + 32 > size)
            goto bad;
        if (rd32(b + ph) != 1)                  /* PT_LOAD */
            continue;
        off = rd32(b + ph + 4);
        paddr = rd32(b + ph + 12);
        filesz = rd32(b + ph + 16);
        if (off + filesz > size)
            goto bad;
        for (j = 0; j < filesz; j++)
            if (load_byte(l, (long long)(paddr + j), b[off + j]) != 0) {
                snprintf(err, esz, "Address 0x%05llX out of range.", paddr + j);
                goto out;
            }
    }
    goto out;
bad:
    snprintf(err, esz, "Bad ELF file %.200s.", path);
out:
    free(b);
    if (f != NULL)
        fclose(f);
}

#define RANGE_TYPE "Lcom/calrotec/flip/FlipConst$AddressRangeType;"

/* Records lo..hi as the buffer's HEX-file range whatever its range type: the
 * type is HEXFILE around the two setters and goes back afterwards, as BufOptDlg's
 * Restore Defaults does, so the user range stays. */
static void set_file_range(JNIEnv *env, jobject dev, int lo, int hi)
{
    jobject type = call(env, dev, "getBufferProgRangeType", "()" RANGE_TYPE);
    jclass cls = (*env)->FindClass(env, "com/calrotec/flip/FlipConst$AddressRangeType");
    jfieldID fid;

    if (type == NULL || cls == NULL
        || (fid = (*env)->GetStaticFieldID(env, cls, "HEXFILE", RANGE_TYPE)) == NULL)
        return;
    call(env, dev, "setBufferProgRangeType", "(" RANGE_TYPE ")V",
         (*env)->GetStaticObjectField(env, cls, fid));
    if (!(*env)->ExceptionCheck(env))
        call(env, dev, "setBufferAddrMin", "(I)V", lo);
    if (!(*env)->ExceptionCheck(env))
        call(env, dev, "setBufferAddrMax", "(I)V", hi);
    if (!(*env)->ExceptionCheck(env))
        call(env, dev, "setBufferProgRangeType", "(" RANGE_TYPE ")V", type);
}

/* parseHexFile / parseElfFile: load into the Java buffer, record the range. */
static jboolean load_file(JNIEnv *env, jstring jpath, int elf)
{
    char err[MSG_LEN] = "";
    jobject dev;
    jintArray arr = fetch_buffer(env, &dev);
    char *path;
    Load l;

    if (arr == NULL)
        return JNI_TRUE;
    if ((path = get_path(env, jpath)) == NULL)
        return JNI_FALSE;
    l.len = (*env)->GetArrayLength(env, arr);
    l.base = base_address(env, dev);
    l.lo = l.len;
    l.hi = -1;
    if ((*env)->ExceptionCheck(env)) {
        free(path);
        return JNI_FALSE;
    }
    if ((l.buf = malloc((size_t)l.len * sizeof(jint) + 1)) == NULL) {
        free(path);
        fail(env, "Out of memory.");
        return JNI_FALSE;
    }
    (*env)->GetIntArrayRegion(env, arr, 0, l.len, l.buf);
    if (elf)
        read_elf(path, &l, err, sizeof err);
    else
        read_hex(path, &l, err, sizeof err);
    if (err[0] == '\0') {
        (*env)->SetIntArrayRegion(env, arr, 0, l.len, l.buf);
        if (l.hi >= 0)
            set_file_range(env, dev, l.lo, l.hi);
    }
    free(l.buf);
    free(path);
    if (err[0] != '\0') {
        fail(env, "%s", err);
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

static void hex_record(FILE *f, unsigned ofs, int type, const unsigned char *d, int n)
{
    int i, sum = n + (int)(ofs >> 8) + (int)(ofs & 0xFF) + type;

    fprintf(f, ":%02X%04X%02X", (unsigned)n, ofs, (unsigned)type);
    for (i = 0; i < n; i++) {
        fprintf(f, "%02X", d[i]);
        sum += d[i];
    }
    fprintf(f, "%02X\n", (unsigned)(-sum & 0xFF));
}

/* ------------------------------------------------------------------------ */
/* Memory operations                                                         */
/* ------------------------------------------------------------------------ */

static void pause_step(void)
{
    struct timespec t = { 0, PAUSE_NS };

    nanosleep(&t, NULL);
}

/* Runs read/program/verify/blank check over buffer indices [min..max] of the
 * memory last selected, block by block. */
static jboolean mem_op(JNIEnv *env, int op, jint min, jint max)
{
    static const char *const name[] = { "read", "program", "verify", "blank check" };
    jint blk[BLOCK], a, n, i;
    jobject dev;
    jintArray arr;
    jsize len;
    int m, t, bad = -1, nomem = 0;

    if (!g_link) {
        fail(env, "Timeout error.");
        return JNI_FALSE;
    }
    if ((arr = fetch_buffer(env, &dev)) == NULL)
        return JNI_TRUE;
    len = (*env)->GetArrayLength(env, arr);
    if (op == OP_BLANK) {
        min = 0;
        max = len - 1;
    }
    if (min < 0)
        min = 0;
    if (max > len - 1)
        max = len - 1;
    g_stop = 0;
    g_curr = min;
    pthread_mutex_lock(&lock);
    m = g_sel;
    pthread_mutex_unlock(&lock);
    dlog(env, "> %s memory %02X, 0x%05X..0x%05X", name[op], m, min, max);

    for (a = min; a <= max; a += n) {
        if (g_stop) {
            dlog(env, "< stopped at 0x%05X", a);
            return JNI_FALSE;
        }
        n = max - a + 1 < BLOCK ? max - a + 1 : BLOCK;
        if (op == OP_PROGRAM || op == OP_VERIFY)
            (*env)->GetIntArrayRegion(env, arr, a, n, blk);
        pthread_mutex_lock(&lock);
        if (op == OP_PROGRAM)
            nomem = mem_fit(m, (size_t)(a + n)) != 0;
        for (i = 0; i < n && !nomem && bad < 0; i++) {
            t = mem_get(m, (size_t)(a + i));
            if (op == OP_READ)
                blk[i] = t;
            else if (op == OP_PROGRAM)
                g_mem[m].data[a + i] = (unsigned char)blk[i];
            else if (t != (op == OP_VERIFY ? (blk[i] & 0xFF) : 0xFF))
                bad = a + i;
        }
        pthread_mutex_unlock(&lock);
        if (op == OP_READ)
            (*env)->SetIntArrayRegion(env, arr, a, n, blk);
        g_curr = a + n - 1;
        if (nomem) {
            fail(env, "Out of memory.");
            return JNI_FALSE;
        }
        if (bad >= 0) {
            dlog(env, "< fail at 0x%05X", bad);
            fail(env, op == OP_VERIFY ? "Verify device fail at 0x%05X"
                                      : "Blank check fail at 0x%05X", bad);
            return JNI_FALSE;
        }
        if (a + n <= max)
            pause_step();
    }
    dlog(env, "< done");
    return JNI_TRUE;
}

/* ------------------------------------------------------------------------ */
/* Natives                                                                   */
/* ------------------------------------------------------------------------ */

JNI(void, init)(JNIEnv *env, jclass cls, jobject app, jboolean guiEnabled)
{
    jclass flip = (*env)->FindClass(env, "com/calrotec/flip/Flip");
    jmethodID mid = flip != NULL ? (*env)->GetStaticMethodID(env, flip, "isDebug", "()Z") : NULL;

    (void)cls; (void)guiEnabled;
    /* Started with -debug: commands and replies are logged from the start. */
    if (mid != NULL)
        g_debug = (*env)->CallStaticBooleanMethod(env, flip, mid) ? 1 : 0;
    pthread_mutex_lock(&lock);
    if (g_app != NULL)
        (*env)->DeleteGlobalRef(env, g_app);
    g_app = app != NULL ? (*env)->NewGlobalRef(env, app) : NULL;
    pthread_mutex_unlock(&lock);
}

JNI(void, quit)(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    g_link = 0;
}

JNI(jint, getCurrHiAddr)(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    return g_curr;
}

JNI(void, stopCurrentOperation)(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    g_stop = 1;
}

JNI(void, setNativeBuffer)(JNIEnv *env, jclass cls, jintArray arr)
{
    (void)cls;
    pthread_mutex_lock(&lock);
    if (g_buf != NULL)
        (*env)->DeleteGlobalRef(env, g_buf);
    g_buf = arr != NULL ? (*env)->NewGlobalRef(env, arr) : NULL;
    g_handed++;
    pthread_mutex_unlock(&lock);
}

JNI(jboolean, parseHexFile)(JNIEnv *env, jclass cls, jstring path)
{
    (void)cls;
    return load_file(env, path, 0);
}

JNI(jboolean, parseElfFile)(JNIEnv *env, jclass cls, jstring path)
{
    (void)cls;
    return load_file(env, path, 1);
}

/* (min, max, path, format): buffer [min..max], 0 = HEX386, 1 = HEX86. */
JNI(void, writeHexFile)(JNIEnv *env, jclass cls, jint min, jint max, jstring jpath, jint format)
{
    unsigned char d[16];
    jint blk[16], i, k, n;
    long long base, a = 0, upper = 0;
    jobject dev;
    jintArray arr;
    char *path;
    int bad = 0;
    FILE *f;

    (void)cls;
    if ((arr = fetch_buffer(env, &dev)) == NULL || (path = get_path(env, jpath)) == NULL)
        return;
    if (min < 0)
        min = 0;
    if (max > (*env)->GetArrayLength(env, arr) - 1)
        max = (*env)->GetArrayLength(env, arr) - 1;
    base = base_address(env, dev);
    if ((*env)->ExceptionCheck(env)) {
        free(path);
        return;
    }
    if ((f = fopen(path, "w")) == NULL) {
        fail(env, "Cannot write file %.200s.", path);
        free(path);
        return;
    }
    for (i = min; i <= max; i += n) {
        a = base + i;
        n = max - i + 1 < 16 ? max - i + 1 : 16;
        if (n > 0x10000 - (a & 0xFFFF))
            n = (jint)(0x10000 - (a & 0xFFFF));
        if (a >> 16 != upper) {
            upper = a >> 16;
            if (upper < 0 || upper > (format == 1 ? 0xF : 0xFFFF)) {
                bad = 1;
                break;
            }
            d[0] = (unsigned char)((format == 1 ? upper << 12 : upper) >> 8);
            d[1] = (unsigned char)(format == 1 ? 0 : upper);
            hex_record(f, 0, format == 1 ? 0x02 : 0x04, d, 2);
        }
        (*env)->GetIntArrayRegion(env, arr, i, n, blk);
        for (k = 0; k < n; k++)
            d[k] = (unsigned char)blk[k];
        hex_record(f, (unsigned)(a & 0xFFFF), 0x00, d, n);
    }
    fprintf(f, ":00000001FF\n");
    if (ferror(f) | (fclose(f) != 0))
        fail(env, "Cannot write file %.200s.", path);
    else if (bad)
        fail(env, "Address 0x%05llX out of range.", a);
    free(path);
}

JNI(void, readDevice)(JNIEnv *env, jclass cls, jint min, jint max)
{
    (void)cls;
    mem_op(env, OP_READ, min, max);
}

JNI(jboolean, programDevice)(JNIEnv *env, jclass cls, jint min, jint max)
{
    (void)cls;
    return mem_op(env, OP_PROGRAM, min, max);
}

JNI(jboolean, verifyDevice)(JNIEnv *env, jclass cls, jint min, jint max)
{
    (void)cls;
    return mem_op(env, OP_VERIFY, min, max);
}

JNI(jboolean, blankCheckMemory)(JNIEnv *env, jclass cls)
{
    (void)cls;
    return mem_op(env, OP_BLANK, 0, 0);
}

JNI(void, selectCommHardware)(JNIEnv *env, jclass cls, jint hardware)
{
    (void)env; (void)cls; (void)hardware;
}

JNI(jboolean, openRs232Port)(JNIEnv *env, jclass cls, jstring port, jint baud)
{
    (void)env; (void)cls; (void)port; (void)baud;
    g_link = 1;
    return JNI_TRUE;
}

JNI(jboolean, openUsbPort)(JNIEnv *env, jclass cls, jint vid, jint pid)
{
    (void)env; (void)cls; (void)vid; (void)pid;
    g_link = 1;
    return JNI_TRUE;
}

/* Bit rate in kbit/s, CRIS, serial speed. */
JNI(jboolean, initCan)(JNIEnv *env, jclass cls, jint bitrate, jint cris, jint speed)
{
    (void)env; (void)cls; (void)bitrate; (void)cris; (void)speed;
    return JNI_TRUE;
}

JNI(jboolean, selectCanNode)(JNIEnv *env, jclass cls, jint node)
{
    (void)env; (void)cls; (void)node;
    g_link = 1;
    return JNI_TRUE;
}

JNI(void, updateCanCmds)(JNIEnv *env, jclass cls, jint cris)
{
    (void)env; (void)cls; (void)cris;
}

JNI(jboolean, syncTarget)(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    return g_link ? JNI_TRUE : JNI_FALSE;
}

JNI(jboolean, closePort)(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    g_link = 0;
    return JNI_TRUE;
}

JNI(jboolean, setTimeOut)(JNIEnv *env, jclass cls, jint seconds)
{
    (void)env; (void)cls; (void)seconds;
    return JNI_TRUE;
}

JNI(void, setAutoIsp)(JNIEnv *env, jclass cls, jboolean resetHigh, jboolean psenLow)
{
    (void)env; (void)cls; (void)resetHigh; (void)psenLow;
}

JNI(void, appendErrorMap)(JNIEnv *env, jclass cls, jstring key, jstring value)
{
    (void)env; (void)cls; (void)key; (void)value;
}

JNI(void, setDebugMode)(JNIEnv *env, jclass cls, jboolean debug)
{
    (void)env; (void)cls;
    g_debug = debug ? 1 : 0;
}

JNI(void, createProtocol)(JNIEnv *env, jclass cls, jstring jname)
{
    const char *s;
    int kind;

    (void)cls;
    if (jname == NULL || (s = (*env)->GetStringUTFChars(env, jname, NULL)) == NULL)
        return;
    kind = strncmp(s, "RS232", 5) == 0 ? RS232 : strncmp(s, "USB", 3) == 0 ? USB : CAN;
    (*env)->ReleaseStringUTFChars(env, jname, s);
    pthread_mutex_lock(&lock);
    g_kind = kind;
    pthread_mutex_unlock(&lock);
}

JNI(jboolean, execCmd)(JNIEnv *env, jclass cls, jstring jcmd, jint expected, jint timeoutMs,
                       jint storeReply, jint checkAck)
{
    char err[MSG_LEN] = "";
    const char *cmd;
    int reply = -1;

    (void)cls; (void)expected; (void)timeoutMs; (void)checkAck;
    if (jcmd == NULL)
        return JNI_TRUE;
    if ((cmd = (*env)->GetStringUTFChars(env, jcmd, NULL)) == NULL)
        return JNI_FALSE;
    if (strncmp(cmd, "null", 4) == 0) {
        (*env)->ReleaseStringUTFChars(env, jcmd, cmd);
        return JNI_TRUE;
    }
    pthread_mutex_lock(&lock);
    if (!g_link)
        snprintf(err, sizeof err, "Timeout error.");
    else
        run_command(cmd, &reply, err, sizeof err);
    if (err[0] == '\0' && reply >= 0 && storeReply == 1)
        g_result = reply;
    pthread_mutex_unlock(&lock);

    dlog(env, "> %s", cmd);
    if (err[0] != '\0')
        dlog(env, "< %s", err);
    else if (reply >= 0)
        dlog(env, "< %02X", (unsigned)reply);
    else
        dlog(env, "< ok");
    (*env)->ReleaseStringUTFChars(env, jcmd, cmd);
    if (err[0] != '\0') {
        fail(env, "%s", err);
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

/* The command (start application / reset) goes to the target as is. */
JNI(jint, startApplication)(JNIEnv *env, jclass cls, jstring jcmd)
{
    const char *cmd;

    (void)cls;
    if (!g_link) {
        fail(env, "Timeout error.");
        return -1;
    }
    if (jcmd != NULL && (cmd = (*env)->GetStringUTFChars(env, jcmd, NULL)) != NULL) {
        dlog(env, "> %s", cmd);
        dlog(env, "< ok");
        (*env)->ReleaseStringUTFChars(env, jcmd, cmd);
    }
    return 0;
}

JNI(jstring, getResult)(JNIEnv *env, jclass cls)
{
    char s[8];

    (void)cls;
    snprintf(s, sizeof s, "%02X", (unsigned)(g_result & 0xFF));
    return (*env)->NewStringUTF(env, s);
}

JNI(jstring, getLastError)(JNIEnv *env, jclass cls)
{
    char s[MSG_LEN];

    (void)cls;
    pthread_mutex_lock(&lock);
    memcpy(s, g_lasterr, sizeof s);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, s);
}
