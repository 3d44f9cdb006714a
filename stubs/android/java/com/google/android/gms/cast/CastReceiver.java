// Stand-in for the receiver app a Cast device runs for the app's sender (none is reachable here): one session playing a queue, driven by the JSON messages of the app's channel and answering with status, player, time, repeat and shuffle messages.
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Playback is only simulated: a counter advanced once a second on the main looper stands for the
 * track's position, and no media is ever loaded or played, unlike a receiver app running on a real
 * device.
 */
final class CastReceiver {
	final String mAppId;
	final String mSessionId = UUID.randomUUID().toString();
	String mStatus = "";

	private final CastDevice mDevice;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Runnable mTick = this::tick;
	private List<Object> mQueue = new ArrayList<>();
	private List<Object> mShuffled;
	private int mIndex, mTime;
	private String mState, mRepeat = "noRepeat", mNamespace;

	CastReceiver(CastDevice device, String appId) {
		mDevice = device;
		mAppId = appId;
	}

	void onMessage(String namespace, String message) {
		mNamespace = namespace;
		try {
			JSONObject in = new JSONObject(message);
			String action = in.optString("action");
			// "auth" carries the user's token for the receiver's own requests: nothing to answer
			switch (in.optString("type")) {
				case "requestStatus":
					sendStatus();
					break;
				case "playqueue":
					playqueue(in, action);
					sendStatus();
					break;
				case "player":
					player(in, action);
					break;
			}
		} catch (JSONException e) {
			// not a message of this app's protocol: ignored
		}
	}

	private void player(JSONObject in, String action) throws JSONException {
		switch (action) {
			case "play":
				mQueue = list(in.optJSONArray("tracklist"));
				mShuffled = null;
				mIndex = Math.max(0, indexOf(mQueue, in.optLong("trackId")));
				if (current() != null)
					play(in.optInt("currentTime"));
				break;
			case "resume":
				if (current() != null)
					play(mTime);
				break;
			case "pause":
				if (current() != null)
					setState("pause", new JSONObject().put("type", "pause"));
				break;
			case "next":
			case "previous":
				move(action.equals("next") ? 1 : -1);
				break;
			case "seek":
				mTime = in.optInt("currentTime");
				send(new JSONObject().put("type", "seeked"));
				sendTime();
				break;
			case "noRepeat":
			case "repeatAll":
			case "repeatOne":
				mRepeat = action;
				send(new JSONObject().put("type", "repeat").put("action", action));
				break;
			case "shuffle":
			case "noShuffle":
				mShuffled = action.equals("shuffle") ? list(in.optJSONArray("shuffleTracklist")) : null;
				mIndex = Math.max(0, indexOf(active(), in.optLong("trackId")));
				send(new JSONObject().put("type", "shuffle").put("enable", mShuffled != null)
						.put("tracklist", new JSONArray(active())).put("index", mIndex));
				break;
		}
	}

	private void playqueue(JSONObject in, String action) {
		if (action.equals("empty")) {
			mQueue = new ArrayList<>();
			mShuffled = null;
			mIndex = 0;
			setState(null, null);
			return;
		}
		JSONArray tracks = in.optJSONArray("tracklist");
		if (tracks == null)
			return;
		if (action.equals("add")) {
			int at = Math.min(in.optInt("index", active().size()), active().size());
			List<Object> added = list(tracks);
			active().addAll(at, added);
			if (mShuffled != null)
				mQueue.addAll(added);
			if (at <= mIndex && active().size() > added.size())
				mIndex += added.size();
			return;
		}
		for (int i = 0; i < tracks.length(); i++) {
			JSONObject track = tracks.optJSONObject(i);
			int at = track == null ? -1 : track.has("trackId") ? indexOf(active(), track.optLong("trackId")) : track.optInt("index", -1);
			if (at < 0 || at >= active().size())
				continue;
			long id = ((JSONObject) active().remove(at)).optLong("id");
			if (mShuffled != null && indexOf(mQueue, id) >= 0)
				mQueue.remove(indexOf(mQueue, id));
			if (at < mIndex || mIndex > 0 && mIndex == active().size())
				mIndex--;
		}
		if (active().isEmpty())
			setState(null, null);
	}

	private void play(int time) throws JSONException {
		mTime = time;
		setState("playing", new JSONObject().put("type", "playing").put("track", current()).put("index", mIndex));
		sendTime();
	}

	private void move(int step) throws JSONException {
		int index = mIndex + step, size = active().size();
		if (size == 0)
			return;
		if (index < 0)
			index = mRepeat.equals("repeatAll") ? size - 1 : 0;
		if (index >= size && !mRepeat.equals("repeatAll")) {
			mTime = 0;
			setState("end", new JSONObject().put("type", "end"));
			return;
		}
		mIndex = index % size;
		play(0);
	}

	/**
	 * Each tick adds one second. Once the position reaches the track's duration, it replays the
	 * track under repeatOne or else moves to the next one. A duration of 0 or less never ends the
	 * track.
	 */
	private void tick() {
		try {
			mTime++;
			int duration = current() == null ? 0 : current().optInt("duration");
			if (duration > 0 && mTime >= duration) {
				if (mRepeat.equals("repeatOne"))
					play(0);
				else
					move(1);
			} else {
				sendTime();
				mHandler.postDelayed(mTick, 1000);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Sets the playback state (a tick runs each second while playing), announces it and updates the receiver status text. */
	private void setState(String state, JSONObject message) {
		mState = state;
		mHandler.removeCallbacks(mTick);
		if ("playing".equals(state))
			mHandler.postDelayed(mTick, 1000);
		if (message != null)
			send(message);
		String status = state == null || state.equals("end") ? "" : "Casting";
		if (!status.equals(mStatus)) {
			mStatus = status;
			mDevice.notifyListeners(Cast.Listener::onApplicationStatusChanged);
		}
	}

	void stop() {
		mHandler.removeCallbacks(mTick);
	}

	private void sendTime() throws JSONException {
		send(new JSONObject().put("type", "time").put("currentTime", mTime)
				.put("duration", current() == null ? 0 : current().optInt("duration")));
	}

	private void sendStatus() {
		try {
			JSONObject status = new JSONObject().put("type", "status")
					.put("state", mState == null ? JSONObject.NULL : mState)
					.put("repeat", mRepeat).put("shuffle", mShuffled != null).put("index", mIndex)
					.put("track", current() == null ? JSONObject.NULL : current())
					.put("tracklist", new JSONArray(mQueue)).put("currentTime", mTime)
					.put("duration", current() == null ? 0 : current().optInt("duration"));
			if (mShuffled != null)
				status.put("shuffleTracklist", new JSONArray(mShuffled));
			send(status);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private void send(JSONObject message) {
		if (mNamespace != null)
			mDevice.send(mSessionId, mNamespace, message.toString());
	}

	private List<Object> active() {
		return mShuffled != null ? mShuffled : mQueue;
	}

	private JSONObject current() {
		return mIndex < active().size() ? (JSONObject) active().get(mIndex) : null;
	}

	private static List<Object> list(JSONArray array) {
		List<Object> list = new ArrayList<>();
		for (int i = 0; array != null && i < array.length(); i++)
			list.add(array.opt(i));
		return list;
	}

	private static int indexOf(List<Object> tracks, long id) {
		for (int i = 0; i < tracks.size(); i++)
			if (((JSONObject) tracks.get(i)).optLong("id") == id)
				return i;
		return -1;
	}
}
