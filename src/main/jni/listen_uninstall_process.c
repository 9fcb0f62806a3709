/*
 * listen-uninstall-process-jni: the native side of com.nortevia.app.util.ListenUninstallProcess.
 *
 * Each call starts a watcher process of its own (fork twice, so that it belongs to init and not
 * to the app). The watcher waits until the app's files folder that it was given is gone, that is
 * until the app has been uninstalled, then does its one job and exits:
 * - httpRequest: sends a plain HTTP/1.0 request with the given params to the URL
 *   (actionType 2: POST with the params as a form body; otherwise GET with them as the query);
 * - startBrowser: opens the URL in the browser through the activity manager ("am start").
 *
 * Everything that needs memory is prepared before the fork: the app's process has many threads,
 * and the watcher, which keeps only one of them, must not take a lock that another one held.
 */
#include <jni.h>

#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/inotify.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/syscall.h>
#include <sys/time.h>
#include <sys/types.h>
#include <sys/wait.h>

#define HTTP_POST 2
#define HTTP_TIMEOUT_SECONDS 10

/* The parts of an http:// URL. */
struct url_parts {
	char host[256];
	char port[8];
	const char *path;	/* from the first '/' after the host, or "/" */
};

/* Splits "http://host[:port][/path]"; returns 0 on success. */
static int parse_url(const char *url, struct url_parts *parts)
{
	const char *p = url;
	const char *host_end;
	const char *colon;
	size_t len;

	if (strncmp(p, "http://", 7) == 0) {
		p += 7;
	}
	host_end = p + strcspn(p, "/?");
	colon = memchr(p, ':', host_end - p);
	len = (colon ? colon : host_end) - p;
	if (len == 0 || len >= sizeof(parts->host)) {
		return -1;
	}
	memcpy(parts->host, p, len);
	parts->host[len] = '\0';
	if (colon) {
		len = host_end - colon - 1;
		if (len == 0 || len >= sizeof(parts->port)) {
			return -1;
		}
		memcpy(parts->port, colon + 1, len);
		parts->port[len] = '\0';
	} else {
		strcpy(parts->port, "80");
	}
	parts->path = *host_end == '/' ? host_end : "/";
	return 0;
}

/* The request text: the params go into the body of a POST, or into the query of a GET. */
static char *build_request(const char *url, const char *params, int action_type, struct url_parts *parts)
{
	size_t params_len = params ? strlen(params) : 0;
	size_t size = strlen(url) + params_len + 512;
	char *request = malloc(size);
	const char *path;

	if (request == NULL) {
		return NULL;
	}
	/* A path that starts with '?' (no '/' after the host) still needs its '/'. */
	path = parts->path;
	if (action_type == HTTP_POST) {
		snprintf(request, size,
				"POST %s%s HTTP/1.0\r\n"
				"Host: %s:%s\r\n"
				"Content-Type: application/x-www-form-urlencoded; charset=UTF-8\r\n"
				"Content-Length: %lu\r\n"
				"Connection: close\r\n"
				"\r\n"
				"%s",
				path[0] == '/' ? "" : "/", path, parts->host, parts->port,
				(unsigned long) params_len, params ? params : "");
	} else {
		snprintf(request, size,
				"GET %s%s%s%s HTTP/1.0\r\n"
				"Host: %s:%s\r\n"
				"Connection: close\r\n"
				"\r\n",
				path[0] == '/' ? "" : "/", path,
				params_len == 0 ? "" : (strchr(path, '?') ? "&" : "?"), params ? params : "",
				parts->host, parts->port);
	}
	return request;
}

/* Sends the request, reads the answer to its end, and closes. */
static void send_request(const struct url_parts *parts, const char *request)
{
	struct sockaddr_in numeric;
	struct addrinfo hints, *res = NULL, *ai;
	struct timeval timeout = { HTTP_TIMEOUT_SECONDS, 0 };
	char buf[1024];
	size_t left;
	const char *p;
	ssize_t n;
	int fd = -1;

	memset(&numeric, 0, sizeof(numeric));
	numeric.sin_family = AF_INET;
	numeric.sin_port = htons((unsigned short) atoi(parts->port));
	if (inet_pton(AF_INET, parts->host, &numeric.sin_addr) == 1) {
		fd = socket(AF_INET, SOCK_STREAM, 0);
		if (fd >= 0) {
			setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &timeout, sizeof(timeout));
			setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof(timeout));
			if (connect(fd, (struct sockaddr *) &numeric, sizeof(numeric)) != 0) {
				close(fd);
				fd = -1;
			}
		}
	} else {
		memset(&hints, 0, sizeof(hints));
		hints.ai_family = AF_UNSPEC;
		hints.ai_socktype = SOCK_STREAM;
		if (getaddrinfo(parts->host, parts->port, &hints, &res) != 0) {
			return;
		}
		for (ai = res; ai != NULL && fd < 0; ai = ai->ai_next) {
			fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
			if (fd < 0) {
				continue;
			}
			setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &timeout, sizeof(timeout));
			setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof(timeout));
			if (connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
				close(fd);
				fd = -1;
			}
		}
		freeaddrinfo(res);
	}
	if (fd < 0) {
		return;
	}
	p = request;
	left = strlen(request);
	while (left > 0) {
		n = write(fd, p, left);
		if (n < 0 && errno == EINTR) {
			continue;
		}
		if (n <= 0) {
			close(fd);
			return;
		}
		p += n;
		left -= n;
	}
	/* HTTP/1.0: the server closes once it has answered. */
	while ((n = read(fd, buf, sizeof(buf))) > 0 || (n < 0 && errno == EINTR)) {
	}
	close(fd);
}

/* Opens the URL in the browser (the user of the device is given from Android 4.2, API 17, on). */
static void start_browser(const char *url, int sdk_version)
{
	if (sdk_version >= 17) {
		execlp("am", "am", "start", "--user", "0", "-a", "android.intent.action.VIEW", "-d", url, (char *) NULL);
	} else {
		execlp("am", "am", "start", "-a", "android.intent.action.VIEW", "-d", url, (char *) NULL);
	}
}

static int is_gone(const char *path)
{
	struct stat st;
	return stat(path, &st) != 0 && errno == ENOENT;
}

/* Returns once the folder is gone; returns -1 at once if it cannot be watched. */
static int wait_until_gone(const char *path)
{
	char events[4096] __attribute__ ((aligned(__alignof__(struct inotify_event))));
	ssize_t n;
	int fd, wd;

	fd = inotify_init();
	if (fd < 0) {
		return -1;
	}
	for (;;) {
		wd = inotify_add_watch(fd, path, IN_DELETE_SELF | IN_MOVE_SELF);
		if (wd < 0) {
			close(fd);
			return is_gone(path) ? 0 : -1;
		}
		/* The folder may have gone between the start and the watch. */
		if (is_gone(path)) {
			break;
		}
		n = read(fd, events, sizeof(events));
		if (n < 0 && errno != EINTR) {
			close(fd);
			return -1;
		}
		if (is_gone(path)) {
			break;
		}
		/* Moved away and back, or the watch was dropped: watch it again. */
		inotify_rm_watch(fd, wd);
	}
	close(fd);
	return 0;
}

/* The watcher leaves the app's streams, sockets and signal handlers behind. */
static void detach(void)
{
	struct sigaction sa;
	sigset_t all;
	long max_fd, i;
	int null_fd;

	setsid();
	memset(&sa, 0, sizeof(sa));
	sa.sa_handler = SIG_DFL;
	for (i = 1; i < NSIG; i++) {
		sigaction((int) i, &sa, NULL);
	}
	sa.sa_handler = SIG_IGN;
	sigaction(SIGPIPE, &sa, NULL);
	sigemptyset(&all);
	sigprocmask(SIG_SETMASK, &all, NULL);

	null_fd = open("/dev/null", O_RDWR);
	if (null_fd >= 0) {
		dup2(null_fd, 0);
		dup2(null_fd, 1);
		dup2(null_fd, 2);
	}
#ifdef SYS_close_range
	if (syscall(SYS_close_range, 3U, ~0U, 0U) == 0) {
		return;
	}
#endif
	max_fd = sysconf(_SC_OPEN_MAX);
	if (max_fd < 0 || max_fd > 65536) {
		max_fd = 65536;
	}
	for (i = 3; i < max_fd; i++) {
		close((int) i);
	}
}

/*
 * Starts the watcher; the calling process goes on at once. In the watcher: request != NULL sends
 * it to parts, otherwise the browser opens browser_url.
 */
static void start_watcher(const char *path, const struct url_parts *parts, const char *request,
		const char *browser_url, int sdk_version)
{
	pid_t pid = fork();
	int status;

	if (pid < 0) {
		return;
	}
	if (pid > 0) {
		/* The first child ends at once, once it has started the watcher. */
		while (waitpid(pid, &status, 0) < 0 && errno == EINTR) {
		}
		return;
	}
	if (fork() != 0) {
		_exit(0);
	}
	detach();
	if (wait_until_gone(path) == 0) {
		if (request != NULL) {
			send_request(parts, request);
		} else {
			start_browser(browser_url, sdk_version);
		}
	}
	_exit(0);
}

/* A copy of a Java string (UTF-8), or NULL for null; free() it. */
static char *copy_string(JNIEnv *env, jstring s)
{
	const char *chars;
	char *copy;

	if (s == NULL) {
		return NULL;
	}
	chars = (*env)->GetStringUTFChars(env, s, NULL);
	if (chars == NULL) {
		return NULL;
	}
	copy = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return copy;
}

/*
 * private native void startBrowser(String intentFilterPath, String urlStr, int androidSdkVersion);
 */
JNIEXPORT void JNICALL Java_com_nortevia_app_util_ListenUninstallProcess_startBrowser(JNIEnv *env,
		jobject thiz, jstring intentFilterPath, jstring urlStr, jint androidSdkVersion)
{
	char *path = copy_string(env, intentFilterPath);
	char *url = copy_string(env, urlStr);

	if (path != NULL && url != NULL) {
		start_watcher(path, NULL, NULL, url, (int) androidSdkVersion);
	}
	free(path);
	free(url);
}

/*
 * private native void httpRequest(String intentFilterPath, String urlStr, String reserve, int actionType);
 * reserve: the params ("key=value&..."); actionType: 2 POST, otherwise GET.
 */
JNIEXPORT void JNICALL Java_com_nortevia_app_util_ListenUninstallProcess_httpRequest(JNIEnv *env,
		jobject thiz, jstring intentFilterPath, jstring urlStr, jstring reserve, jint actionType)
{
	char *path = copy_string(env, intentFilterPath);
	char *url = copy_string(env, urlStr);
	char *params = copy_string(env, reserve);
	char *request = NULL;
	struct url_parts parts;

	if (path != NULL && url != NULL && parse_url(url, &parts) == 0) {
		request = build_request(url, params, (int) actionType, &parts);
		if (request != NULL) {
			start_watcher(path, &parts, request, NULL, 0);
		}
	}
	free(request);
	free(path);
	free(url);
	free(params);
}
