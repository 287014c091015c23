/*
 * STAND-IN for the native DIP library, which cannot be had here. It implements with JNI the native
 * methods of cern.dip.implementation (DipFactoryImp, DipPublicationImp, DipSubscriptionImp,
 * DipBrowserImp) as a registry of publications and subscriptions by topic inside one process: no
 * network, no name server. What is sent is kept as the publication's current value and handed to
 * the subscriptions of its topic. Callbacks into Java run in order on one thread of this library,
 * with no lock held, as the real library calls back from threads of its own. A new subscription
 * hears of its publication after a short delay, as over a network, so that its creator can finish
 * setting it up first.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define CONNECT_DELAY_MS 20

typedef struct {
	int live;
	char *topic;
	int has_value;
	unsigned char *data;
	int size;
	char *format;
	int quality;
	char *reason;
	jlong timestamp;
} Publication;

typedef struct {
	int live;
	char *topic;
	jobject listener;
} Subscription;

typedef struct {
	int live;
	char *format; /* of the publication last given to _getTags */
} Browser;

enum { CONNECTED, DISCONNECTED, MESSAGE };

typedef struct Event {
	struct Event *next;
	int kind;
	jobject subscription;
	unsigned char *data;
	int size;
	char *format;
	int quality;
	char *reason;
	jlong timestamp;
	long long due; /* ms, monotonic */
} Event;

static JavaVM *vm;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t queued = PTHREAD_COND_INITIALIZER;
static Publication *pubs;
static int pub_count;
static Subscription *subs;
static int sub_count;
static Browser *browsers;
static int browser_count;
static Event *queue_head, *queue_tail;
static int dispatcher_started;
static char *dns_node;

static long long now_ms(void)
{
	struct timespec now;
	clock_gettime(CLOCK_MONOTONIC, &now);
	return now.tv_sec * 1000LL + now.tv_nsec / 1000000;
}

static char *copy(const char *s)
{
	return s ? strdup(s) : NULL;
}

static char *java_string(JNIEnv *env, jstring s)
{
	if (s == NULL)
		return NULL;
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	char *result = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return result;
}

static void throw_dip_exception(JNIEnv *env, const char *message)
{
	(*env)->ThrowNew(env, (*env)->FindClass(env, "cern/dip/DipException"), message);
}

static Publication *live_publication(const char *topic)
{
	for (int i = 0; i < pub_count; i++)
		if (pubs[i].live && strcmp(pubs[i].topic, topic) == 0)
			return &pubs[i];
	return NULL;
}

/* Runs the callbacks in the order they were queued. */
static void *dispatch(void *unused)
{
	JNIEnv *env;
	(*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
	for (;;) {
		pthread_mutex_lock(&lock);
		while (queue_head == NULL)
			pthread_cond_wait(&queued, &lock);
		Event *event = queue_head;
		queue_head = event->next;
		if (queue_head == NULL)
			queue_tail = NULL;
		pthread_mutex_unlock(&lock);

		long long wait = event->due - now_ms();
		if (wait > 0)
			usleep(wait * 1000);
		(*env)->PushLocalFrame(env, 16);
		jclass cls = (*env)->GetObjectClass(env, event->subscription);
		if (event->kind == CONNECTED) {
			(*env)->CallVoidMethod(env, event->subscription, (*env)->GetMethodID(env, cls, "connected", "()V"));
		} else if (event->kind == DISCONNECTED) {
			(*env)->CallVoidMethod(env, event->subscription,
					(*env)->GetMethodID(env, cls, "disconnected", "(Ljava/lang/String;)V"),
					(*env)->NewStringUTF(env, event->reason));
		} else {
			jobject buffer = (*env)->NewDirectByteBuffer(env, event->data, event->size);
			(*env)->CallVoidMethod(env, event->subscription,
					(*env)->GetMethodID(env, cls, "handleMessage",
							"(Ljava/lang/String;Ljava/nio/ByteBuffer;ILjava/lang/String;J)V"),
					(*env)->NewStringUTF(env, event->format), buffer, event->quality,
					event->reason ? (*env)->NewStringUTF(env, event->reason) : NULL, event->timestamp);
		}
		if ((*env)->ExceptionCheck(env)) {
			(*env)->ExceptionDescribe(env);
			(*env)->ExceptionClear(env);
		}
		(*env)->PopLocalFrame(env, NULL);
		(*env)->DeleteGlobalRef(env, event->subscription);
		free(event->data);
		free(event->format);
		free(event->reason);
		free(event);
	}
	return NULL;
}

/* Queues a callback to one subscription; the caller holds the lock. */
static void enqueue(JNIEnv *env, Subscription *sub, int kind, Publication *pub, const char *reason, int delay_ms)
{
	Event *event = calloc(1, sizeof(Event));
	event->kind = kind;
	event->due = now_ms() + delay_ms;
	event->subscription = (*env)->NewGlobalRef(env, sub->listener);
	event->reason = copy(kind == MESSAGE ? pub->reason : reason);
	if (kind == MESSAGE) {
		event->size = pub->size;
		event->data = malloc(pub->size > 0 ? pub->size : 1);
		memcpy(event->data, pub->data, pub->size);
		event->format = copy(pub->format);
		event->quality = pub->quality;
		event->timestamp = pub->timestamp;
	}
	if (queue_tail)
		queue_tail->next = event;
	else
		queue_head = event;
	queue_tail = event;
	if (!dispatcher_started) {
		pthread_t thread;
		pthread_create(&thread, NULL, dispatch, NULL);
		pthread_detach(thread);
		dispatcher_started = 1;
	}
	pthread_cond_signal(&queued);
}

/* Queues a callback to every subscription of the publication's topic; the caller holds the lock. */
static void enqueue_all(JNIEnv *env, Publication *pub, int kind, const char *reason)
{
	for (int i = 0; i < sub_count; i++)
		if (subs[i].live && strcmp(subs[i].topic, pub->topic) == 0)
			enqueue(env, &subs[i], kind, pub, reason, 0);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved)
{
	vm = jvm;
	return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL Java_cern_dip_implementation_DipFactoryImp__1setDNSNode(JNIEnv *env, jobject self, jstring host)
{
	pthread_mutex_lock(&lock);
	free(dns_node);
	dns_node = java_string(env, host);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_cern_dip_implementation_DipPublicationImp__1create(JNIEnv *env, jobject self, jstring topic)
{
	char *name = java_string(env, topic);
	pthread_mutex_lock(&lock);
	if (name == NULL || live_publication(name)) {
		pthread_mutex_unlock(&lock);
		throw_dip_exception(env, name ? "Publication already exists" : "No publication name");
		free(name);
		return -1;
	}
	pubs = realloc(pubs, (pub_count + 1) * sizeof(Publication));
	Publication *pub = &pubs[pub_count];
	memset(pub, 0, sizeof(Publication));
	pub->live = 1;
	pub->topic = name;
	enqueue_all(env, pub, CONNECTED, NULL);
	int id = pub_count++;
	pthread_mutex_unlock(&lock);
	return id;
}

JNIEXPORT void JNICALL Java_cern_dip_implementation_DipPublicationImp__1destroy(JNIEnv *env, jobject self, jint id)
{
	pthread_mutex_lock(&lock);
	if (id >= 0 && id < pub_count && pubs[id].live) {
		Publication *pub = &pubs[id];
		enqueue_all(env, pub, DISCONNECTED, "Publication destroyed");
		pub->live = 0;
		free(pub->topic);
		free(pub->data);
		free(pub->format);
		free(pub->reason);
	}
	pthread_mutex_unlock(&lock);
}

/* The live publication of the id; where there is none, unlocks and throws. The caller holds the lock. */
static Publication *publication_for_id(JNIEnv *env, jint id)
{
	if (id >= 0 && id < pub_count && pubs[id].live)
		return &pubs[id];
	pthread_mutex_unlock(&lock);
	throw_dip_exception(env, "No such publication");
	return NULL;
}

JNIEXPORT void JNICALL Java_cern_dip_implementation_DipPublicationImp__1send(JNIEnv *env, jobject self, jint id,
		jobject buffer, jstring format, jint size, jlong timestamp)
{
	char *format_copy = java_string(env, format);
	unsigned char *data = malloc(size > 0 ? size : 1);
	memcpy(data, (*env)->GetDirectBufferAddress(env, buffer), size);
	pthread_mutex_lock(&lock);
	Publication *pub = publication_for_id(env, id);
	if (pub == NULL) {
		free(format_copy);
		free(data);
		return;
	}
	free(pub->data);
	free(pub->format);
	free(pub->reason);
	pub->data = data;
	pub->size = size;
	pub->format = format_copy;
	pub->quality = 1;
	pub->reason = strdup("");
	pub->timestamp = timestamp;
	pub->has_value = 1;
	enqueue_all(env, pub, MESSAGE, NULL);
	pthread_mutex_unlock(&lock);
}

static void set_quality(JNIEnv *env, jint id, jstring reason, int quality)
{
	char *reason_copy = java_string(env, reason);
	pthread_mutex_lock(&lock);
	Publication *pub = publication_for_id(env, id);
	if (pub == NULL) {
		free(reason_copy);
		return;
	}
	if (pub->has_value) {
		free(pub->reason);
		pub->reason = reason_copy;
		pub->quality = quality;
		enqueue_all(env, pub, MESSAGE, NULL);
	} else {
		free(reason_copy);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_cern_dip_implementation_DipPublicationImp__1setQualityBad(JNIEnv *env, jobject self,
		jint id, jstring reason)
{
	set_quality(env, id, reason, 0);
}

JNIEXPORT void JNICALL Java_cern_dip_implementation_DipPublicationImp__1setQualityUncertain(JNIEnv *env, jobject self,
		jint id, jstring reason)
{
	set_quality(env, id, reason, 2);
}

JNIEXPORT jint JNICALL Java_cern_dip_implementation_DipSubscriptionImp__1create(JNIEnv *env, jobject self, jstring topic)
{
	char *name = java_string(env, topic);
	if (name == NULL) {
		throw_dip_exception(env, "No publication name");
		return -1;
	}
	pthread_mutex_lock(&lock);
	subs = realloc(subs, (sub_count + 1) * sizeof(Subscription));
	Subscription *sub = &subs[sub_count];
	sub->live = 1;
	sub->topic = name;
	sub->listener = (*env)->NewGlobalRef(env, self);
	Publication *pub = live_publication(name);
	if (pub) {
		enqueue(env, sub, CONNECTED, pub, NULL, CONNECT_DELAY_MS);
		if (pub->has_value)
			enqueue(env, sub, MESSAGE, pub, NULL, CONNECT_DELAY_MS);
	}
	int id = sub_count++;
	pthread_mutex_unlock(&lock);
	return id;
}

JNIEXPORT void JNICALL Java_cern_dip_implementation_DipSubscriptionImp__1destroy(JNIEnv *env, jobject self, jint id)
{
	pthread_mutex_lock(&lock);
	if (id >= 0 && id < sub_count && subs[id].live) {
		subs[id].live = 0;
		free(subs[id].topic);
		(*env)->DeleteGlobalRef(env, subs[id].listener);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_cern_dip_implementation_DipSubscriptionImp__1requestUpdate(JNIEnv *env, jobject self, jint id)
{
	pthread_mutex_lock(&lock);
	if (id >= 0 && id < sub_count && subs[id].live) {
		Publication *pub = live_publication(subs[id].topic);
		if (pub && pub->has_value)
			enqueue(env, &subs[id], MESSAGE, pub, NULL, 0);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_cern_dip_implementation_DipBrowserImp__1create(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	browsers = realloc(browsers, (browser_count + 1) * sizeof(Browser));
	browsers[browser_count].live = 1;
	browsers[browser_count].format = NULL;
	int id = browser_count++;
	pthread_mutex_unlock(&lock);
	return id;
}

JNIEXPORT void JNICALL Java_cern_dip_implementation_DipBrowserImp__1destroy(JNIEnv *env, jobject self, jint id)
{
	pthread_mutex_lock(&lock);
	if (id >= 0 && id < browser_count && browsers[id].live) {
		browsers[id].live = 0;
		free(browsers[id].format);
	}
	pthread_mutex_unlock(&lock);
}

/* Whether the name matches the pattern, where '*' stands for any text. */
static int matches(const char *pattern, const char *name)
{
	if (*pattern == '*')
		return matches(pattern + 1, name) || (*name && matches(pattern, name + 1));
	if (*pattern == '\0')
		return *name == '\0';
	return *pattern == *name && matches(pattern + 1, name + 1);
}

static jobjectArray string_array(JNIEnv *env, char **strings, int count)
{
	jobjectArray result = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (int i = 0; i < count; i++)
		(*env)->SetObjectArrayElement(env, result, i, (*env)->NewStringUTF(env, strings[i]));
	return result;
}

JNIEXPORT jobjectArray JNICALL Java_cern_dip_implementation_DipBrowserImp__1getPublications(JNIEnv *env, jobject self,
		jint id, jstring pattern)
{
	char *glob = pattern ? java_string(env, pattern) : strdup("*");
	pthread_mutex_lock(&lock);
	char **names = malloc((pub_count + 1) * sizeof(char *));
	int count = 0;
	for (int i = 0; i < pub_count; i++)
		if (pubs[i].live && matches(glob, pubs[i].topic))
			names[count++] = strdup(pubs[i].topic);
	pthread_mutex_unlock(&lock);
	jobjectArray result = string_array(env, names, count);
	for (int i = 0; i < count; i++)
		free(names[i]);
	free(names);
	free(glob);
	return result;
}

/*
 * The format string has a line "type:count:tag" per field. Fills the tags found (when tags is not
 * NULL) and returns their number; with a tag to look for, returns the index of that field or -1,
 * where a NULL tag names the only field.
 */
static int parse_format(const char *format, char **tags, int *types, int *sizes, const char *wanted, int *found)
{
	int count = 0;
	*found = -1;
	const char *line = format ? format : "";
	while (*line) {
		const char *end = strchr(line, '\n');
		if (end == NULL)
			end = line + strlen(line);
		const char *tag = strchr(strchr(line, ':') + 1, ':') + 1;
		int length = end - tag;
		if (tags)
			tags[count] = strndup(tag, length);
		types[count] = atoi(line);
		sizes[count] = atoi(strchr(line, ':') + 1);
		if (wanted && (int) strlen(wanted) == length && strncmp(wanted, tag, length) == 0)
			*found = count;
		count++;
		line = *end ? end + 1 : end;
	}
	if (wanted == NULL && count == 1)
		*found = 0;
	return count;
}

static int line_count(const char *format)
{
	int count = 1;
	for (const char *c = format ? format : ""; *c; c++)
		count += *c == '\n';
	return count;
}

JNIEXPORT jobjectArray JNICALL Java_cern_dip_implementation_DipBrowserImp__1getTags(JNIEnv *env, jobject self,
		jint id, jstring pub_name)
{
	char *name = java_string(env, pub_name);
	pthread_mutex_lock(&lock);
	Publication *pub = name ? live_publication(name) : NULL;
	free(name);
	if (pub == NULL || id < 0 || id >= browser_count || !browsers[id].live) {
		pthread_mutex_unlock(&lock);
		throw_dip_exception(env, "No such publication");
		return NULL;
	}
	free(browsers[id].format);
	browsers[id].format = copy(pub->format);
	int lines = line_count(pub->format);
	char **tags = malloc(lines * sizeof(char *));
	int *types = malloc(lines * sizeof(int)), *sizes = malloc(lines * sizeof(int)), found;
	int count = parse_format(pub->format, tags, types, sizes, NULL, &found);
	pthread_mutex_unlock(&lock);
	jobjectArray result = string_array(env, tags, count);
	for (int i = 0; i < count; i++)
		free(tags[i]);
	free(tags);
	free(types);
	free(sizes);
	return result;
}

/* The type (want_size 0) or element count of a tag of the browser's publication. */
static jint describe_tag(JNIEnv *env, jint id, jstring tag, int want_size)
{
	char *wanted = java_string(env, tag);
	pthread_mutex_lock(&lock);
	const char *format = id >= 0 && id < browser_count && browsers[id].live ? browsers[id].format : NULL;
	int lines = line_count(format), found, result = 0;
	int *types = malloc(lines * sizeof(int)), *sizes = malloc(lines * sizeof(int));
	parse_format(format, NULL, types, sizes, wanted, &found);
	if (found >= 0)
		result = want_size ? sizes[found] : types[found];
	pthread_mutex_unlock(&lock);
	free(types);
	free(sizes);
	free(wanted);
	if (found < 0)
		throw_dip_exception(env, "No such tag");
	return result;
}

JNIEXPORT jint JNICALL Java_cern_dip_implementation_DipBrowserImp__1getType(JNIEnv *env, jobject self, jint id, jstring tag)
{
	return describe_tag(env, id, tag, 0);
}

JNIEXPORT jint JNICALL Java_cern_dip_implementation_DipBrowserImp__1getSize(JNIEnv *env, jobject self, jint id, jstring tag)
{
	return describe_tag(env, id, tag, 1);
}
