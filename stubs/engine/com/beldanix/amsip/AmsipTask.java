/*
 * STAND-IN for the native SIP/media engine (the Java face of the amsip native library, which
 * cannot be had). This is not the real engine: it keeps registrations, subscriptions, calls,
 * dialogs and transactions with real ids in memory and sends no SIP over the network. It answers
 * the app's own requests with the events AmsipService handles (android.os.Message, what = event
 * type, obj = Long handle read through the ameventget* getters), stores every option it is given,
 * NOTIFYs PUBLISHed presence back to the own presence subscription, and plays a loopback video
 * peer: camera frames sent by FragmentInVideoCall to 127.0.0.1:5676 are drawn into the
 * VideoDisplay given by setvideodisplay.
 * The "far side" methods at the end (a caller, the registrar, a presence server) and the read
 * accessors are for tests and the run example only; the app never calls them.
 */
package com.beldanix.amsip;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

public class AmsipTask {

	private static final String mTag = "AmsipTask";

	/** Non-zero would mean the engine is unusable; the stand-in always loads. */
	public static int global_failure = 0;

	private static final AmsipTask mAmsipTask = new AmsipTask();

	public static AmsipTask getAmsipTask() {
		return mAmsipTask;
	}

	/** Event delivery is running (set by start, cleared by stop). */
	public boolean thread_started = false;
	/** The stack is running (set by start, cleared by stop). */
	public boolean running = false;

	/* ---------------- state ---------------- */

	private static class Event {
		int what, cid, rid, nid, sid, tid, did, status;
		String reason, method;
		Map<String, String> request = new HashMap<String, String>();
		Map<String, String> response = new HashMap<String, String>();
		byte[] body;
		int videoDir = -1;
		int replaces = -1;
	}

	private static class Call {
		int cid, did, tid;
		boolean incoming, video, muted, hold, mediaLost;
		String remote, holdFile;
		int state; // 0 new, 1 ringing/proceeding, 2 established, 3 ended
	}

	private static class Subscription {
		int sid, did;
		String target;
	}

	private Handler mHandler;
	private final List<Long> mPending = new ArrayList<Long>();
	private final Map<Long, Event> mEvents = new HashMap<Long, Event>();
	private long mNextHandle = 1;
	private int mNextRid = 1, mNextSid = 1, mNextCid = 1, mNextDid = 1, mNextTid = 1;

	private final Map<Integer, String> mRegistrations = new HashMap<Integer, String>();
	private final Map<Integer, Subscription> mSubscriptions = new HashMap<Integer, Subscription>();
	private final Map<Integer, Call> mCalls = new LinkedHashMap<Integer, Call>();
	private String mIdentity = "";

	/* presence server and registrar (far side) */
	private final Map<String, String> mPresence = new HashMap<String, String>();
	private boolean mRegistrationRefused = false;

	/* what the app sent, readable by tests */
	private final Map<String, Object> mOptions = new HashMap<String, Object>();
	private final List<String> mSipLog = new ArrayList<String>();
	private final List<String> mPublishedBodies = new ArrayList<String>();
	private final List<String[]> mSentMessages = new ArrayList<String[]>();
	private int[] mLastAnswer;

	/* loopback video peer */
	private volatile VideoDisplay mVideoDisplay;
	private ServerSocket mVideoServer;
	private int mFramesDrawn = 0;

	private AmsipTask() {
	}

	/* ---------------- events ---------------- */

	private Event event(int what) {
		Event e = new Event();
		e.what = what;
		return e;
	}

	private Event callEvent(int what, Call c) {
		Event e = event(what);
		e.cid = c.cid;
		e.did = c.did;
		e.tid = c.tid;
		return e;
	}

	private synchronized void post(Event e) {
		long handle = mNextHandle++;
		mEvents.put(Long.valueOf(handle), e);
		if (thread_started && mHandler != null) {
			mHandler.sendMessage(mHandler.obtainMessage(e.what, 0, 0, Long.valueOf(handle)));
		} else {
			mPending.add(Long.valueOf(handle));
		}
	}

	/**
	 * Posts an answer that comes back over the network, 100 ms after the request (as a far side
	 * would), so the request's caller has stored the ids it was given before the answer arrives.
	 */
	private void postFromNetwork(final Event e) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(100);
				} catch (InterruptedException ignored) {
				}
				post(e);
			}
		}, "AmsipTask-network");
		t.setDaemon(true);
		t.start();
	}

	private synchronized void log(String action) {
		mSipLog.add(action);
		Log.i(mTag, action);
	}

	private synchronized Event get(long evt) {
		return mEvents.get(Long.valueOf(evt));
	}

	private static String reasonOf(int code) {
		switch (code) {
		case 180: return "Ringing";
		case 183: return "Session Progress";
		case 200: return "OK";
		case 403: return "Forbidden";
		case 404: return "Not Found";
		case 408: return "Request Timeout";
		case 480: return "Temporarily Unavailable";
		case 486: return "Busy Here";
		case 487: return "Request Terminated";
		case 603: return "Decline";
		default: return "";
		}
	}

	private static String bare(String uri) {
		if (uri == null)
			return "";
		String s = uri.trim();
		if (s.startsWith("<") && s.endsWith(">"))
			s = s.substring(1, s.length() - 1);
		return s;
	}

	/* ---------------- lifecycle ---------------- */

	public synchronized int aminit(int debugLevel) {
		return setOption("aminit", debugLevel);
	}

	/** Resets the stack: drops calls, registrations, subscriptions and undelivered events. */
	public synchronized int amreset(int debugLevel) {
		for (Long handle : mPending)
			mEvents.remove(handle);
		mPending.clear();
		mCalls.clear();
		mRegistrations.clear();
		mSubscriptions.clear();
		return setOption("amreset", debugLevel);
	}

	public synchronized void amquit() {
		stop();
		setOption("amquit", Boolean.TRUE);
		if (mVideoServer != null) {
			try {
				mVideoServer.close();
			} catch (IOException e) {
				Log.e(mTag, "video: close failed " + e.getMessage());
			}
			mVideoServer = null;
		}
	}

	public synchronized void start(Handler h) {
		mHandler = h;
		thread_started = true;
		running = true;
		for (Long handle : mPending) {
			Event e = mEvents.get(handle);
			if (e != null)
				h.sendMessage(h.obtainMessage(e.what, 0, 0, handle));
		}
		mPending.clear();
	}

	public synchronized void stop() {
		thread_started = false;
		running = false;
		mHandler = null;
	}

	public synchronized void registeraudio() {
		setOption("registeraudio", Boolean.TRUE);
	}

	public synchronized int registermsh264mediaencoder(int sdkInt) {
		return setOption("registermsh264mediaencoder", sdkInt);
	}

	public synchronized int registermsh264mediadecoder(int sdkInt) {
		return setOption("registermsh264mediadecoder", sdkInt);
	}

	public void setvideodisplay(VideoDisplay display) {
		mVideoDisplay = display;
		if (display != null)
			startVideoListener();
	}

	/* ---------------- event getters ---------------- */

	public int ameventgetcid(long evt) { Event e = get(evt); return e == null ? 0 : e.cid; }
	public int ameventgetrid(long evt) { Event e = get(evt); return e == null ? 0 : e.rid; }
	public int ameventgetnid(long evt) { Event e = get(evt); return e == null ? 0 : e.nid; }
	public int ameventgetsid(long evt) { Event e = get(evt); return e == null ? 0 : e.sid; }
	public int ameventgettid(long evt) { Event e = get(evt); return e == null ? 0 : e.tid; }
	public int ameventgetdid(long evt) { Event e = get(evt); return e == null ? 0 : e.did; }
	public int ameventgetstatuscode(long evt) { Event e = get(evt); return e == null ? 0 : e.status; }
	public String ameventgetreason(long evt) { Event e = get(evt); return e == null ? null : e.reason; }
	public String ameventgetmethod(long evt) { Event e = get(evt); return e == null ? null : e.method; }

	public String ameventgetrequestheader(long evt, String name, int index) {
		Event e = get(evt);
		return (e == null || index != 0) ? null : e.request.get(name.toLowerCase());
	}

	public String ameventgetresponseheader(long evt, String name, int index) {
		Event e = get(evt);
		return (e == null || index != 0) ? null : e.response.get(name.toLowerCase());
	}

	public byte[] ameventgetrequestbody(long evt, int index) {
		Event e = get(evt);
		return (e == null || index != 0) ? null : e.body;
	}

	public int ammessagegetrequestvideortpdirection(long evt) {
		Event e = get(evt);
		return e == null ? -1 : e.videoDir;
	}

	public int amsessionfindbyreplaces(long evt) {
		Event e = get(evt);
		return e == null ? -1 : e.replaces;
	}

	public synchronized void ameventrelease(long evt) {
		mEvents.remove(Long.valueOf(evt));
	}

	/* ---------------- REGISTER ---------------- */

	public synchronized int amregisterstart(String identity, String registrar, String proxy, int interval) {
		int rid = mNextRid++;
		mRegistrations.put(rid, identity);
		mIdentity = identity;
		log("REGISTER " + identity + " at " + registrar + " expires=" + interval);
		postRegisterResult(rid, identity);
		return rid;
	}

	public synchronized int amregisterrefresh(int rid, int interval) {
		String identity = mRegistrations.get(rid);
		if (identity == null)
			return -1;
		log("REGISTER refresh " + identity + " expires=" + interval);
		postRegisterResult(rid, identity);
		return 0;
	}

	public synchronized int amregisterstop(int rid) {
		String identity = mRegistrations.remove(rid);
		if (identity == null)
			return -1;
		log("REGISTER " + identity + " expires=0");
		return 0;
	}

	private void postRegisterResult(int rid, String identity) {
		Event e = event(mRegistrationRefused ? 1 : 0);
		e.rid = rid;
		e.status = mRegistrationRefused ? 403 : 200;
		e.reason = reasonOf(e.status);
		e.request.put("from", "<" + bare(identity) + ">");
		e.request.put("to", "<" + bare(identity) + ">");
		e.method = "REGISTER";
		post(e);
	}

	/* ---------------- SUBSCRIBE / PUBLISH / MESSAGE ---------------- */

	public synchronized int amsubscriptionstart(String from, String to, String route, String proxy, String eventName, String accept, int interval) {
		Subscription s = new Subscription();
		s.sid = mNextSid++;
		s.did = mNextDid++;
		s.target = bare(to);
		mSubscriptions.put(s.sid, s);
		log("SUBSCRIBE " + eventName + " " + to + " expires=" + interval);
		Event e = event(32);
		e.sid = s.sid;
		e.did = s.did;
		e.status = 200;
		e.reason = "OK";
		e.method = "SUBSCRIBE";
		post(e);
		String body = mPresence.get(s.target);
		if (body != null)
			notifySubscription(s, body);
		return s.sid;
	}

	public synchronized int amsubscriptionrefresh(int did, String eventName, String accept, int expires) {
		for (Subscription s : mSubscriptions.values()) {
			if (s.did == did) {
				log("SUBSCRIBE " + eventName + " " + s.target + " expires=" + expires);
				if (expires == 0)
					mSubscriptions.remove(s.sid);
				return 0;
			}
		}
		return -1;
	}

	public synchronized int ampublishsend(String from, String to, String route, String proxy, String eventName, String expires, String contentType, String body) {
		log("PUBLISH " + eventName + " " + to + " expires=" + expires + "\n" + body);
		mPublishedBodies.add(body);
		if ("0".equals(expires)) {
			mPresence.remove(bare(to));
			return 0;
		}
		presenceChanged(bare(to), body);
		return 0;
	}

	private void presenceChanged(String target, String body) {
		mPresence.put(target, body);
		for (Subscription s : mSubscriptions.values()) {
			if (s.target.equals(target))
				notifySubscription(s, body);
		}
	}

	private void notifySubscription(Subscription s, String body) {
		Event e = event(37);
		e.sid = s.sid;
		e.did = s.did;
		e.tid = mNextTid++;
		e.method = "NOTIFY";
		e.request.put("from", "<" + s.target + ">");
		e.request.put("content-type", "application/pidf+xml");
		e.body = body.getBytes(Charset.forName("UTF-8"));
		post(e);
		log("NOTIFY received, 200 OK answer");
	}

	public synchronized int ammessagesend(String from, String to, String route, String proxy, String body) {
		mSentMessages.add(new String[] { from, to, body });
		log("MESSAGE " + to + ": " + body);
		return 0;
	}

	public synchronized int ammessageanswer(int tid, int code) {
		log(code + " " + reasonOf(code) + " answer to request tid=" + tid);
		return 0;
	}

	/* ---------------- calls ---------------- */

	private Call findByDid(int did) {
		for (Call c : mCalls.values())
			if (c.did == did)
				return c;
		return null;
	}

	private void closeCall(Call c) {
		c.state = 3;
		post(callEvent(21, c));
		post(callEvent(22, c));
	}

	private void establish(Call c) {
		c.state = 2;
		Event e = callEvent(7, c);
		e.status = 200;
		e.reason = "OK";
		e.request.put("from", c.incoming ? c.remote : "<" + bare(mIdentity) + ">");
		e.request.put("to", c.incoming ? "<" + bare(mIdentity) + ">" : c.remote);
		post(e);
		startVideoListener();
	}

	public int amsessionstart(String from, String to, String route, String proxy) {
		return startSession(from, to, false);
	}

	public int amsessionstartwithvideo(String from, String to, String route, String proxy) {
		return startSession(from, to, true);
	}

	private synchronized int startSession(String from, String to, boolean video) {
		Call c = new Call();
		c.cid = mNextCid++;
		c.did = mNextDid++;
		c.tid = mNextTid++;
		c.remote = to;
		c.video = video;
		c.state = 1;
		mCalls.put(c.cid, c);
		log("INVITE " + to + (video ? " (audio+video)" : " (audio)"));
		Event e = callEvent(5, c);
		e.status = 180;
		e.reason = reasonOf(180);
		e.request.put("from", from);
		e.request.put("to", to);
		postFromNetwork(e);
		return c.cid;
	}

	/** Final or provisional answer to an incoming INVITE. */
	public synchronized int amsessionanswer(int tid, int did, int code, int flag) {
		Call c = findByDid(did);
		if (c == null || !c.incoming || c.state >= 2)
			return -1;
		log(code + " " + reasonOf(code) + " answer");
		mLastAnswer = new int[] { tid, did, code };
		if (code < 200) {
			c.state = 1;
		} else if (code < 300) {
			establish(c);
			post(callEvent(12, c)); // the caller's ACK
		} else {
			closeCall(c);
		}
		return 0;
	}

	/** Answer to an in-dialog request (BYE, INFO, ...). */
	public synchronized int amsessionanswerrequest(int tid, int did, int code) {
		log(code + " " + reasonOf(code) + " answer to in-dialog request tid=" + tid);
		return 0;
	}

	/** Ends a call: BYE when established, CANCEL for an outgoing call, a decline for an incoming one. */
	public synchronized int amsessionstop(int cid, int did, int code) {
		Call c = mCalls.get(cid);
		if (c == null || c.state >= 3)
			return -1;
		if (c.state == 2) {
			log("BYE");
			Event e = callEvent(16, c);
			e.tid = mNextTid++;
			e.status = 200;
			e.reason = "OK";
			e.method = "BYE";
			e.request.put("to", c.remote);
			post(e);
		} else if (c.incoming) {
			int answer = code >= 300 ? code : 603;
			log(answer + " " + reasonOf(answer) + " answer");
			mLastAnswer = new int[] { c.tid, c.did, answer };
		} else {
			log("CANCEL");
		}
		closeCall(c);
		return 0;
	}

	public synchronized int amsessionhold(int cid, int did, String wavFile) {
		Call c = mCalls.get(cid);
		if (c == null || c.state != 2 || wavFile == null || !new File(wavFile).exists())
			return -1;
		c.hold = true;
		c.holdFile = wavFile;
		log("re-INVITE hold, playing " + wavFile);
		return 0;
	}

	public synchronized int amsessionoffhold(int cid, int did) {
		Call c = mCalls.get(cid);
		if (c == null || c.state != 2)
			return -1;
		c.hold = false;
		c.holdFile = null;
		log("re-INVITE off hold");
		return 0;
	}

	public int amsessionmute(int cid) {
		return setMuted(cid, true);
	}

	public int amsessionunmute(int cid) {
		return setMuted(cid, false);
	}

	private synchronized int setMuted(int cid, boolean muted) {
		Call c = mCalls.get(cid);
		if (c == null)
			return -1;
		c.muted = muted;
		log(muted ? "microphone muted" : "microphone unmuted");
		return 0;
	}

	public synchronized int amsessionaddvideo(int did) {
		Call c = findByDid(did);
		if (c == null || c.state != 2)
			return -1;
		if (!c.video) {
			c.video = true;
			log("re-INVITE add video");
		}
		startVideoListener();
		return 0;
	}

	/* ---------------- media statistics ---------------- */

	private synchronized boolean established(int did) {
		Call c = findByDid(did);
		return c != null && c.state == 2;
	}

	private synchronized boolean videoEstablished(int did) {
		Call c = findByDid(did);
		return c != null && c.state == 2 && c.video;
	}

	/**
	 * These bandwidth getters return fixed figures for any established dialog: 32 for audio, 256
	 * for video, and 0 otherwise. Audio download also drops to 0 after remoteMediaLost. A real
	 * media engine instead reports rates measured from the RTP traffic it sends and receives.
	 */
	public float amsessiongetaudiouploadbandwidth(int did) { return established(did) ? 32.0f : 0; }
	public synchronized float amsessiongetaudiodownloadbandwidth(int did) { return established(did) && !findByDid(did).mediaLost ? 32.0f : 0; }
	/**
	 * Local packet loss is always 0 in this stub for both audio and video, however the call goes.
	 * A real engine derives loss from the RTP packets it actually receives.
	 */
	public float amsessiongetaudiopacketloss(int did) { return 0; }
	/** Remote loss reports, one per call; -2 ends the list (there are none here). */
	public float amsessiongetaudioremotepacketloss(int did) { return -2; }
	public float amsessiongetvideouploadbandwidth(int did) { return videoEstablished(did) ? 256.0f : 0; }
	public float amsessiongetvideodownloadbandwidth(int did) { return videoEstablished(did) ? 256.0f : 0; }
	public float amsessiongetvideopacketloss(int did) { return 0; }
	public float amsessiongetvideoremotepacketloss(int did) { return -2; }

	/* ---------------- configuration: every value is stored ---------------- */

	private synchronized int setOption(String name, Object... values) {
		mOptions.put(name, values.length == 1 ? values[0] : Arrays.asList(values));
		return 0;
	}

	public int amoptionenableechocanceller(int on, int frameSize, int tailLength) { return setOption("amoptionenableechocanceller", on, frameSize, tailLength); }
	public int amoptionsetecholimitation(int on, float threshold, float speed, float force, int sustain) { return setOption("amoptionsetecholimitation", on, threshold, speed, force, sustain); }
	public int amoptionenablewebrtcapm(int master, int aec, int a2, int a3, int ns, int a5, int agc, int a7, int a8, int a9, int hpf) { return setOption("amoptionenablewebrtcapm", master, aec, a2, a3, ns, a5, agc, a7, a8, a9, hpf); }
	public int amoptionsetvolumegain(float in, float out) { return setOption("amoptionsetvolumegain", in, out); }
	public int amoptionenablefilter(String name) { return setOption("filter/" + name, Boolean.TRUE); }
	public int amoptiondisablefilter(String name) { return setOption("filter/" + name, Boolean.FALSE); }
	public int amcodecinfomodify(int slot, int enable, String name, int a, int b, int c) { return setOption("amcodecinfomodify/" + slot, enable, name, a, b, c); }
	public int amcodecattrmodify(int a, int b) { return setOption("amcodecattrmodify", a, b); }
	public int amvideocodecinfomodify(int slot, int enable, String name, int a, int b, int c) { return setOption("amvideocodecinfomodify/" + slot, enable, name, a, b, c); }
	public int amvideocodecattrmodify(int uploadKbps, int downloadKbps) { return setOption("amvideocodecattrmodify", uploadKbps, downloadKbps); }
	public int amoptionsetoptionstring(int key, String value) { return setOption("amoptionsetoptionstring/" + key, value); }
	public int amoptionsetoptioninteger(int key, int value) { return setOption("amoptionsetoptioninteger/" + key, value); }
	public int amoptionsetrate(int rate) { return setOption("amoptionsetrate", rate); }
	public int amoptionenablerport(int on) { return setOption("amoptionenablerport", on); }
	public int amoptionsetdnscapabilities(int value) { return setOption("amoptionsetdnscapabilities", value); }
	public int amoptionselectinsoundcard(int card) { return setOption("amoptionselectinsoundcard", card); }
	public int amoptionselectoutsoundcard(int card) { return setOption("amoptionselectoutsoundcard", card); }
	public int amoptionsetallowedmethods(String methods) { return setOption("amoptionsetallowedmethods", methods); }
	public int amoptionsetsupportedextensions(String extensions) { return setOption("amoptionsetsupportedextensions", extensions); }
	public int amoptionenablesessiontimers(int on) { return setOption("amoptionenablesessiontimers", on); }
	public int amoptionsetipv4forgateway(String gateway) { return setOption("amoptionsetipv4forgateway", gateway); }
	public int amoptionenableautomasqueradecontact(int on) { return setOption("amoptionenableautomasqueradecontact", on); }
	public int amoptionenableturnserver(String host, int on) { return setOption("amoptionenableturnserver", host, on); }
	public int amoptionenablesymmetricrtp(int on) { return setOption("amoptionenablesymmetricrtp", on); }
	public int amoptionsetpassword(String realm, String user, String passwd) { return setOption("amoptionsetpassword", realm, user, passwd); }
	public int amoptionenableoptionnalencryption(int on) { return setOption("amoptionenableoptionnalencryption", on); }
	public int amoptionsetaudioprofile(String profile) { return setOption("amoptionsetaudioprofile", profile); }
	public int amoptionsetvideoprofile(String profile) { return setOption("amoptionsetvideoprofile", profile); }
	public int amoptionsetinitialaudioport(int port) { return setOption("amoptionsetinitialaudioport", port); }
	public int amoptionsetjittermode(int mode) { return setOption("amoptionsetjittermode", mode); }
	public int amoptionvideosetjittermode(int mode) { return setOption("amoptionvideosetjittermode", mode); }
	public int amoptionsetdscpvalue(int dscp) { return setOption("amoptionsetdscpvalue", dscp); }
	public int amoptionsetaudiodscp(int dscp) { return setOption("amoptionsetaudiodscp", dscp); }
	public int amoptionsetvideodscp(int dscp) { return setOption("amoptionsetvideodscp", dscp); }
	public int amoptionsettlscertificate(String cert, String key, String passwd, String rootCa) { return setOption("amoptionsettlscertificate", cert, key, passwd, rootCa); }
	public int amnetworkstart(String transport, int port) { return setOption("amnetworkstart", transport, port); }

	/* ---------------- loopback video peer on 127.0.0.1:5676 ---------------- */

	private synchronized void startVideoListener() {
		if (mVideoServer != null)
			return;
		try {
			ServerSocket server = new ServerSocket();
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 5676));
			mVideoServer = server;
		} catch (IOException e) {
			Log.e(mTag, "video: cannot listen on 127.0.0.1:5676 (" + e.getMessage() + ")");
			return;
		}
		final ServerSocket server = mVideoServer;
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket s = server.accept();
						Thread reader = new Thread(new Runnable() {
							public void run() {
								readFrames(s);
							}
						}, "AmsipTask-video-in");
						reader.setDaemon(true);
						reader.start();
					} catch (IOException e) {
						Log.i(mTag, "video: listener closed");
					}
				}
			}
		}, "AmsipTask-video-listen");
		t.setDaemon(true);
		t.start();
	}

	private synchronized boolean anyCallEstablished() {
		for (Call c : mCalls.values())
			if (c.state == 2)
				return true;
		return false;
	}

	/** Reads FragmentInVideoCall's records: size(4 LE), what, rotation, width(2 LE), height(2 LE), payload. */
	private void readFrames(Socket s) {
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] h = new byte[10];
			while (true) {
				in.readFully(h);
				int size = (h[0] & 0xff) | (h[1] & 0xff) << 8 | (h[2] & 0xff) << 16 | (h[3] & 0xff) << 24;
				int what = h[4];
				int width = (h[6] & 0xff) | (h[7] & 0xff) << 8;
				int height = (h[8] & 0xff) | (h[9] & 0xff) << 8;
				byte[] data = new byte[size];
				in.readFully(data);
				VideoDisplay display = mVideoDisplay;
				if (display != null && anyCallEstablished() && width > 0 && height > 0)
					drawFrame(display, what, width, height, data);
			}
		} catch (IOException e) {
			Log.i(mTag, "video: sender disconnected");
		} finally {
			try {
				s.close();
			} catch (IOException e) {
				Log.i(mTag, "video: close failed");
			}
		}
	}

	/** Grayscale from the luma of NV21/YUY2, colour from RGB24, as the remote peer's picture. */
	private void drawFrame(VideoDisplay display, int what, int width, int height, byte[] data) {
		int n = width * height;
		int step = (what == 2) ? 3 : (what == 6 ? 2 : 1);
		if (data.length < n * step)
			return;
		Bitmap b = display.lockIncomingImage(width, height);
		if (b == null || b.getWidth() != width || b.getHeight() != height)
			return;
		int[] px = new int[n];
		for (int i = 0; i < n; i++) {
			if (what == 2) {
				px[i] = 0xff000000 | (data[3 * i] & 0xff) << 16 | (data[3 * i + 1] & 0xff) << 8 | (data[3 * i + 2] & 0xff);
			} else {
				int y = data[i * step] & 0xff;
				px[i] = 0xff000000 | y << 16 | y << 8 | y;
			}
		}
		b.setPixels(px, 0, width, 0, 0, width, height);
		display.unlockIncomingImage();
		synchronized (this) {
			mFramesDrawn++;
		}
	}

	/* ---------------- far side: for tests and the run example ---------------- */

	/** A caller sends INVITE; returns the new cid. */
	public synchronized int incomingCall(String fromUri, boolean video) {
		Call c = new Call();
		c.cid = mNextCid++;
		c.did = mNextDid++;
		c.tid = mNextTid++;
		c.incoming = true;
		c.video = video;
		c.remote = fromUri;
		mCalls.put(c.cid, c);
		log("INVITE received from " + fromUri + (video ? " (audio+video)" : " (audio)"));
		Event e = callEvent(2, c);
		e.method = "INVITE";
		e.request.put("from", fromUri);
		e.request.put("to", "<" + bare(mIdentity) + ">");
		e.videoDir = video ? 0 : -1;
		e.replaces = -1;
		post(e);
		return c.cid;
	}

	/** The callee answers our outgoing INVITE with 200 OK. */
	public synchronized int remoteAnswer(int cid) {
		Call c = mCalls.get(cid);
		if (c == null || c.incoming || c.state >= 2)
			return -1;
		log("200 OK received, ACK");
		establish(c);
		return 0;
	}

	/** The callee refuses our outgoing INVITE with a 3xx-6xx code. */
	public synchronized int remoteReject(int cid, int code) {
		Call c = mCalls.get(cid);
		if (c == null || c.incoming || c.state >= 2)
			return -1;
		log(code + " " + reasonOf(code) + " received");
		Event e = callEvent(code < 400 ? 8 : code < 500 ? 9 : code < 600 ? 10 : 11, c);
		e.status = code;
		e.reason = reasonOf(code);
		e.request.put("to", c.remote);
		post(e);
		closeCall(c);
		return 0;
	}

	/** The peer hangs up: BYE when established, CANCEL while our side still rings. */
	public synchronized int remoteHangup(int cid) {
		Call c = mCalls.get(cid);
		if (c == null || c.state >= 3)
			return -1;
		if (c.state == 2) {
			log("BYE received");
			Event e = callEvent(14, c);
			e.tid = mNextTid++;
			e.method = "BYE";
			e.request.put("from", c.remote);
			post(e);
		} else {
			log("CANCEL received");
		}
		closeCall(c);
		return 0;
	}

	/** The peer's media stops arriving (the dialog stays up): our download bandwidth drops to 0. */
	public synchronized void remoteMediaLost(int cid) {
		Call c = mCalls.get(cid);
		if (c != null)
			c.mediaLost = true;
	}

	/** An out-of-dialog MESSAGE arrives. */
	public synchronized void incomingMessage(String from, String body) {
		log("MESSAGE received from " + from + ": " + body);
		Event e = event(23);
		e.tid = mNextTid++;
		e.method = "MESSAGE";
		e.request.put("from", from);
		e.request.put("to", "<" + bare(mIdentity) + ">");
		e.body = body.getBytes(Charset.forName("UTF-8"));
		post(e);
	}

	/** The presence server gets a new PIDF document for target (e.g. from another device) and NOTIFYs its watchers. */
	public synchronized void incomingNotify(String target, String pidfBody) {
		presenceChanged(bare(target), pidfBody);
	}

	/** The registrar answers every later REGISTER with 403 Forbidden while set. */
	public synchronized void setRegistrationRefused(boolean refused) {
		mRegistrationRefused = refused;
	}

	/* read access for tests */

	public synchronized List<String> getSipLog() { return new ArrayList<String>(mSipLog); }
	/** {tid, did, code} of the last answer to an incoming INVITE, or null. */
	public synchronized int[] getLastAnswer() { return mLastAnswer == null ? null : mLastAnswer.clone(); }
	public synchronized List<String> getPublishedBodies() { return new ArrayList<String>(mPublishedBodies); }
	/** {from, to, body} per MESSAGE sent. */
	public synchronized List<String[]> getSentMessages() { return new ArrayList<String[]>(mSentMessages); }
	/** 0 new, 1 ringing, 2 established, 3 ended, -1 unknown. */
	public synchronized int getCallState(int cid) { Call c = mCalls.get(cid); return c == null ? -1 : c.state; }
	public synchronized boolean isOnHold(int cid) { Call c = mCalls.get(cid); return c != null && c.hold; }
	public synchronized String getHoldFile(int cid) { Call c = mCalls.get(cid); return c == null ? null : c.holdFile; }
	public synchronized boolean isMuted(int cid) { Call c = mCalls.get(cid); return c != null && c.muted; }
	public synchronized boolean isVideoCall(int cid) { Call c = mCalls.get(cid); return c != null && c.video; }
	public synchronized String getOptionString(int key) { return (String) mOptions.get("amoptionsetoptionstring/" + key); }
	/** Value stored by a configuration call, by method name ("filter/NAME", "amcodecinfomodify/SLOT", ...). */
	public synchronized Object getOption(String name) { return mOptions.get(name); }
	public synchronized int getFramesDrawn() { return mFramesDrawn; }
}
